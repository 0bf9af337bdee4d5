// Stand-in for the Unitor8 MkII device and the libusb it is reached through, used by the tests
// and by README's stand-in start. Not a driver.
package org.usb4java;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DeviceList implements Iterable<Device> {
    final List<Device> devices = new ArrayList<>();

    @Override
    public Iterator<Device> iterator() {
        return devices.iterator();
    }
}
