/*
 * Stand-in for the Modbus slave library's ASCII framing (no registry serves the library).
 */
package modbus.lib.slave.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Modbus ASCII: ':' then unit id, PDU and LRC as hex digits, then CR LF.
 */
public class AsciiPacketFormat extends PacketFormat {
  byte[] readFrame(InputStream in) throws IOException, ModbusException {
    while (readByte(in) != ':') {
      // skip to the start of a frame
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(':');
    for (int c = readByte(in); c != '\n'; c = readByte(in)) {
      if (out.size() > 513) {
        throw new ModbusException(ModbusException.BAD_FRAME, "ASCII frame too long");
      }
      out.write(c);
    }
    return out.toByteArray();
  }

  ModbusRequest parse(byte[] frame) throws ModbusException {
    String text = new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII);
    if (text.endsWith("\r")) {
      text = text.substring(0, text.length() - 1);
    }
    if (text.length() < 6 || text.length() % 2 != 0) {
      throw new ModbusException(ModbusException.BAD_FRAME, "Bad ASCII frame");
    }
    byte[] b = new byte[text.length() / 2];
    int sum = 0;
    for (int i = 0; i < b.length; i++) {
      int hi = Character.digit(text.charAt(2 * i), 16);
      int lo = Character.digit(text.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        throw new ModbusException(ModbusException.BAD_FRAME, "Bad ASCII frame");
      }
      b[i] = (byte) (hi * 16 + lo);
      sum += b[i];
    }
    if ((sum & 0xFF) != 0) {
      throw new ModbusException(ModbusException.BAD_FRAME, "LRC error");
    }
    return new ModbusRequest(0, b[0] & 0xFF, b[1] & 0xFF, copy(b, 2, b.length - 1));
  }

  byte[] toFrame(ModbusResponse response) {
    byte[] body = body(response);
    StringBuilder sb = new StringBuilder(":");
    int sum = 0;
    for (byte x : body) {
      sb.append(String.format("%02X", x & 0xFF));
      sum += x;
    }
    sb.append(String.format("%02X", -sum & 0xFF)).append("\r\n");
    return sb.toString().getBytes(StandardCharsets.US_ASCII);
  }

  String toTrace(byte[] frame) {
    return new String(frame, StandardCharsets.US_ASCII).trim();
  }
}
