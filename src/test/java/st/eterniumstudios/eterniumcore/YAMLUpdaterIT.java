/*
 * Integration tests that copy the built plugin jar into a fresh server folder and can first
 * overwrite the config.yml bundled inside it. Each test then runs the jar holding JavaPlugin in a
 * child JVM whose default charset is windows-1252, and inspects plugins/EterniumCore/config.yml
 * afterwards.
 */
package st.eterniumstudios.eterniumcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

// Starts the plugin's jar from plugins/ of a new folder with the stand-in server, as the README does.
class YAMLUpdaterIT {
    /**
     * Resolved against the working directory, so the tests expect to run from the project root.
     */
    private static final Path BUNDLED = Path.of("src/main/resources/config.yml");

    @TempDir
    Path server;

    // bundled, when given, replaces the jar's config.yml
    private String start(String bundled) throws Exception {
        Path plugins = Files.createDirectories(server.resolve("plugins"));
        // Copies whatever archive Main was loaded from, renamed EterniumCore.jar.
        Files.copy(Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                plugins.resolve("EterniumCore.jar"));
        if (bundled != null) {
            // Changes reach the jar file only when this zip file system closes, which happens
            // before the server starts.
            try (FileSystem jar = FileSystems.newFileSystem(plugins.resolve("EterniumCore.jar"))) {
                Files.writeString(jar.getPath("config.yml"), bundled);
            }
        }
        String api = Path.of(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // as on a server whose default charset is not UTF-8
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=windows-1252", "-jar", api).directory(server.toFile()).redirectErrorStream(true).start();
        // Output is read before waitFor, with stderr merged into it, so a full pipe cannot stall
        // the child.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        // The server prints "Enabled " plus the name only after onEnable returns, so this shows
        // the plugin enabled without throwing.
        assertTrue(output.contains("Enabled EterniumCore"), output);
        return output;
    }

    @Test
    void firstStartSavesTheBundledConfig() throws Exception {
        start(null);
        assertEquals(Files.readString(BUNDLED), Files.readString(server.resolve("plugins/EterniumCore/config.yml")));
        // Only config.yml is expected to be extracted, not plugin.yml.
        assertFalse(Files.exists(server.resolve("plugins/EterniumCore/plugin.yml")));
    }

    @Test
    void unreadableConfigIsLoggedAndTheStartFinishes() throws Exception {
        // A directory at the config path makes reading it fail; the start must still exit 0 and
        // log the error.
        Files.createDirectories(server.resolve("plugins/EterniumCore/config.yml"));
        assertTrue(start(null).contains("Error procesando config.yml"));
    }

    @Test
    void laterStartAddsMissingKeysInTheirSectionsAndKeepsOwnerValues() throws Exception {
        Path config = Files.createDirectories(server.resolve("plugins/EterniumCore")).resolve("config.yml");
        Files.writeString(config, "prefix: \"&c[Mi servidor] \"\n\nmessages:\n  welcome: \"&aBienvenido, %player%\"\n\nlanguage: es\n");
        start(null);
        Map<String, Object> expected = new Yaml().load(Files.readString(BUNDLED));
        expected.put("prefix", "&c[Mi servidor] ");
        // Comparing via toString makes key order count as well as values; expected is the bundled
        // map with only prefix taken from the owner's file.
        assertEquals(expected.toString(), new Yaml().load(Files.readString(config)).toString());
    }

    @Test
    void laterStartAddsListsAndBlocksAndFillsEmptyOrCommentedSections() throws Exception {
        // A list and a literal block, each with a blank line inside, plus non-ASCII text exercise
        // charset handling.
        String bundled = "messages:\n  welcome: \"¡Hola!\"\n  rules:\n    - \"Sé amable\"\n\n    - \"Nada de trampas\"\n"
                + "motd: |\n  Línea uno\n\n  Línea dos\nsettings:\n  debug: false\n";
        Path config = Files.createDirectories(server.resolve("plugins/EterniumCore")).resolve("config.yml");
        // Has an inline comment on the section key and an empty flow mapping.
        Files.writeString(config, "messages: # Mensajes\n  welcome: \"Buenas\"\nsettings: {}\n");
        start(bundled);
        Map<String, Object> expected = new Yaml().load(bundled.replace("¡Hola!", "Buenas"));
        // Map equality ignores order; the owner's welcome is kept while rules, motd and debug are
        // added.
        assertEquals(expected, new Yaml().load(Files.readString(config)));
    }
}
