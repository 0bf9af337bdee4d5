/*
 * Builds a table of names for ports 1 to 40 from an optional JSON file next to the application,
 * and answers lookups on it. load first sets every port to the placeholder "-". It then overlays
 * string entries from output_names.json in appDirectory, and keeps the defaults when the file is
 * absent or unreadable. The lookups treat "-" as no name, so occupied is false for every port left
 * at its default.
 */
package de.pelvavan.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class PortConfig {
    /**
     * Upper bound of the port range; file entries outside 1 to 40 are dropped.
     */
    private static final int PORTS = 40;

    private final Map<Integer, String> names;
    private final Path source;

    private PortConfig(Map<Integer, String> names, Path source) {
        this.names = names;
        this.source = source;
    }

    public static PortConfig load() {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 1; i <= PORTS; i++) map.put(i, "-");
        Path file = appDirectory().resolve("output_names.json");
        if (Files.isRegularFile(file)) {
            try {
                Type type = new TypeToken<Map<String, String>>() {}.getType();
                Map<String, String> raw = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
                if (raw != null) {
                    for (Map.Entry<String, String> entry : raw.entrySet()) {
                        try {
                            // Keys that are not integers are skipped one at a time. An IOException
                            // or JSON that isn't a map of strings keeps all the defaults.
                            int port = Integer.parseInt(entry.getKey());
                            // A null or blank value maps to "-"; e.g. {"26": "  Synth "} stores
                            // "Synth" for port 26.
                            String name = entry.getValue() == null ? "-" : entry.getValue().trim();
                            if (port >= 1 && port <= PORTS) map.put(port, name.isEmpty() ? "-" : name);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            } catch (IOException | JsonParseException ignored) {}
        }
        return new PortConfig(map, file);
    }

    public String name(int port) { return names.getOrDefault(port, "-"); }
    /**
     * Cuts to the first 8 characters, e.g. "Wavestation" becomes "Wavestat"; shorter names pass
     * through unchanged.
     */
    public String shortName(int port) { String n = name(port); return n.length() > 8 ? n.substring(0, 8) : n; }
    public boolean occupied(int port) { String n = name(port).trim(); return !n.isEmpty() && !"-".equals(n); }
    public Path source() { return source; }

    /**
     * Uses the parent folder of the jpackage.app-path property when that property is set and has a
     * parent; otherwise the working directory, or "." when user.dir is unset.
     */
    public static Path appDirectory() {
        String jpackageAppPath = System.getProperty("jpackage.app-path");
        if (jpackageAppPath != null && !jpackageAppPath.isBlank()) {
            Path parent = Path.of(jpackageAppPath).toAbsolutePath().getParent();
            if (parent != null) return parent;
        }
        return Path.of(System.getProperty("user.dir", ".")).toAbsolutePath();
    }
}
