/*
 * Stand-in for the Java Communications API (javax.comm), which no registry serves.
 */
package javax.comm;

/**
 * Thrown when the named port does not exist.
 */
public class NoSuchPortException extends Exception {
  public NoSuchPortException(String message) {
    super(message);
  }
}
