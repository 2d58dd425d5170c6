/*
 * Stand-in for the Modbus slave library's RTU framing (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Modbus RTU: unit id, PDU and a CRC-16 (low byte first). The frame length follows from the
 * function code; a frame of an unknown function ends where the line falls silent.
 */
public class RtuPacketFormat extends PacketFormat {
  /** Milliseconds of silence that end a frame of unknown length. */
  static final int GAP = 20;

  byte[] readFrame(InputStream in) throws IOException, ModbusException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    readFully(in, out, 2);
    int function = out.toByteArray()[1] & 0xFF;
    if (function >= 1 && function <= 6) {
      readFully(in, out, 6);
    } else if (function == 15 || function == 16) {
      readFully(in, out, 5);
      readFully(in, out, (out.toByteArray()[6] & 0xFF) + 2);
    } else {
      readUntilSilent(in, out);
    }
    return out.toByteArray();
  }

  private static void readUntilSilent(InputStream in, ByteArrayOutputStream out) throws IOException {
    for (int quiet = 0; quiet < GAP; ) {
      int n = in.available();
      if (n > 0) {
        byte[] b = new byte[n];
        int read = in.read(b);
        if (read < 0) {
          break;
        }
        out.write(b, 0, read);
        quiet = 0;
      } else {
        try {
          Thread.sleep(2);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
        quiet += 2;
      }
    }
  }

  ModbusRequest parse(byte[] frame) throws ModbusException {
    int n = frame.length;
    if (n < 4 || crc(frame, n - 2) != ((frame[n - 2] & 0xFF) | ((frame[n - 1] & 0xFF) << 8))) {
      throw new ModbusException(ModbusException.BAD_FRAME, "CRC error");
    }
    return new ModbusRequest(0, frame[0] & 0xFF, frame[1] & 0xFF, copy(frame, 2, n - 2));
  }

  byte[] toFrame(ModbusResponse response) {
    byte[] body = body(response);
    byte[] frame = new byte[body.length + 2];
    System.arraycopy(body, 0, frame, 0, body.length);
    int crc = crc(body, body.length);
    frame[body.length] = (byte) crc;
    frame[body.length + 1] = (byte) (crc >> 8);
    return frame;
  }

  /** CRC-16 of the first n bytes (polynomial 0xA001, start 0xFFFF). */
  static int crc(byte[] b, int n) {
    int crc = 0xFFFF;
    for (int i = 0; i < n; i++) {
      crc ^= b[i] & 0xFF;
      for (int k = 0; k < 8; k++) {
        crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
      }
    }
    return crc;
  }
}
