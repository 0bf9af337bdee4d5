/*
 * Sends the Wavestation profile's first command through MidiRouter.sendDirect, once with no
 * session and then through an opened UnitorUsbSession. It then compares the router's log lines and
 * the hex lines that LibUsb writes to the unitor.out file.
 */
package de.pelvavan.device;

import de.pelvavan.router.MidiRouter;
import de.pelvavan.usb.UnitorUsbSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WavestationADProfileTest {
    /**
     * Opening a session writes this message twice, so each output file here starts with two
     * copies.
     */
    private static final String INIT = "F0 00 20 31 64 0B 00 00 F7";

    @TempDir
    Path dir;

    @Test
    void commandsReachPort26() throws Exception {
        Path out = dir.resolve("out.txt");
        // An empty input file gives the session nothing to read.
        System.setProperty("unitor.in", Files.createFile(dir.resolve("in.txt")).toString());
        System.setProperty("unitor.out", out.toString());
        BlockingQueue<String> log = new LinkedBlockingQueue<>();
        WavestationADProfile profile = new WavestationADProfile();
        DeviceCommand command = profile.commands().get(0);
        // A null packet consumer suffices, as this test only sends.
        try (MidiRouter router = new MidiRouter(log::add); UnitorUsbSession session = new UnitorUsbSession(null)) {
            router.sendDirect(profile.port(), command.onMessage(), command.label());
            // Before setSession the router drops the send and logs why.
            assertEquals("Program Change Send · TX verworfen: USB nicht verbunden", log.poll(5, SECONDS));
            session.open();
            router.setSession(session);
            router.sendDirect(profile.port(), command.onMessage(), command.label());
            router.sendDirect(profile.port(), command.offMessage(), command.label());
            // Port 26 appears in the written line as the pair F5 1A (26 in hex) before the
            // message, with FF after it.
            assertEquals("Program Change Send · Port 26 · F0 42 30 28 41 0D 00 31 00 F7", log.poll(5, SECONDS));
            // Discards the log line of the off message, which the file check covers.
            log.poll(5, SECONDS);
            assertEquals(List.of(INIT, INIT, "F5 1A F0 42 30 28 41 0D 00 31 00 F7 FF",
                    "F5 1A F0 42 30 28 41 0D 00 30 00 F7 FF"), Files.readAllLines(out));
        }
    }
}
