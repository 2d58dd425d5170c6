/*
 * Stand-in for the common utility library's exception text (no registry serves the library).
 */
package app.common.lib.util;

/** Text for showing an exception to a user. */
public class CompositeNode {
  /** The exception's message, or its class name when it has none. */
  public static String describeException(Throwable e) {
    String message = e.getMessage();
    return (message == null || message.isEmpty()) ? e.getClass().getName() : message;
  }
}
