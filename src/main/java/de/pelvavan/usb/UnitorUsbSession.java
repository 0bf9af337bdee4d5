/*
 * Drives one USB MIDI interface through usb4java. open finds the device by vendor and product id,
 * claims interface 2, starts a daemon reader thread and writes INIT twice. Every outgoing path
 * ends in the synchronized write, which does one bulk transfer on EP_OUT with a size-based
 * timeout, so sends from several threads are serialized. The reader polls EP_IN and hands each
 * non-empty chunk to rxConsumer on its own thread, stopping on fatal or repeated errors. Status
 * goes through report to RX_LOG and the optional diagnostics consumer. close undoes open in
 * reverse, guarded by flags, so it also works after a partly failed open.
 */
package de.pelvavan.usb;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.usb4java.BufferUtils;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.LibUsb;

public final class UnitorUsbSession implements AutoCloseable {

    private static final short VID = (short) 0x086A;
    private static final short PID = (short) 0x0001;

    /**
     * Bit 7 set in EP_IN marks the device-to-host direction, as USB endpoint addresses define;
     * EP_OUT carries all writes.
     */
    private static final int INTERFACE = 2;
    private static final byte EP_OUT = 0x02;
    private static final byte EP_IN = (byte) 0x81;

    private static final byte[] PATCH_MODE = bytes(
            0xF0, 0x00, 0x20, 0x31, 0x64, 0x10, 0x00, 0x7F, 0x40, 0xF7
    );

    private static final byte[] INIT = bytes(
            0xF0, 0x00, 0x20, 0x31, 0x64, 0x0B, 0x00, 0x00, 0xF7
    );

    /**
     * One reader transfer asks for at most this many bytes, so a longer burst reaches rxConsumer
     * in several pieces. The 5 ms timeout lets the loop recheck running often.
     */
    public static final int RX_BUFFER_SIZE = 32;
    private static final int RX_TIMEOUT_MS = 5;
    private static final int MAX_RX_ERRORS = 10;

    private static final Logger RX_LOG = Logger.getLogger(UnitorUsbSession.class.getName());

    static {
        // The handler rotates through up to 3 files of 1 MiB in the user's home directory, %g
        // being the generation number, and appends to existing ones. On failure the logger keeps
        // only its default handlers.
        try {
            FileHandler file = new FileHandler(
                    Path.of(System.getProperty("user.home"), "PelvaVan-usb-rx-%g.log").toString(),
                    1024 * 1024,
                    3,
                    true
            );
            file.setFormatter(new SimpleFormatter());
            RX_LOG.addHandler(file);
        } catch (Exception ex) {
            RX_LOG.log(Level.WARNING, "Cannot create USB RX log; using console logging", ex);
        }
    }

    private final Context context = new Context();
    private final Consumer<byte[]> rxConsumer;
    private final Consumer<String> diagnostics;

    /**
     * Assigned only after LibUsb.open succeeds and cleared by close; write and readerLoop treat
     * null as closed.
     */
    private DeviceHandle handle;
    private boolean claimed;
    private boolean libUsbInitialized;
    /**
     * Shared with the reader thread. pauseReader clears it to stop the loop, and the loop clears
     * it on exit, which lets resumeReader start a new thread.
     */
    private volatile boolean running;
    private Thread readerThread;

    public UnitorUsbSession(Consumer<byte[]> rxConsumer) {
        this(rxConsumer, null);
    }

    public UnitorUsbSession(Consumer<byte[]> rxConsumer, Consumer<String> diagnostics) {
        this.rxConsumer = rxConsumer;
        this.diagnostics = diagnostics;
    }

    public void open() throws Exception {
        check(LibUsb.init(context), "libusb konnte nicht initialisiert werden");
        libUsbInitialized = true;

        Device device = findDevice(context, VID, PID);
        if (device == null) {
            throw new Exception("Unitor8 MkII (086A:0001) nicht gefunden. WinUSB/Zadig prüfen.");
        }

        DeviceHandle opened = new DeviceHandle();
        int openResult = LibUsb.open(device, opened);
        // findDevice returned the device with an extra reference; libusb_open keeps its own
        // reference, so dropping this one is safe either way.
        LibUsb.unrefDevice(device);
        check(openResult, "Unitor8 MkII konnte nicht geöffnet werden");
        // Only an opened handle is kept, so close() never closes one that open failed on.
        handle = opened;

        // BUSY and NOT_SUPPORTED are tolerated and open continues; any other failure throws
        // through check.
        int configuration = LibUsb.setConfiguration(handle, 1);
        if (configuration != LibUsb.SUCCESS
                && configuration != LibUsb.ERROR_BUSY
                && configuration != LibUsb.ERROR_NOT_SUPPORTED) {
            check(configuration, "USB-Konfiguration konnte nicht gesetzt werden");
        }

        check(LibUsb.claimInterface(handle, INTERFACE), "USB-Interface 2 konnte nicht übernommen werden");
        claimed = true;

        check(LibUsb.setInterfaceAltSetting(handle, INTERFACE, 0),
                "Alternate Setting 0 konnte nicht gesetzt werden");

        // The reader is started before the init messages are sent.
        resumeReader();

        // Because the reader already runs, bytes the device sends back reach rxConsumer; open then
        // blocks about 250 ms across the two sleeps.
        write(INIT);
        Thread.sleep(50L);
        write(INIT);
        Thread.sleep(200L);
    }

