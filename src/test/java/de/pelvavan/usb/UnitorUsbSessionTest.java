/*
 * Checks UnitorUsbSession with LibUsb writing to unitor.out. Open sends the init message twice,
 * the broadcast port is 0, and global ports outside 1..64 are rejected. finishToPatchMode sends
 * its SysEx, a send after close fails with a message, and a failed open can still be closed.
 */
package de.pelvavan.usb;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UnitorUsbSessionTest {
    private static final String INIT = "F0 00 20 31 64 0B 00 00 F7";
    private static final byte[] NOTE = { (byte) 0x90, 0x3C, 0x40 };

    @TempDir
    Path dir;

    @Test
    void sendsInitBroadcastAndPatchMode() throws Exception {
        Path out = dir.resolve("out.txt");
        System.setProperty("unitor.in", Files.createFile(dir.resolve("in.txt")).toString());
        System.setProperty("unitor.out", out.toString());
        UnitorUsbSession session = new UnitorUsbSession(null);
        session.open();
        // Written as "F5 00 F8 FF": port 0 between F5 and the data, with FF at the end.
        session.sendMidiToBroadcastPort(new byte[] { (byte) 0xF8 });
        // Ports 0 and 65 throw before anything is written, as the file holds no line for them.
        assertThrows(IllegalArgumentException.class, () -> session.sendMidiToGlobalPort(0, NOTE));
        assertThrows(IllegalArgumentException.class, () -> session.sendMidiToGlobalPort(65, NOTE));
        session.finishToPatchMode();
        session.close();
        // After close a send throws with this message.
        Exception closed = assertThrows(Exception.class, () -> session.sendMidiToGlobalPort(1, NOTE));
        assertEquals("USB-Session ist geschlossen", closed.getMessage());
        assertEquals(List.of(INIT, INIT, "F5 00 F8 FF", "F0 00 20 31 64 10 00 7F 40 F7"), Files.readAllLines(out));
    }

    @Test
    void failedOpenStillCloses() {
        // A missing input file makes LibUsb.open fail with ERROR_ACCESS, which open reports with
        // strError's text and the code.
        System.setProperty("unitor.in", dir.resolve("missing.txt").toString());
        UnitorUsbSession session = new UnitorUsbSession(null);
        Exception failed = assertThrows(Exception.class, session::open);
        assertEquals("Unitor8 MkII konnte nicht geöffnet werden: ERROR_ACCESS (-3)", failed.getMessage());
        // close must not throw here, although LibUsb.close throws for a handle that was never
        // opened.
        session.close();
    }
}
