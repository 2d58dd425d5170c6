/*
 * Stand-in for the Modbus slave library's TCP framing (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Modbus TCP: a 7-byte MBAP header (transaction id, protocol id 0, length, unit id), then the
 * PDU.
 */
public class TcpPacketFormat extends PacketFormat {
  byte[] readFrame(InputStream in) throws IOException, ModbusException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    readFully(in, out, 7);
    byte[] head = out.toByteArray();
    int length = ((head[4] & 0xFF) << 8) | (head[5] & 0xFF);
    if (length < 2 || length > 254) {
      throw new ModbusException(ModbusException.BAD_FRAME, "Bad MBAP length " + length);
    }
    readFully(in, out, length - 1);
    return out.toByteArray();
  }

  ModbusRequest parse(byte[] frame) throws ModbusException {
    if (frame[2] != 0 || frame[3] != 0) {
      throw new ModbusException(ModbusException.BAD_FRAME, "Not a Modbus protocol id");
    }
    int transactionId = ((frame[0] & 0xFF) << 8) | (frame[1] & 0xFF);
    return new ModbusRequest(transactionId, frame[6] & 0xFF, frame[7] & 0xFF, copy(frame, 8, frame.length));
  }

  byte[] toFrame(ModbusResponse response) {
    byte[] data = response.getData();
    int length = data.length + 2;
    byte[] frame = new byte[6 + length];
    frame[0] = (byte) (response.getTransactionId() >> 8);
    frame[1] = (byte) response.getTransactionId();
    frame[4] = (byte) (length >> 8);
    frame[5] = (byte) length;
    frame[6] = (byte) response.getUnitId();
    frame[7] = (byte) response.getFunctionCode();
    System.arraycopy(data, 0, frame, 8, data.length);
    return frame;
  }
}
