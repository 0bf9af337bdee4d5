/*
 * Runs the whole input path. A line appended to unitor.in is read by the session, decoded and
 * passed to routeRaw, which sends copies to target ports according to the enabled rules, and the
 * test checks the hex lines written to unitor.out. It shows that a duplicate enable routes once,
 * that source 0 covers every port and that disabled rules stop routing.
 */
package de.pelvavan.router;

import de.pelvavan.midi.UnitorMidiDecoder;
import de.pelvavan.usb.UnitorUsbSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.assertEquals;

class MidiRouterTest {
    private static final String INIT = "F0 00 20 31 64 0B 00 00 F7";

    @TempDir
    Path dir;

    @Test
    void routesUsbInputToTargetPorts() throws Exception {
        Path in = Files.createFile(dir.resolve("in.txt"));
        Path out = dir.resolve("out.txt");
        System.setProperty("unitor.in", in.toString());
        System.setProperty("unitor.out", out.toString());
        MidiRouter router = new MidiRouter(null);
        UnitorMidiDecoder decoder = new UnitorMidiDecoder(router::routeRaw, null, null, null, null);
        try (UnitorUsbSession session = new UnitorUsbSession(decoder::acceptUsbPacket)) {
            session.open();
            router.setSession(session);
            RouteRule oneToFive = new RouteRule("A1 → A5", 1, 5);
            // Source 0 matches input from any port.
            RouteRule all = new RouteRule("Alle → A7", 0, 7);
            router.enable(oneToFive);
            // The second enable of the same rule adds no second copy, as the single "F5 05" line
            // at the end shows.
            router.enable(oneToFive);
            router.enable(all);
            router.enable(new RouteRule("A2 → B1", 2, 9));
            Files.writeString(in, "F5 01 90 3C 40\n", APPEND);
            // Two INIT lines plus the note copied to ports 5 and 7; the A2 → B1 rule does not
            // match port 1.
            awaitLines(out, 4);
            router.disable(oneToFive);
            router.disable(all);
            // Only A2 → B1 is left, so the Note Off from port 2 goes to port 9.
            Files.writeString(in, "F5 02 80 3C 00\n", APPEND);
            assertEquals(List.of(INIT, INIT, "F5 05 90 3C 40 FF", "F5 07 90 3C 40 FF", "F5 09 80 3C 00 FF"),
                    awaitLines(out, 5));
        }
    }

    private static List<String> awaitLines(Path out, int count) throws Exception {
        // Polls every 10 ms for up to about 3 seconds, then returns whatever is there so the
        // assertion reports it.
        for (int i = 0; i < 300 && Files.readAllLines(out).size() < count; i++) Thread.sleep(10);
        return Files.readAllLines(out);
    }
}
