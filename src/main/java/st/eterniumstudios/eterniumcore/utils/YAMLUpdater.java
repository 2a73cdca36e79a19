/*
 * Brings the user's YAML files in the plugin data folder up to date with the .yml files bundled in
 * the plugin jar, except plugin.yml. A bundled file with no copy on disk is saved as it is.
 * Otherwise both texts are parsed into maps from dotted key paths to nodes, and each bundled path
 * missing from the user's file is inserted there with its leading comments and following value
 * lines. User lines are otherwise left as they are, apart from turning an inline empty map into a
 * section that can hold new keys.
 */
package st.eterniumstudios.eterniumcore.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import st.eterniumstudios.eterniumcore.Main;

public class YAMLUpdater {
    private final Main plugin;
    /**
     * Matches a line whose first non-blank character is '#'.
     */
    private static final Pattern COMMENT_PATTERN = Pattern.compile("^\\s*#.*$");
    /**
     * Group 1 is the leading indentation, group 2 the key up to the first colon, and group 3 the
     * rest of the line, so "  port: 25565" gives "  ", "port" and "25565".
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^(\\s*)([^:#]+):\\s*(.*)$");

    public YAMLUpdater(Main plugin) {
        this.plugin = plugin;
    }

    public void updateYAMLs() {
        File dataFolder = plugin.getDataFolder();
        for (String resource : getResourceFiles()) {
            if (resource.endsWith(".yml") && !resource.equals("plugin.yml")) {
                File externalFile = new File(dataFolder, resource);

                // The stream is closed by try-with-resources. A null stream means the jar entry
                // can't be loaded as a resource, so the file is skipped.
                try (InputStream internalStream = plugin.getResource(resource)) {
                    if (internalStream == null)
                        continue;

                    if (!externalFile.exists()) {
                        plugin.saveResource(resource, false);
                    } else {
                        updateYAMLFile(internalStream, externalFile);
                    }
                } catch (IOException e) {
                    // A failure is only logged, and the loop goes on with the next resource.
                    plugin.getLogger().severe("Error procesando " + resource + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads both files fully and then overwrites the external file with the merged lines, all as
     * UTF-8.
     */
    private void updateYAMLFile(InputStream internalStream, File externalFile) throws IOException {
        BufferedReader internalReader = new BufferedReader(
                new InputStreamReader(internalStream, StandardCharsets.UTF_8));
        List<String> internalLines = new ArrayList<>();
        String line;
        while ((line = internalReader.readLine()) != null) {
            internalLines.add(line);
        }

        List<String> externalLines = Files.readAllLines(externalFile.toPath());
        List<String> resultLines = processYAMLUpdate(internalLines, externalLines);

        Files.write(externalFile.toPath(), resultLines);
    }

    private List<String> processYAMLUpdate(List<String> internalLines, List<String> externalLines) {
        Map<String, YAMLNode> internalNodes = buildYAMLTree(internalLines);
        Map<String, YAMLNode> externalNodes = buildYAMLTree(externalLines);
        List<String> result = new ArrayList<>(externalLines);

        // Paths come in bundled-file order, so a missing parent section is added before its
        // children. The re-parse below then lets the children find it.
        for (Map.Entry<String, YAMLNode> entry : internalNodes.entrySet()) {
            String path = entry.getKey();
            YAMLNode internalNode = entry.getValue();

            if (!externalNodes.containsKey(path)) {
                int insertIndex = findInsertionPoint(path, internalNode, result, externalNodes);
                // -1 means the parent path is not in the user's file, and this key is then
                // skipped.
                if (insertIndex != -1) {
                    YAMLNode parentNode = externalNodes.get(internalNode.parentPath);
                    if (parentNode != null && parentNode.value.startsWith("{}")) {
                        // Keys can't follow an inline empty map: it becomes a section for them
                        result.set(parentNode.lineNumber,
                                result.get(parentNode.lineNumber).replaceFirst(":\\s*\\{}", ":"));
                    }
                    // Puts a blank line before the new block when the line above it has text, so
                    // "a: 1" followed by a new "b" gives "a: 1", "", then "b:".
                    if (insertIndex > 0 && !result.get(insertIndex - 1).trim().isEmpty()) {
                        result.add(insertIndex, "");
                        insertIndex++;
                    }

                    for (String comment : internalNode.comments) {
                        result.add(insertIndex++, comment);
                    }
                    // The key line takes the current insertIndex without advancing it. The loop
                    // below pre-increments, so continuation lines land just after it.
                    result.add(insertIndex, internalNode.indent + internalNode.key + ":" +
                            (internalNode.value.isEmpty() ? "" : " " + internalNode.value));
                    // The items of a list or the lines of a multi-line value follow their key
                    for (int i = internalNode.lineNumber + 1; i < internalLines.size()
                            && !KEY_PATTERN.matcher(internalLines.get(i)).matches()
                            && !COMMENT_PATTERN.matcher(internalLines.get(i)).matches(); i++) {
                        // Copies bundled lines verbatim up to the next key or comment line, so
                        // blank lines in that stretch are copied too.
                        result.add(++insertIndex, internalLines.get(i));
                    }
                    // Inserting lines shifts later indexes, so the tree is rebuilt to keep
                    // lineNumber values right for the next insertion.
                    externalNodes = buildYAMLTree(result);
                }
            }
        }

        return result;
    }

