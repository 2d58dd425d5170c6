/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. The port work
 * is handed to com.fazecast:jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port. Its streams block until data comes (or the receive timeout passes, which
 * throws an InterruptedIOException); after close a read throws an IOException (jSerialComm's
 * SerialPortIOException).
 */
public class SerialPort {
  public static final int FLOWCONTROL_NONE = 0;
  public static final int FLOWCONTROL_RTSCTS_IN = 1;
  public static final int FLOWCONTROL_RTSCTS_OUT = 2;

  private final com.fazecast.jSerialComm.SerialPort port;

  SerialPort(com.fazecast.jSerialComm.SerialPort port) {
    this.port = port;
    port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
        | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
  }

  public InputStream getInputStream() throws IOException {
    return this.port.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return this.port.getOutputStream();
  }

  public void close() {
    this.port.closePort();
  }

  /**
   * Data bits 5 to 8; stop bits 1 or 2; parity 0 none, 1 odd, 2 even.
   */
  public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
    int stops;
    if (stopBits == 1)
      stops = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
    else if (stopBits == 2)
      stops = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
    else
      throw new UnsupportedCommOperationException("Unsupported stop bits: " + stopBits);
    if (!this.port.setComPortParameters(baud, dataBits, stops, parity))
      throw new UnsupportedCommOperationException("Port does not accept " + baud + " baud, " + dataBits
          + " data bits, stop bits " + stopBits + ", parity " + parity);
  }

  /** 0 waits for data without limit. */
  public void enableReceiveTimeout(int millis) throws UnsupportedCommOperationException {
    if (!this.port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
        | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, millis, 0))
      throw new UnsupportedCommOperationException("Port does not accept a timeout of " + millis + " ms");
  }

  public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
    int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
    if ((mode & FLOWCONTROL_RTSCTS_IN) != 0)
      flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
    if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
      flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
    if (!this.port.setFlowControl(flow))
      throw new UnsupportedCommOperationException("Port does not accept flow control " + mode);
  }

  /** A line without RTS (such as a pty) ignores it. */
  public void setRTS(boolean on) {
    if (on)
      this.port.setRTS();
    else
      this.port.clearRTS();
  }

  /**
   * Not in javax.comm: RS485 mode, where the driver raises RTS while sending only.
   */
  public void setRS485Mode(boolean on) throws UnsupportedCommOperationException {
    if (!this.port.setRs485ModeParameters(on, true, 0, 0))
      throw new UnsupportedCommOperationException("Port does not accept RS485 mode");
  }
}
