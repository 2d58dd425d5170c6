/*
 * Opens and configures a serial port. In Slave mode the port name comes from the current slave's
 * settings; any other mode uses the fixed /dev/ttyS1 under a different owner name. After opening
 * with a 1000 ms wait, the port gets the slave's line parameters and is checked for input and
 * output streams. Failures in those steps close it before the exception propagates.
 */
package app.serial;

import app.ui.MainFrame;

import data.ModbusSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class SerialConnector {
  private SerialPort serialPort;
  CommPortIdentifier portId;
  String mode;

  public SerialConnector(String mode) throws PortAccessException, PortInUseException, NoSuchPortException, UnsupportedCommOperationException, IOException {
    this.mode = mode;
    this.portId = null;
    this.serialPort = null;
    try {
      if (mode.equals("Slave"))
        this.portId = getConfiguredPortIdentifier();
      else
        this.portId = CommPortIdentifier.getPortIdentifier("/dev/ttyS1");
      if (mode.equals("Slave"))
        this.serialPort = (SerialPort)this.portId.open("BrariTra", 1000);
      else
        this.serialPort = (SerialPort)this.portId.open("TestSim", 1000);
      // configurePort can throw NumberFormatException or IllegalArgumentException for bad
      // settings; the RuntimeException branch catches these so the open port is released.
      try {
        this.configurePort();
      }
      catch (UnsupportedCommOperationException | RuntimeException e) {
        this.closePort(this.serialPort);
        throw e;
      }
      try {
        InputStream inputStream;
        if ((inputStream = this.serialPort.getInputStream()) == null) {
          this.closePort(this.serialPort);
          throw new PortAccessException("Port does not allow reading");
        }
        OutputStream outputStream;
        if ((outputStream = this.serialPort.getOutputStream()) == null) {
          this.closePort(this.serialPort);
          throw new PortAccessException("Port does not allow writing");
        }
      }
      catch (IOException e) {
        this.closePort(this.serialPort);
        throw e;
      }
    }
    catch (PortInUseException e) {
      if (this.portId.getCurrentOwner() == null);
      // open throws this before serialPort is assigned, so serialPort is still null and closePort
      // does nothing.
      this.closePort(this.serialPort);
      throw e;
    }
    catch (NoSuchPortException e) {
      this.closePort(this.serialPort);
      throw e;
    }
  }

  public static CommPortIdentifier getConfiguredPortIdentifier() throws NoSuchPortException {
    return CommPortIdentifier.getPortIdentifier(MainFrame.getCurrentSlave().getPortName());
  }

  private synchronized void closePort(SerialPort port) {
    if (port != null)
      port.close();
  }

  public void configurePort() throws UnsupportedCommOperationException {
    int parity;
    ModbusSettings settings = MainFrame.getCurrentSlave();
    // The numeric settings are passed to setSerialPortParams as parsed, for example '9600', '8'
    // and '1' become 9600, 8 and 1.
    int baudRate = Integer.parseInt(settings.getBaudRate());
    int dataBits = Integer.parseInt(settings.getDataBits());
    int stopBits = Integer.parseInt(settings.getStopBits());
    // 0, 1 and 2 are the javax.comm PARITY_NONE, PARITY_ODD and PARITY_EVEN values; any other text
    // throws.
    if (settings.getParity().equals("None"))
      parity = 0;
    else if (settings.getParity().equals("Odd"))
      parity = 1;
    else if (settings.getParity().equals("Even"))
      parity = 2;
    else
      throw new IllegalArgumentException();
    this.serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
  }

  public SerialPort getSerialPort() { return this.serialPort; }
}
