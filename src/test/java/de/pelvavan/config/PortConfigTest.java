/*
 * Tests PortConfig.load against an output_names.json in the folder of the path named by
 * jpackage.app-path. Names are trimmed and short names cut to eight characters, while blank, null,
 * non-numeric or out-of-range keys and unreadable files read as "-" and not occupied.
 */
package de.pelvavan.config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void clearAppPath() {
        // Cleared after each test so a later load does not look in a deleted temporary folder.
        System.clearProperty("jpackage.app-path");
    }

    @Test
    void readsNamesBesideLauncher() throws Exception {
        Files.writeString(dir.resolve("output_names.json"),
                "{\"1\": \" Wavestation A/D \", \"2\": \"  \", \"3\": null, \"41\": \"Weit\", \"x\": \"Kein\", \"5\": \"Juno\"}");
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        PortConfig config = PortConfig.load();
        assertEquals("Wavestation A/D", config.name(1));
        // "Wavestation A/D" is trimmed, and its first eight characters give "Wavestat".
        assertEquals("Wavestat", config.shortName(1));
        assertEquals("Juno", config.shortName(5));
        assertTrue(config.occupied(1));
        // Port 41 is named in the file yet reads as "-"; port 4 is simply absent.
        for (int port : new int[] { 2, 3, 4, 41 }) {
            assertEquals("-", config.name(port));
            assertFalse(config.occupied(port));
        }
    }

    @Test
    void missingOrBadFileNamesNoPort() throws Exception {
        System.setProperty("jpackage.app-path", dir.resolve("launcher").toString());
        // The null entry runs before any file exists; the other two are a syntax error and a value
        // that is an object, not a string.
        for (String json : new String[] { null, "{\"26\": \"Wavestation\",}x", "{\"26\": {\"name\": \"Wavestation\"}}" }) {
            if (json != null) Files.writeString(dir.resolve("output_names.json"), json);
            PortConfig config = PortConfig.load();
            for (int port = 1; port <= 40; port++) assertEquals("-", config.name(port));
        }
    }
}
