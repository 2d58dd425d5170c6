/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves.
 */
package javax.comm;

/**
 * Thrown when the port cannot be opened: another owner holds it, or it is not accessible.
 */
public class PortInUseException extends Exception {
  public PortInUseException(String message) {
    super(message);
  }
}