    /**
     * Frames a message as 0xF5, port, message, 0xFF; e.g. port 9 with 90 3C 64 gives F5 09 90 3C
     * 64 FF. Ports outside 1..64 throw before anything is sent, and the mask leaves every valid
     * port unchanged.
     */
    public synchronized void sendMidiToGlobalPort(int globalPort1Based, byte[] midiMessage) throws Exception {
        if (globalPort1Based < 1 || globalPort1Based > 64) {
            throw new IllegalArgumentException("Port muss 1..64 sein");
        }

        byte[] packet = new byte[midiMessage.length + 3];
        packet[0] = (byte) 0xF5;
        packet[1] = (byte) (globalPort1Based & 0x7F);
        System.arraycopy(midiMessage, 0, packet, 2, midiMessage.length);
        packet[packet.length - 1] = (byte) 0xFF;
        write(packet);
    }

    public synchronized void sendMidiToBroadcastPort(byte[] midiMessage) throws Exception {
        byte[] packet = new byte[midiMessage.length + 3];
        packet[0] = (byte) 0xF5;
        packet[1] = 0x00;
        System.arraycopy(midiMessage, 0, packet, 2, midiMessage.length);
        packet[packet.length - 1] = (byte) 0xFF;
        write(packet);
    }

    public synchronized void finishToPatchMode() throws Exception {
        write(PATCH_MODE);
    }

    public synchronized void sendRaw(byte[] data) throws Exception {
        write(data);
    }

    /**
     * Reentrant from the synchronized public senders; the monitor lets only one bulk transfer run
     * at a time.
     */
    private synchronized void write(byte[] data) throws Exception {
        if (handle == null) {
            throw new Exception("USB-Session ist geschlossen");
        }

        ByteBuffer buffer = BufferUtils.allocateByteBuffer(data.length);
        buffer.put(data);

        long timeoutMs = writeTimeoutMillis(data.length);
        IntBuffer transferred = BufferUtils.allocateIntBuffer();
        int result = LibUsb.bulkTransfer(handle, EP_OUT, buffer, transferred, timeoutMs);
        int bytesTransferred = transferred.get(0);
        // A short write also fails: e.g. 4 of 6 bytes with SUCCESS is reported as incomplete.
        // Nothing is resent, so the bytes already sent stay sent.
        if (result != LibUsb.SUCCESS || bytesTransferred != data.length) {
            String reason = result == LibUsb.SUCCESS
                    ? "unvollständig"
                    : "fehlgeschlagen: " + LibUsb.strError(result) + " (" + result + ")";
            String message = "USB-Schreibtransfer " + reason
                    + " · " + bytesTransferred + "/" + data.length + " USB bytes"
                    + " · timeout=" + timeoutMs + " ms"
                    + " · not automatically resent; request a fresh dump";
            report(message, null);
            throw new Exception(message);
        }
    }

    /**
     * Timeout: 3 seconds base plus 0.64 ms per byte, rounded up.
     */
    private static long writeTimeoutMillis(int byteCount) {
        // 0.64 ms equals 2000/3125, and adding 3124 before dividing rounds up: 10 bytes give 3000
        // + 23124/3125 = 3007 ms, while 100 bytes give exactly 3064 ms. The long cast keeps
        // byteCount * 2000 from overflowing int.
        return 3000L + ((long) byteCount * 2000L + 3124L) / 3125L;
    }

