// Stand-in for the Unitor8 MkII device and the libusb it is reached through, used by the tests
// and by README's stand-in start. Not a driver.
package org.usb4java;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;

/**
 * One Unitor8 MkII (086A:0001). Bytes sent to it are written as a hex line to the file named by
 * unitor.out, else to standard output. Bytes it receives on its MIDI inputs are read as hex pairs
 * from the file named by unitor.in, which is followed while the device is open.
 */
public final class LibUsb {
    public static final int SUCCESS = 0;
    public static final int ERROR_INVALID_PARAM = -2;
    public static final int ERROR_ACCESS = -3;
    public static final int ERROR_NO_DEVICE = -4;
    public static final int ERROR_BUSY = -6;
    public static final int ERROR_TIMEOUT = -7;
    public static final int ERROR_PIPE = -9;
    public static final int ERROR_NOT_SUPPORTED = -12;

    private static InputStream midiIn;
    /** The first hex digit of a pair whose second digit has not been read yet, else -1. */
    private static int pendingDigit = -1;

    private LibUsb() {}

    public static int init(Context context) { return SUCCESS; }
    public static void exit(Context context) {}

    /**
     * Always adds exactly one device in this stub, unlike usb4java, which lists the devices libusb
     * finds.
     */
    public static int getDeviceList(Context context, DeviceList list) {
        list.devices.add(new Device());
        return list.devices.size();
    }

    public static void freeDeviceList(DeviceList list, boolean unrefDevices) { list.devices.clear(); }

    /**
     * Any device gets vendor 086A and product 0001 in this stub.
     */
    public static int getDeviceDescriptor(Device device, DeviceDescriptor descriptor) {
        descriptor.vendor = 0x086A;
        descriptor.product = 0x0001;
        return SUCCESS;
    }

    public static Device refDevice(Device device) { return device; }
    public static void unrefDevice(Device device) {}

    /**
     * Opens the file named by unitor.in instead of a USB device; failing to open it gives
     * ERROR_ACCESS.
     */
    public static int open(Device device, DeviceHandle handle) {
        String in = System.getProperty("unitor.in");
        pendingDigit = -1;
        try {
            midiIn = in == null ? null : new BufferedInputStream(new FileInputStream(in));
            handle.opened = true;
            return SUCCESS;
        } catch (IOException e) {
            return ERROR_ACCESS;
        }
    }

    public static void close(DeviceHandle handle) {
        if (!handle.opened) throw new IllegalStateException("uninitialized");
        try {
            if (midiIn != null) midiIn.close();
        } catch (IOException ignored) {}
        midiIn = null;
    }

    /**
     * These return SUCCESS and do nothing in this stub, unlike usb4java, where each is a libusb
     * request that can fail.
     */
    public static int setConfiguration(DeviceHandle handle, int configuration) { return SUCCESS; }
    public static int claimInterface(DeviceHandle handle, int iface) { return SUCCESS; }
    public static int releaseInterface(DeviceHandle handle, int iface) { return SUCCESS; }
    public static int setInterfaceAltSetting(DeviceHandle handle, int iface, int alternateSetting) { return SUCCESS; }
    public static int clearHalt(DeviceHandle handle, byte endpoint) { return SUCCESS; }

    /**
     * Gives the constant's name in this stub, unlike libusb, which returns a readable description.
     */
    public static String strError(int code) {
        return switch (code) {
            case SUCCESS -> "SUCCESS";
            case ERROR_INVALID_PARAM -> "ERROR_INVALID_PARAM";
            case ERROR_ACCESS -> "ERROR_ACCESS";
            case ERROR_NO_DEVICE -> "ERROR_NO_DEVICE";
            case ERROR_BUSY -> "ERROR_BUSY";
            case ERROR_TIMEOUT -> "ERROR_TIMEOUT";
            case ERROR_PIPE -> "ERROR_PIPE";
            case ERROR_NOT_SUPPORTED -> "ERROR_NOT_SUPPORTED";
            default -> "ERROR_OTHER";
        };
    }

    public static int bulkTransfer(DeviceHandle handle, byte endpoint, ByteBuffer data, IntBuffer transferred, long timeout) {
        try {
            int count = (endpoint & 0x80) == 0 ? send(data) : receive(data);
            transferred.put(0, count);
            if (count > 0 || (endpoint & 0x80) == 0) return SUCCESS;
            // A timeout of 0 returns at once in this stub, while libusb treats 0 as no timeout.
            Thread.sleep(timeout);
            return ERROR_TIMEOUT;
        } catch (IOException e) {
            return ERROR_ACCESS;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ERROR_TIMEOUT;
        }
    }

    private static int send(ByteBuffer data) throws IOException {
        byte[] bytes = new byte[data.capacity()];
        data.get(0, bytes);
        String line = HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
        String out = System.getProperty("unitor.out");
        if (out == null) {
            System.out.println(line);
        } else {
            Files.writeString(Path.of(out), line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return bytes.length;
    }

    private static int receive(ByteBuffer data) throws IOException {
        int count = 0;
        while (midiIn != null && count < data.capacity()) {
            int c = midiIn.read();
            if (c < 0) break;
            if (Character.isWhitespace(c)) continue;
            if (pendingDigit < 0) {
                pendingDigit = Character.digit(c, 16);
            } else {
                data.put(count++, (byte) (pendingDigit << 4 | Character.digit(c, 16)));
                pendingDigit = -1;
            }
        }
        return count;
    }
}