    /**
     * One parsed key line: lineNumber is its index in the parsed list, comments holds the blank
     * and comment lines just above it, and parentPath is the dotted path of its section, empty at
     * top level.
     */
    private static class YAMLNode {
        String key;
        String value;
        String indent;
        List<String> comments;
        int lineNumber;
        String parentPath;

        YAMLNode(String key, String value, String indent, List<String> comments, int lineNumber, String parentPath) {
            this.key = key;
            this.value = value;
            this.indent = indent;
            this.comments = comments;
            this.lineNumber = lineNumber;
            this.parentPath = parentPath;
        }
    }

    private Map<String, YAMLNode> buildYAMLTree(List<String> lines) {
        Map<String, YAMLNode> nodes = new LinkedHashMap<>();
        List<String> currentComments = new ArrayList<>();
        String currentParentPath = "";
        int currentIndentLevel = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            // Blank lines are kept with the comments so they are re-inserted with their node.
            if (line.trim().isEmpty()) {
                currentComments.add(line);
                continue;
            }

            if (COMMENT_PATTERN.matcher(line).matches()) {
                currentComments.add(line);
                continue;
            }

            Matcher matcher = KEY_PATTERN.matcher(line);
            if (matcher.matches()) {
                String indent = matcher.group(1);
                String key = matcher.group(2).trim();
                String value = matcher.group(3);
                int indentLevel = indent.length();

                // When indentation doesn't grow, climb out of sections. With "a:", "  b:", "  c:
                // 1", c finds parent a.b at indent 2 >= 2, moves up to a (indent 0), and gets path
                // a.c.
                if (indentLevel <= currentIndentLevel) {
                    while (!currentParentPath.isEmpty()
                            && nodes.get(currentParentPath).indent.length() >= indentLevel) {
                        currentParentPath = nodes.get(currentParentPath).parentPath;
                    }
                }

                String fullPath = currentParentPath.isEmpty() ? key : currentParentPath + "." + key;

                // A repeated path overwrites the earlier node in the map.
                nodes.put(fullPath, new YAMLNode(key, value, indent,
                        new ArrayList<>(currentComments), i, currentParentPath));
                // Cleared so each run of comments belongs only to the key right after it.
                currentComments.clear();

                currentIndentLevel = indentLevel;
                // A key without a value (or an empty map), comments aside, opens a section for the following keys
                String bareValue = value.replaceFirst("\\s*#.*$", "").trim();
                if (bareValue.isEmpty() || bareValue.equals("{}")) {
                    currentParentPath = fullPath;
                }
            }
        }

        return nodes;
    }

    /**
     * Top-level keys go at the end of the file. A nested key goes before the first later key line
     * indented no deeper than its parent, which is the end of the parent's block, or at the end of
     * the file if there is none.
     */
    private int findInsertionPoint(String path, YAMLNode node, List<String> currentLines,
            Map<String, YAMLNode> existingNodes) {
        if (node.parentPath.isEmpty()) {
            return currentLines.size();
        }

        YAMLNode parentNode = existingNodes.get(node.parentPath);
        if (parentNode != null) {
            int parentLine = parentNode.lineNumber;
            for (int i = parentLine + 1; i < currentLines.size(); i++) {
                String line = currentLines.get(i);
                Matcher matcher = KEY_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String indent = matcher.group(1);
                    if (indent.length() <= parentNode.indent.length()) {
                        return i;
                    }
                }
            }
            return currentLines.size();
        }

        return -1;
    }

    /**
     * Opens the plugin's own jar from its code source location and collects every entry name
     * ending in .yml other than the root plugin.yml, including names in subfolders. Any exception
     * is logged, and the entries gathered so far, possibly none, are returned.
     */
    private List<String> getResourceFiles() {
        List<String> resources = new ArrayList<>();
        try {
            File jarFile = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarFile jar = new JarFile(jarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".yml") && !name.equals("plugin.yml")) {
                        resources.add(name);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Error al listar recursos: " + e.getMessage());
        }
        return resources;
    }
}
