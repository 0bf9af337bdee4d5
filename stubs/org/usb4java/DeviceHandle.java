// Stand-in for the Unitor8 MkII device and the libusb it is reached through, used by the tests
// and by README's stand-in start. Not a driver.
package org.usb4java;

public final class DeviceHandle {
    /** Set by a successful LibUsb.open; like libusb's handle, one that was never opened can't be closed. */
    boolean opened;
}
