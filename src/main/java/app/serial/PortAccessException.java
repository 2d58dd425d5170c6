package app.serial;

/**
 * Thrown when an opened serial port cannot be read or written.
 */
public class PortAccessException extends Exception {
  public PortAccessException(String message) {
    super(message);
  }
}
