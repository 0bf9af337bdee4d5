/*
 * Feeds hex strings to a decoder as USB packets and records its outputs in lists: raw port
 * messages, decoded events as text, real-time bytes and system messages, with the monitor switch
 * held in a field. The tests cover splitting a stream across packets, turning the monitor off and
 * reset.
 */
package de.pelvavan.midi;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnitorMidiDecoderTest {
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    private final List<String> raw = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> realtime = new ArrayList<>();
    private final List<String> system = new ArrayList<>();
    private boolean monitorOn = true;
    private final UnitorMidiDecoder decoder = new UnitorMidiDecoder(
            (port, m) -> raw.add(port + ": " + HEX.formatHex(m)),
            e -> events.add(e.port() + " " + e.event() + " " + e.channel() + " " + e.data()),
            () -> monitorOn, realtime::add,
            (port, m) -> system.add(port + ": " + HEX.formatHex(m)));

    private void feed(String hex) {
        decoder.acceptUsbPacket(HEX.parseHex(hex));
    }

    @Test
    void splitsStreamIntoPortMessages() {
        // F5 01 selects port 1, and 3C 00 reuses the 90 status; F5 82 then selects port 2 for the
        // rest, including the SysEx F0 43 that ends in the next packet.
        feed("F5 01 90 3C 40 3C 00 FF F5 82 C0 05 D1 7F E0 01 40 F2 01 02 F6 F0 43");
        // F8 inside the SysEx and inside the note goes to the real-time sink without breaking
        // either message; the FF bytes here show up in no list.
        feed("10 F8 F7 90 F8 3C FF 40");
        // Only channel messages reach the raw sink; Song Position, Tune Request and SysEx do not.
        assertEquals(List.of("1: 90 3C 40", "1: 90 3C 00", "2: C0 05", "2: D1 7F", "2: E0 01 40", "2: 90 3C 40"), raw);
        assertEquals(List.of(
                "1 Note On 1 Note 60 · Velocity 64",
                "1 Note Off 1 Note 60 · Velocity 0",
                "2 Program Change 1 Program 5 (0x05)",
                "2 Channel Pressure 2 Pressure 127",
                "2 Pitch Bend 1 Value 8193 · signed 1",
                "2 Song Position 0 F2 01 02",
                "2 Tune Request 0 F6",
                "2 SysEx 0 F0 43 10 F7",
                "2 Note On 1 Note 60 · Velocity 64"), events);
        // System messages appear both as events and here.
        assertEquals(List.of("2: F2 01 02", "2: F6", "2: F0 43 10 F7"), system);
        assertEquals(List.of(0xF8, 0xF8), realtime);
    }

    @Test
    void monitorOffStillFeedsRawSink() {
        monitorOn = false;
        // With the monitor off the event list stays empty, but input for routing still arrives.
        feed("F5 03 B0 07 64");
        assertEquals(List.of("3: B0 07 64"), raw);
        assertEquals(List.of(), events);
    }

    @Test
    void resetDropsPortSelection() {
        feed("F5 04");
        // After reset the port chosen by F5 04 is forgotten, so a note without a new F5 pair is
        // dropped.
        decoder.reset();
        feed("90 3C 40");
        assertEquals(List.of(), raw);
    }
}
