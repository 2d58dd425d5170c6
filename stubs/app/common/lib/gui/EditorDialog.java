/*
 * Stand-in for the common GUI library's message dialogs (no registry serves the library).
 */
package app.common.lib.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import app.common.lib.util.CompositeNode;

/** Modal error messages. */
public class EditorDialog {
  public static void showError(Component parent, String message, String title) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showException(Component parent, Throwable exception) {
    showError(parent, CompositeNode.describeException(exception), "Error");
  }
}
