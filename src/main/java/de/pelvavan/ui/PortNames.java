package de.pelvavan.ui;

/**
 * Einheitliche Darstellung der globalen Unitor-Ports als Gruppe + Leitung.
 *
 * <p>Der interne 1-basierte Routingschlüssel bleibt unverändert:
 * Port 1 = A1, Port 8 = A8, Port 9 = B1 usw.</p>
 */
public final class PortNames {
    private PortNames() {}

    public static String label(int port) {
        // There are eight lines per group: port 9 gives index 8, so group B, line 1; port 64 gives
        // H8.
        int index = port - 1;
        char group = (char) ('A' + index / 8);
        int line = index % 8 + 1;
        return "" + group + line;
    }
}
