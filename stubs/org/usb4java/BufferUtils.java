// Stand-in for the Unitor8 MkII device and the libusb it is reached through, used by the tests
// and by README's stand-in start. Not a driver.
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public final class BufferUtils {
    private BufferUtils() {}

    public static ByteBuffer allocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static IntBuffer allocateIntBuffer() {
        return IntBuffer.allocate(1);
    }
}
