/*
 * Splits a byte stream, delivered in packets, into MIDI messages per port and hands them to
 * optional callbacks. acceptUsbPacket selects the active port when it sees 0xF5 followed by a port
 * number, and forwards real-time bytes at once. It passes each other byte to feedMidiByte, which
 * keeps a separate PortState per port for running status, partial messages and SysEx. Finished
 * messages go through emitChannelMessage or emitSystemCommonMessage to the raw and system sinks
 * and, while monitoring is on, to a readable MidiEvent. The selected port and any partial message
 * persist between packets, so one message may span several calls.
 */
package de.pelvavan.midi;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class UnitorMidiDecoder {
    private final RawMidiSink rawSink;
    private final Consumer<MidiEvent> monitorSink;
    private final BooleanSupplier monitorEnabled;
    private final Consumer<Integer> realtimeSink;
    private final SystemMidiSink systemSink;
    /**
     * Indexed directly by port number: slot 0 is never fed, and selections above 64 are dropped,
     * so usable ports run from 1 to 64.
     */
    private final PortState[] ports = new PortState[65];
    /**
     * -1 means no port is selected yet, so bytes arriving before the first 0xF5 selection are
     * discarded.
     */
    private int currentPort = -1;
    /**
     * Set after 0xF5 so that the next byte, even one in a later packet, is taken as the port
     * number.
     */
    private boolean expectPortAfterF5;

    public UnitorMidiDecoder(
            RawMidiSink rawSink,
            Consumer<MidiEvent> monitorSink,
            BooleanSupplier monitorEnabled,
            Consumer<Integer> realtimeSink,
            SystemMidiSink systemSink
    ) {
        this.rawSink = rawSink;
        this.monitorSink = monitorSink;
        this.monitorEnabled = monitorEnabled;
        this.realtimeSink = realtimeSink;
        this.systemSink = systemSink;
        for (int i = 0; i < ports.length; i++) ports[i] = new PortState();
    }

    public synchronized void reset() {
        currentPort = -1;
        expectPortAfterF5 = false;
        for (PortState state : ports) state.resetAll();
    }

    public synchronized void acceptUsbPacket(byte[] packet) {
        for (byte signedByte : packet) {
            int value = signedByte & 0xFF;
            // 0xFF bytes are skipped before port selection, so they never reach the parser.
            if (value == 0xFF) continue;

            if (expectPortAfterF5) {
                // Only the low 7 bits count, so 0x85 selects port 5; the selection byte itself is
                // never parsed as MIDI.
                currentPort = value & 0x7F;
                expectPortAfterF5 = false;
                continue;
            }

            if (value == 0xF5) {
                expectPortAfterF5 = true;
                continue;
            }

            // System Real Time is not data of the currently selected Unitor port.
            // Forward it immediately instead of polluting MIDI port routing or Running Status.
            if (value == 0xF8 || value == 0xFA || value == 0xFB || value == 0xFC || value == 0xFE) {
                if (realtimeSink != null) realtimeSink.accept(value);
                continue;
            }

            if (currentPort < 1 || currentPort >= ports.length) continue;
            feedMidiByte(currentPort, value);
        }
    }

    private void feedMidiByte(int port, int b) {
        PortState ps = ports[port];

        // Inside SysEx every byte, status bytes included, is stored until 0xF7 arrives. Only then
        // is the whole message, from 0xF0 to 0xF7, delivered and the buffer cleared.
        if (ps.inSysex) {
            ps.sysex.write(b);
            if (b == 0xF7) {
                byte[] full = ps.sysex.toByteArray();
                if (systemSink != null) systemSink.onSystemMessage(port, full);
                if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, "SysEx", 0, hex(full), full));
                ps.inSysex = false;
                ps.sysex.reset();
            }
            return;
        }

        // Starting SysEx clears running status and any half-received message on this port, so data
        // after the SysEx needs a new status byte.
        if (b == 0xF0) {
            ps.inSysex = true;
            ps.sysex.reset();
            ps.sysex.write(0xF0);
            ps.runningStatus = -1;
            ps.resetMessage();
            return;
        }

        if ((b & 0x80) != 0) {
            if (b <= 0xEF) {
                ps.runningStatus = b;
                ps.pendingStatus = b;
                ps.expected = dataLength(b);
                ps.count = 0;
            } else {
                ps.runningStatus = -1;
                ps.resetMessage();
                int systemCommonDataLength = systemCommonDataLength(b);
                // Length 0 (Tune Request) completes at once and a positive length waits for data
                // bytes. -1 covers any other system byte, such as 0xF7 outside SysEx, which only
                // the monitor sees.
                if (systemCommonDataLength == 0) {
                    byte[] systemMessage = new byte[] { (byte) b };
                    if (isDiagnosticSystemStatus(b) && systemSink != null) systemSink.onSystemMessage(port, systemMessage);
                    if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, systemName(b), 0, hex(systemMessage), systemMessage));
                } else if (systemCommonDataLength > 0) {
                    ps.pendingStatus = b;
                    ps.expected = systemCommonDataLength;
                    ps.count = 0;
                } else if (monitorIsEnabled()) {
                    monitorSink.accept(new MidiEvent(port, "System", 0,
                            String.format("Status %02X", b), new byte[] { (byte) b }));
                }
            }
            return;
        }

        // A data byte with no pending status reuses running status: after 0x90 0x3C 0x64, the
        // bytes 0x3C 0x00 form a second 0x90 message. With no running status the byte is dropped.
        if (ps.pendingStatus < 0) {
            if (ps.runningStatus < 0) return;
            ps.pendingStatus = ps.runningStatus;
            ps.expected = dataLength(ps.pendingStatus);
            ps.count = 0;
        }

        // expected never exceeds 2, so the index guard keeps writes inside the two slots without
        // cutting real messages.
        if (ps.count < ps.data.length) ps.data[ps.count] = b;
        ps.count++;
        if (ps.count >= ps.expected) {
            if (ps.pendingStatus <= 0xEF) {
                emitChannelMessage(port, ps.pendingStatus, ps.data);
            } else {
                emitSystemCommonMessage(port, ps.pendingStatus, ps.data, ps.expected);
            }
            ps.resetMessage();
        }
    }

    private void emitSystemCommonMessage(int port, int status, int[] data, int expected) {
        // expected is 1 for 0xF1 and 0xF3 and 2 for 0xF2, giving a two- or three-byte message.
        byte[] message = expected == 1
                ? bytes(status, data[0])
                : bytes(status, data[0], data[1]);
        if (isDiagnosticSystemStatus(status) && systemSink != null) systemSink.onSystemMessage(port, message);
        if (monitorIsEnabled()) monitorSink.accept(new MidiEvent(port, systemName(status), 0, hex(message), message));
    }

    private static int systemCommonDataLength(int status) {
        return switch (status & 0xFF) {
            case 0xF2 -> 2;
            case 0xF1, 0xF3 -> 1;
            case 0xF6 -> 0;
            default -> -1;
        };
    }

    /**
     * Only these four statuses reach the system sink; other single system bytes appear in the
     * monitor alone.
     */
    private static boolean isDiagnosticSystemStatus(int status) {
        int normalized = status & 0xFF;
        return normalized == 0xF1 || normalized == 0xF2 || normalized == 0xF3 || normalized == 0xF6;
    }

    private static String systemName(int status) {
        return switch (status & 0xFF) {
            case 0xF1 -> "MTC Quarter Frame";
            case 0xF2 -> "Song Position";
            case 0xF3 -> "Song Select";
            case 0xF6 -> "Tune Request";
            default -> "System";
        };
    }

    private void emitChannelMessage(int port, int status, int[] data) {
        int event = status & 0xF0;
        // Channel is reported 1-based, so status 0x93 gives a Note On on channel 4.
        int channel = (status & 0x0F) + 1;
        // Program Change and Channel Pressure carry one data byte; data[1] may still hold a value
        // from an earlier message and is not used for them.
        byte[] raw = event == 0xC0 || event == 0xD0
                ? bytes(status, data[0])
                : bytes(status, data[0], data[1]);
        // The raw sink receives every channel message, even while the monitor is off.
        if (rawSink != null) rawSink.onChannelMessage(port, raw);
        if (!monitorIsEnabled()) return;

        switch (event) {
            case 0x80 -> monitorSink.accept(new MidiEvent(port, "Note Off", channel,
                    "Note " + data[0] + " · Velocity " + data[1], raw));
            // A Note On with velocity 0 is labelled Note Off, following the MIDI convention.
            case 0x90 -> monitorSink.accept(new MidiEvent(port, data[1] == 0 ? "Note Off" : "Note On", channel,
                    "Note " + data[0] + " · Velocity " + data[1], raw));
            case 0xA0 -> monitorSink.accept(new MidiEvent(port, "Poly Aftertouch", channel,
                    "Note " + data[0] + " · Pressure " + data[1], raw));
            case 0xB0 -> monitorSink.accept(new MidiEvent(port, "Control Change", channel,
                    "CC " + data[0] + " = " + data[1], raw));
            case 0xC0 -> monitorSink.accept(new MidiEvent(port, "Program Change", channel,
                    "Program " + data[0] + " (0x" + String.format("%02X", data[0]) + ")", raw));
            case 0xD0 -> monitorSink.accept(new MidiEvent(port, "Channel Pressure", channel,
                    "Pressure " + data[0], raw));
            case 0xE0 -> {
                // Joins two 7-bit bytes, low byte first: data 0x00 0x40 gives 8192, shown as
                // signed 0.
                int val = (data[1] << 7) | data[0];
                monitorSink.accept(new MidiEvent(port, "Pitch Bend", channel,
                        "Value " + val + " · signed " + (val - 8192), raw));
            }
            default -> {
            }
        }
    }

    private boolean monitorIsEnabled() {
        // A null monitorEnabled counts as on, as long as a monitor sink exists.
        return monitorSink != null && (monitorEnabled == null || monitorEnabled.getAsBoolean());
    }

    private static final class PortState {
        int runningStatus = -1;
        int pendingStatus = -1;
        int expected;
        int count;
        final int[] data = new int[2];
        boolean inSysex;
        final ByteArrayOutputStream sysex = new ByteArrayOutputStream();

        /**
         * Clears only the message in progress; running status survives, which is what allows
         * repeated data bytes to be parsed.
         */
        void resetMessage() {
            pendingStatus = -1;
            expected = 0;
            count = 0;
        }

        void resetAll() {
            runningStatus = -1;
            resetMessage();
            inSysex = false;
            sysex.reset();
        }
    }

    private static int dataLength(int status) {
        int event = status & 0xF0;
        return event == 0xC0 || event == 0xD0 ? 1 : 2;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /**
     * Formats bytes as uppercase two-digit hex separated by single spaces, e.g. F0 41 F7.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
