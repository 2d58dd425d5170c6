/*
 * Stand-in for the Modbus slave library's packet framing (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One way of framing Modbus PDUs on a byte line: TCP (MBAP header), RTU (CRC-16) or ASCII (LRC).
 */
public abstract class PacketFormat {
  /** Reads the bytes of one whole frame; the end of the line throws EOFException. */
  abstract byte[] readFrame(InputStream in) throws IOException, ModbusException;

  /** Checks a frame read by readFrame and takes the request out of it. */
  abstract ModbusRequest parse(byte[] frame) throws ModbusException;

  abstract byte[] toFrame(ModbusResponse response);

  /** The frame as a trace line shows it. */
  String toTrace(byte[] frame) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < frame.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(String.format("%02X", frame[i] & 0xFF));
    }
    return sb.toString();
  }

  static int readByte(InputStream in) throws IOException {
    int c = in.read();
    if (c < 0) {
      throw new EOFException("Connection closed");
    }
    return c;
  }

  static void readFully(InputStream in, ByteArrayOutputStream out, int n) throws IOException {
    for (int i = 0; i < n; i++) {
      out.write(readByte(in));
    }
  }

  /** Unit id, function code and data: the part that RTU and ASCII frames check. */
  static byte[] body(ModbusResponse response) {
    byte[] data = response.getData();
    byte[] b = new byte[data.length + 2];
    b[0] = (byte) response.getUnitId();
    b[1] = (byte) response.getFunctionCode();
    System.arraycopy(data, 0, b, 2, data.length);
    return b;
  }

  static byte[] copy(byte[] frame, int from, int to) {
    byte[] b = new byte[to - from];
    System.arraycopy(frame, from, b, 0, b.length);
    return b;
  }
}
