// Stand-in for the Unitor8 MkII device and the libusb it is reached through, used by the tests
// and by README's stand-in start. Not a driver.
package org.usb4java;

public final class DeviceDescriptor {
    short vendor;
    short product;

    public short idVendor() {
        return vendor;
    }

    public short idProduct() {
        return product;
    }
}
