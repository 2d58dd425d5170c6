/*
 * Stand-in for the Modbus slave library's configuration error (no registry serves the library).
 */
package modbus.lib.core.error;

/**
 * A slave's address ranges or registers do not fit; the message is shown to the user.
 */
public class ConfigException extends Exception {
  public ConfigException(String message) {
    super(message);
  }
}
