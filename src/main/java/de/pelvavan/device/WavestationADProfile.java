/*
 * Supplies a fixed profile for one device bound to port 26. It offers two commands whose on and
 * off messages are constant byte sequences, built once in the constructor and returned by
 * commands() on every call.
 */
package de.pelvavan.device;

import java.util.List;

public final class WavestationADProfile implements DeviceProfile {
    public static final int PORT = 26;
    /**
     * Built with List.of, so callers of commands() cannot add or remove entries.
     */
    private final List<DeviceCommand> commands;

    public WavestationADProfile() {
        commands = List.of(
            new DeviceCommand("pc_send", "Program Change Send",
                b(0xF0,0x42,0x30,0x28,0x41,0x0D,0x00,0x31,0x00,0xF7),
                b(0xF0,0x42,0x30,0x28,0x41,0x0D,0x00,0x30,0x00,0xF7)),
            new DeviceCommand("cc_send", "Controllers CC Send",
                b(0xF0,0x42,0x30,0x28,0x41,0x10,0x00,0x31,0x00,0xF7),
                b(0xF0,0x42,0x30,0x28,0x41,0x10,0x00,0x30,0x00,0xF7))
        );
    }

    /**
     * Narrows each int to a byte so values above 0x7F can be written in hex; 0xF0 becomes the byte
     * -16.
     */
    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Override public String id() { return "korg-wavestation-ad"; }
    @Override public String name() { return "Korg Wavestation A/D"; }
    @Override public int port() { return PORT; }
    @Override public List<DeviceCommand> commands() { return commands; }
}
