/*
 * Pairs a command's id and label with its on and off byte messages.
 */
package de.pelvavan.device;

public record DeviceCommand(String id, String label, byte[] onMessage, byte[] offMessage) {}
