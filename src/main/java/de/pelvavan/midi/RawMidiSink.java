/*
 * Callback receiving each complete channel message's raw bytes with its port number.
 */
package de.pelvavan.midi;

@FunctionalInterface
public interface RawMidiSink {
    void onChannelMessage(int unitorPort, byte[] rawMidi);
}