    private void resumeReader() {
        if (handle == null || running) {
            return;
        }
        running = true;
        readerThread = new Thread(this::readerLoop, "Unitor-USB-Reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    private void pauseReader() {
        running = false;
        // Waits at most 1 s; the reader sees the cleared flag after one 5 ms transfer or 25 ms
        // retry sleep. The reference is dropped even if the thread is still alive.
        if (readerThread != null) {
            try {
                readerThread.join(1000L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            readerThread = null;
        }
    }


    private void readerLoop() {
        long total = 0L;
        int consecutiveErrors = 0;
        try {
            ByteBuffer buffer = BufferUtils.allocateByteBuffer(RX_BUFFER_SIZE);
            IntBuffer transferred = BufferUtils.allocateIntBuffer();

            report("USB RX started: buffer=" + RX_BUFFER_SIZE + " bytes, timeout=" + RX_TIMEOUT_MS + " ms", null);
            while (running && handle != null) {
                buffer.clear();
                transferred.put(0, 0);

                int result = LibUsb.bulkTransfer(handle, EP_IN, buffer, transferred, RX_TIMEOUT_MS);
                // Data read after a pause was requested is discarded rather than delivered.
                if (!running) {
                    break;
                }

                // A timeout only means no data arrived within 5 ms and is handled like a
                // successful zero-byte read.
                if (result != LibUsb.SUCCESS && result != LibUsb.ERROR_TIMEOUT) {
                    consecutiveErrors++;
                    report("USB RX error: " + LibUsb.strError(result) + " (" + result + ")"
                            + " after " + total + " USB bytes"
                            + "; attempt " + consecutiveErrors + "/" + MAX_RX_ERRORS
                            + "; dump may be incomplete, re-request it", null);

                    // These four codes end the reader at once, as does the tenth consecutive error
                    // of any kind; e.g. nine pipe errors followed by a success reset the count to
                    // 0.
                    if ((result == LibUsb.ERROR_NO_DEVICE
                            || result == LibUsb.ERROR_ACCESS
                            || result == LibUsb.ERROR_NOT_SUPPORTED
                            || result == LibUsb.ERROR_INVALID_PARAM)
                            || consecutiveErrors >= MAX_RX_ERRORS) {
                        report("USB RX stopped: reconnect the device before requesting another dump", null);
                        break;
                    }
                    // A pipe error reports a stalled endpoint, which clearHalt resets before the
                    // retry; only a disconnect while clearing ends the loop.
                    if (result == LibUsb.ERROR_PIPE) {
                        int clear = LibUsb.clearHalt(handle, EP_IN);
                        if (clear != LibUsb.SUCCESS) {
                            report("USB RX clear halt failed: " + LibUsb.strError(clear) + " (" + clear + ")", null);
                            if (clear == LibUsb.ERROR_NO_DEVICE) {
                                report("USB RX stopped: device disconnected; reconnect it", null);
                                break;
                            }
                        }
                    }
                    Thread.sleep(25L);
                    continue;
                }
                consecutiveErrors = 0;

                int length = transferred.get(0);
                // A count outside 0..32 ends the reader through the RuntimeException handler.
                if (length < 0 || length > buffer.capacity()) {
                    throw new IllegalStateException("Invalid USB RX byte count: " + length);
                }
                if (length == 0) {
                    continue;
                }

                byte[] packet = new byte[length];
                for (int i = 0; i < length; i++) {
                    packet[i] = buffer.get(i);
                }
                total += length;
                // Runs on the reader thread; a throwing consumer is reported and reading
                // continues.
                if (rxConsumer != null) {
                    try {
                        rxConsumer.accept(packet);
                    } catch (RuntimeException callbackError) {
                        report("USB RX callback failed after " + total + " USB bytes; re-request the dump", callbackError);
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            if (running) {
                report("USB RX stopped: reader interrupted", interrupted);
            }
        } catch (RuntimeException e) {
            report("USB RX stopped after " + total + " USB bytes: unexpected reader exception; reconnect", e);
        } finally {
            // Cleared on every exit path so resumeReader can start a new reader; the byte total
            // goes only to RX_LOG.
            running = false;
            RX_LOG.info("USB RX reader ended after " + total + " USB bytes");
        }
    }

    /**
     * Logs at INFO without an error, at WARNING with one. A throwing diagnostics consumer is
     * logged and swallowed, so it cannot end the reader or replace the exception that write throws
     * next.
     */
    private void report(String message, Throwable error) {
        RX_LOG.log(error == null ? Level.INFO : Level.WARNING, message, error);
        if (diagnostics != null) {
            try {
                diagnostics.accept(message);
            } catch (RuntimeException callbackError) {
                RX_LOG.log(Level.WARNING, "USB diagnostic callback failed", callbackError);
            }
        }
    }

    @Override
    public void close() {
        // The reader is stopped and joined for up to 1 s before the handle is released and closed;
        // each step runs only if open got that far, so a second close does nothing.
        pauseReader();
        if (handle != null) {
            if (claimed) {
                LibUsb.releaseInterface(handle, INTERFACE);
                claimed = false;
            }
            LibUsb.close(handle);
            handle = null;
        }
        if (libUsbInitialized) {
            LibUsb.exit(context);
            libUsbInitialized = false;
        }
    }

    private static Device findDevice(Context context, short vid, short pid) {
        DeviceList list = new DeviceList();
        if (LibUsb.getDeviceList(context, list) < 0) {
            return null;
        }

        try {
            Iterator<Device> iterator = list.iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                DeviceDescriptor descriptor = new DeviceDescriptor();
                if (LibUsb.getDeviceDescriptor(device, descriptor) != LibUsb.SUCCESS) {
                    continue;
                }
                if (descriptor.idVendor() == vid && descriptor.idProduct() == pid) {
                    // Needed because freeDeviceList with true unreferences every listed device,
                    // which could otherwise free the returned one.
                    LibUsb.refDevice(device);
                    return device;
                }
            }
            return null;
        } finally {
            LibUsb.freeDeviceList(list, true);
        }
    }

    private static void check(int result, String message) throws Exception {
        if (result != LibUsb.SUCCESS) {
            throw new Exception(message + ": " + LibUsb.strError(result) + " (" + result + ")");
        }
    }

    /**
     * Keeps the low 8 bits, so 0xF0 becomes byte -16.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
