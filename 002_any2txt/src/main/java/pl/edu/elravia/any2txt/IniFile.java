/*
 * Parses an ini file into one flat map keyed "section.key", e.g. "root = /x" under "[path]"
 * becomes "path.root" → "/x". Lines before any header use the empty section, lines lacking '=' or
 * starting with it are skipped, and a repeated key keeps its last value.
 */
package pl.edu.elravia.any2txt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Settings read from an ini file: [section] headers and key=value lines.
 */
public class IniFile {

    private final Map<String, String> values = new HashMap<>();

    public IniFile(String path) throws IOException {
        String section = "";
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            int eq = line.indexOf('=');
            // Checked before '=', so "[a=b]" is a header.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else if (eq > 0) {
                values.put(section + "." + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public String getString(String section, String key, String defaultValue) {
        return values.getOrDefault(section + "." + key, defaultValue);
    }
}
