/*
 * Carries one decoded message for display: port, name, channel, summary, raw bytes.
 */
package de.pelvavan.midi;

public record MidiEvent(int port, String event, int channel, String data, byte[] rawMidi) {}
