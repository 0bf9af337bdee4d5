/*
 * Checks PortNames.label as group letter plus line, with eight ports per letter: 9 is B1, 26 is D2
 * and 64 is H8.
 */
package de.pelvavan.ui;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PortNamesTest {
    @Test
    void labelsGroupAndLine() {
        assertEquals("A1 B1 D2 H8", PortNames.label(1) + " " + PortNames.label(9) + " " + PortNames.label(26) + " " + PortNames.label(64));
    }
}
