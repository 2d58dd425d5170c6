/*
 * Stand-in for the Modbus slave library's serial line (no registry serves the library).
 */
package modbus.lib.slave.serial;

import connection.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * A Modbus connection over an open serial port. A read that waits longer than the timeout throws
 * an InterruptedIOException; a read on a closed port throws an IOException, which SlaveConnection
 * reports as CLOSED (10).
 */
public class SerialLine implements Connection {
  private final SerialPort port;

  public SerialLine(SerialPort port) {
    this.port = port;
  }

  public InputStream getInputStream() throws IOException {
    return this.port.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return this.port.getOutputStream();
  }

  public void setTimeout(int millis) throws IOException {
    try {
      this.port.enableReceiveTimeout(millis);
    }
    catch (UnsupportedCommOperationException e) {
      throw new IOException(e.getMessage());
    }
  }

  /** The RTS mode the line starts with; see setRtsControl. */
  public void setFlowControl(int mode) throws IOException {
    this.setRtsControl(mode);
  }

  /**
   * 0 holds RTS high, 2 is RTS/CTS flow control, 3 is RS485 (RTS raised while sending).
   */
  public void setRtsControl(int mode) throws IOException {
    try {
      this.port.setRS485Mode(mode == 3);
      this.port.setFlowControlMode(mode == 2 ? SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT
          : SerialPort.FLOWCONTROL_NONE);
      if (mode == 0)
        this.port.setRTS(true);
    }
    catch (UnsupportedCommOperationException e) {
      throw new IOException(e.getMessage());
    }
  }
}
