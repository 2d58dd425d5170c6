/*
 * Stand-in for the Modbus slave library's device list (no registry serves the library).
 */
package modbus.lib.core.device;

import java.util.concurrent.CopyOnWriteArrayList;

import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.ModbusRequest;
import modbus.lib.slave.protocol.ModbusResponse;

/**
 * The slaves that answer on one line, routed by unit id. Unit id 0 (broadcast) goes to every
 * slave and gets no response; a unit id that no slave has gets no response either.
 */
public class DeviceList {
  private final CopyOnWriteArrayList<SlaveDevice> devices = new CopyOnWriteArrayList<>();

  public void add(SlaveDevice device) {
    devices.add(device);
  }

  public void remove(SlaveDevice device) {
    devices.remove(device);
  }

  /** The response, or null when none is to be sent. */
  public ModbusResponse processRequest(ModbusRequest request) throws ModbusException {
    if (request.getUnitId() == 0) {
      for (SlaveDevice device : devices) {
        try {
          device.process(request);
        } catch (ModbusException e) {
          // a broadcast is never answered, not even with an exception
        }
      }
      return null;
    }
    for (SlaveDevice device : devices) {
      if (device.getSlaveId() == request.getUnitId()) {
        return device.process(request);
      }
    }
    return null;
  }
}
