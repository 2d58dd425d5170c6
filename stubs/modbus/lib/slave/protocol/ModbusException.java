/*
 * Stand-in for the Modbus slave library's protocol error (no registry serves the library).
 */
package modbus.lib.slave.protocol;

/**
 * A Modbus exception code (1 illegal function, 2 illegal data address, 3 illegal data value), or
 * a line condition: CLOSED (10) ends a serving loop, TIMEOUT and BAD_FRAME do not.
 */
public class ModbusException extends Exception {
  public static final int ILLEGAL_FUNCTION = 1;
  public static final int ILLEGAL_ADDRESS = 2;
  public static final int ILLEGAL_VALUE = 3;
  public static final int CLOSED = 10;
  public static final int TIMEOUT = 20;
  public static final int BAD_FRAME = 21;

  private final int code;

  public ModbusException(int code) {
    this(code, "Modbus exception " + code);
  }

  public ModbusException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
