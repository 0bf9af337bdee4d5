/*
 * Sends MIDI byte arrays to ports of a UnitorUsbSession along two paths. routeRaw forwards
 * incoming data at once, on the caller's thread, to the target of each enabled RouteRule whose
 * source matches. sendDirect copies a message and queues it on one daemon thread, reporting the
 * outcome through the optional log consumer. The session is swapped in by setSession and read once
 * per call or task, so while it is null both paths drop data.
 */
package de.pelvavan.router;

import de.pelvavan.usb.UnitorUsbSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MidiRouter implements AutoCloseable {

    /**
     * Copy-on-write so routeRaw can iterate while other threads enable or disable rules. Record
     * equality compares name, sourcePort and targetPort together.
     */
    private final List<RouteRule> enabledRules = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;
    private final ExecutorService uiTxQueue = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Unitor-UI-MIDI-TX");
        thread.setDaemon(true);
        return thread;
    });
    private volatile UnitorUsbSession session;

    public MidiRouter(Consumer<String> log) {
        this.log = log;
    }

    public void setSession(UnitorUsbSession session) {
        this.session = session;
    }

    public void enable(RouteRule rule) {
        if (!enabledRules.contains(rule)) {
            enabledRules.add(rule);
        }
    }

    public void disable(RouteRule rule) {
        enabledRules.remove(rule);
    }

    /** Leitet empfangene MIDI-Daten an alle passenden aktiven Regeln weiter; Sendefehler werden ignoriert. */
    public void routeRaw(int sourcePort, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }

        UnitorUsbSession currentSession = session;
        if (currentSession == null) {
            return;
        }

        for (RouteRule rule : enabledRules) {
            // A sourcePort of 0 matches every input; e.g. rule (x, 0, 5) forwards port 3 data to
            // port 5, while (x, 2, 5) skips it.
            if (rule.sourcePort() != 0 && rule.sourcePort() != sourcePort) {
                continue;
            }

            try {
                currentSession.sendMidiToGlobalPort(rule.targetPort(), data);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reiht eine MIDI-Nachricht zum Senden auf dem eigenen TX-Thread ein.
     */
    public void sendDirect(int port, byte[] data, String label) {
        // The copy lets the caller reuse its array after submitting; a null array throws here, on
        // the caller's thread.
        final byte[] dataCopy = data.clone();
        uiTxQueue.submit(() -> {
            // Read when the task runs, not when it is queued, so a session set or cleared in
            // between decides the outcome.
            UnitorUsbSession currentSession = session;
            if (currentSession == null) {
                if (log != null) {
                    log.accept(label + " · TX verworfen: USB nicht verbunden");
                }
                return;
            }
            try {
                currentSession.sendMidiToGlobalPort(port, dataCopy);
                if (log != null) {
                    log.accept(label + " · Port " + port + " · " + hex(dataCopy));
                }
            } catch (Exception e) {
                if (log != null) {
                    log.accept(label + " · TX FEHLER · " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void close() {
        uiTxQueue.shutdownNow();
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // The mask stops sign extension, so byte -16 prints as F0; {0x90, 0x3C} becomes "90
            // 3C".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
