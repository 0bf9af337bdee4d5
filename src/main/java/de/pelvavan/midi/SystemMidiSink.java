/*
 * Callback receiving raw system bytes, such as complete SysEx, with the port number.
 */
package de.pelvavan.midi;

@FunctionalInterface
public interface SystemMidiSink {
    void onSystemMessage(int unitorPort, byte[] rawMidi);
}
