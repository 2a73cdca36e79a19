// Stand-in for a Bukkit/Spigot server, a host program that is not rebuilt here: started in a folder,
// it loads each jar in plugins/ by its plugin.yml, in a class loader of its own, and enables it.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarFile;

public class StandInServer {
    public static void main(String[] args) throws Exception {
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            Properties description = new Properties(); // reads the plain "key: value" lines of plugin.yml
            try (JarFile jarFile = new JarFile(jar)) {
                description.load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
            }
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                    StandInServer.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getProperty("main"))
                    .getDeclaredConstructor().newInstance();
            String name = description.getProperty("name");
            plugin.init(name, new File("plugins", name));
            // An exception from onEnable ends this server; Bukkit logs it and carries on.
            plugin.onEnable();
            System.out.println("Enabled " + name);
        }
    }
}
