/*
 * Serves Modbus requests arriving on a serial port from its own thread. The constructor picks the
 * packet format from the current slave's protocol and wraps the port in a SerialLine with that
 * slave's flow control. It joins both into a SlaveConnection that logs to the trace dialog. run
 * loops receiving requests, passing them to MainFrame's device list and sending any response,
 * until a cancel or a CLOSED error; it then closes the port and posts an ErrorReporter.
 */
package app.serial;

import app.ui.MainFrame;

import modbus.lib.slave.protocol.AsciiPacketFormat;
import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.ModbusRequest;
import modbus.lib.slave.protocol.ModbusResponse;
import modbus.lib.slave.protocol.PacketFormat;
import modbus.lib.slave.protocol.RtuPacketFormat;
import modbus.lib.slave.protocol.SlaveConnection;
import modbus.lib.slave.protocol.TcpPacketFormat;
import modbus.lib.slave.serial.SerialLine;

import java.io.IOException;

import javax.comm.SerialPort;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class ModbusPollThread extends Thread {
  JFrame parent = null;
  String errorMessage;
  /**
   * Static, so it is shared by every instance; each new thread overwrites it with its own port.
   */
  static SerialPort openPort = null;
  SlaveConnection master;
  PacketFormat transport;
  SerialLine serialIo;

  public ModbusPollThread(String mode, SerialPort serialPort, JFrame parent) throws IOException {
    openPort = serialPort;
    this.parent = parent;
    this.errorMessage = "";
    // The transport is built first, so an unknown protocol fails before the serial line or flow
    // control are set up.
    this.transport = this.createTransport();
    try {
      this.serialIo = new SerialLine(serialPort);
      MainFrame.setSerialLine(this.serialIo);
      String flowControl = MainFrame.getCurrentSlave().getFlowControl();
      // 'High' maps to 0, 'Flow Control' to 2 and 'RS485' to 3; any other setting throws
      // IllegalArgumentException.
      if (flowControl.equals("High"))
        this.serialIo.setFlowControl(0);
      else if (flowControl.equals("Flow Control"))
        this.serialIo.setFlowControl(2);
      else if (flowControl.equals("RS485"))
        this.serialIo.setFlowControl(3);
      else
        throw new IllegalArgumentException();
      this.serialIo.setTimeout(1000);
    }
    catch (IOException e) {
      throw e;
    }
    this.master = new SlaveConnection(this.serialIo, this.transport);
    this.master.setLogger(MainFrame.getTraceDialog());
  }

  private PacketFormat createTransport() {
    String protocol = MainFrame.getCurrentSlave().getProtocol();
    if (protocol.equals("TCP"))
      return new TcpPacketFormat();
    else if (protocol.equals("RTU"))
      return new RtuPacketFormat();
    else if (protocol.equals("ASCII"))
      return new AsciiPacketFormat();
    throw new IllegalArgumentException("Unknown Packet" + protocol);
  }

  public void run() {
    boolean polling = true;
    while (polling) {

      try {
        // Cancellation is checked once per pass, before the next receive, so it takes effect only
        // after the current receive returns; continue then re-tests polling, which ends the loop.
        if (MainFrame.isCancelled()) {
          polling = false;
          this.errorMessage = "User Disconnected";
          continue;
        }

    ModbusRequest request;
    ModbusResponse response = null;
        request = this.master.receiveRequest();
        try {
          response = MainFrame.getDeviceList().processRequest(request);
        }
        catch (ModbusException e) {
          // unit id 0 gets no response
          if (request.getUnitId() == 0) {
            response = null;
          }
          else {
            // Other unit ids get an exception response built from the error's code.
            response = request.createExceptionResponse(e.getCode());
          }

        }
        // A null response sends nothing.
        if (response != null)
          this.master.sendResponse(response);
      }
      catch (ModbusException e) {
        // Any other code is dropped and polling continues. Only CLOSED ends the loop, and its
        // message becomes the reported text.
        if (e.getCode() != ModbusException.CLOSED) {
          continue;
        }
        polling = false;
        this.errorMessage = e.getMessage();
        continue;
      }
    }
    this.closeSerialPort();
    // keepSelected is false and the title is not the runtime-error one, so ErrorReporter takes its
    // reset path and clears the connected flag; for a user cancel no dialog appears.
    SwingUtilities.invokeLater(new ErrorReporter(this.errorMessage, "Serial Communication Error", this.parent, false));
  }

  private synchronized void closeSerialPort() {
    if (openPort != null)
      openPort.close();
  }
}
