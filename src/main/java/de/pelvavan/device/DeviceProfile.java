/*
 * Describes a device by id, display name, port and its commands.
 */
package de.pelvavan.device;

import java.util.List;

public interface DeviceProfile {
    String id();
    String name();
    int port();
    List<DeviceCommand> commands();
}
