/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves. The port work
 * is handed to com.fazecast:jSerialComm.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Names a serial port: one of those the system lists, or any device path that exists (such as a
 * pty link), which the list may not show.
 */
public class CommPortIdentifier {
  public static final int PORT_SERIAL = 1;

  private final String name;
  private String owner;

  private CommPortIdentifier(String name) {
    this.name = name;
  }

  public static Enumeration getPortIdentifiers() {
    Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
    for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
      ports.add(new CommPortIdentifier(port.getSystemPortPath()));
    return ports.elements();
  }

  public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
    lookUp(name);
    return new CommPortIdentifier(name);
  }

  private static com.fazecast.jSerialComm.SerialPort lookUp(String name) throws NoSuchPortException {
    try {
      return com.fazecast.jSerialComm.SerialPort.getCommPort(name);
    }
    catch (RuntimeException e) {
      throw new NoSuchPortException("No such port: " + name);
    }
  }

  public String getName() {
    return this.name;
  }

  public int getPortType() {
    return PORT_SERIAL;
  }

  public String getCurrentOwner() {
    return this.owner;
  }

  /**
   * Opens the port for the owner; a port that another holder keeps open (or that cannot be
   * accessed) fails at once, the timeout is not waited.
   */
  public SerialPort open(String appName, int timeout) throws PortInUseException {
    com.fazecast.jSerialComm.SerialPort port;
    try {
      port = lookUp(this.name);
    }
    catch (NoSuchPortException e) {
      throw new PortInUseException(e.getMessage());
    }
    if (!port.openPort())
      throw new PortInUseException("Port in use or not accessible: " + this.name);
    this.owner = appName;
    return new SerialPort(port);
  }
}
