/*
 * Stand-in for the Modbus slave library's slave device (no registry serves the library).
 */
package modbus.lib.core.device;

import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.ModbusRequest;
import modbus.lib.slave.protocol.ModbusResponse;
import modbus.lib.slave.protocol.RegisterModel;

/**
 * One slave on the line: answers the requests for its unit id from its RegisterModel with
 * function codes 1, 2, 3, 4, 5, 6, 15 and 16. Any other function throws ModbusException 1, a bad
 * quantity or value 3, an address that is not served 2.
 */
public class SlaveDevice {
  private final RegisterModel model;
  private volatile short slaveId;

  public SlaveDevice(RegisterModel model, short slaveId) {
    this.model = model;
    this.slaveId = slaveId;
  }

  public short getSlaveId() {
    return slaveId;
  }

  public void setSlaveId(short slaveId) {
    this.slaveId = slaveId;
  }

  public ModbusResponse process(ModbusRequest request) throws ModbusException {
    int function = request.getFunctionCode();
    byte[] data = request.getData();
    if (function != 1 && function != 2 && function != 3 && function != 4 && function != 5
        && function != 6 && function != 15 && function != 16) {
      throw new ModbusException(ModbusException.ILLEGAL_FUNCTION);
    }
    int fixed = function == 15 || function == 16 ? 5 : 4;
    if (data.length < fixed || (fixed == 5 ? data.length != 5 + (data[4] & 0xFF) : data.length != 4)) {
      throw new ModbusException(ModbusException.ILLEGAL_VALUE);
    }
    int address = request.getWord(0);
    int quantity = request.getWord(2);
    switch (function) {
      case 1:
      case 2: {
        check(quantity >= 1 && quantity <= 2000);
        boolean[] bits = model.readBits(function == 1 ? 3 : 2, address, quantity);
        byte[] out = new byte[1 + (quantity + 7) / 8];
        out[0] = (byte) (out.length - 1);
        for (int i = 0; i < quantity; i++) {
          if (bits[i]) {
            out[1 + i / 8] |= 1 << (i % 8);
          }
        }
        return request.createResponse(out);
      }
      case 3:
      case 4: {
        check(quantity >= 1 && quantity <= 125);
        int[] words = model.readWords(function == 3 ? 0 : 1, address, quantity);
        check(words.length <= 125);
        byte[] out = new byte[1 + 2 * words.length];
        out[0] = (byte) (2 * words.length);
        for (int i = 0; i < words.length; i++) {
          out[1 + 2 * i] = (byte) (words[i] >> 8);
          out[2 + 2 * i] = (byte) words[i];
        }
        return request.createResponse(out);
      }
      case 5:
        check(quantity == 0xFF00 || quantity == 0);
        model.writeBits(address, new boolean[] {quantity == 0xFF00});
        return request.createResponse(data);
      case 6:
        model.writeWords(address, 1, true, new int[] {quantity});
        return request.createResponse(data);
      case 15: {
        check(quantity >= 1 && quantity <= 1968 && (data[4] & 0xFF) == (quantity + 7) / 8);
        boolean[] bits = new boolean[quantity];
        for (int i = 0; i < quantity; i++) {
          bits[i] = (data[5 + i / 8] & (1 << (i % 8))) != 0;
        }
        model.writeBits(address, bits);
        return request.createResponse(new byte[] {data[0], data[1], data[2], data[3]});
      }
      default: {
        int count = (data[4] & 0xFF) / 2;
        check(quantity >= 1 && quantity <= 123 && (data[4] & 1) == 0);
        int[] words = new int[count];
        for (int i = 0; i < count; i++) {
          words[i] = request.getWord(5 + 2 * i);
        }
        model.writeWords(address, quantity, model.getSettings().isWordCount(), words);
        return request.createResponse(new byte[] {data[0], data[1], data[2], data[3]});
      }
    }
  }

  private static void check(boolean valid) throws ModbusException {
    if (!valid) {
      throw new ModbusException(ModbusException.ILLEGAL_VALUE);
    }
  }
}
