/*
 * Dialog that wraps a supplied ValueTable in a scroll pane with Close and Help buttons. Close only
 * hides it, so the same dialog and table can be shown again, and updateEnabled locks the table
 * while polling or cycling.
 */
package app.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;


public class ValueSettingsDialog extends JDialog {
  ValueTable table;
  JButton helpButton;
  JButton closeButton;

  ValueSettingsDialog(JFrame parent, ValueTable table) {
    super(parent);
    this.table = table;
    this.setTitle(MainFrame.getAppName() + ": 32/64-bit Value Settings");
    Container container = this.getContentPane();
    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
    JPanel dialogPanel = new JPanel();
    dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
    tablePanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
    tablePanel.add(new JScrollPane(this.table));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createLineBorder(Color.darkGray));
    this.helpButton = new JButton("Help");
    this.closeButton = new JButton("Close");
    buttonPanel.add(this.closeButton);
    buttonPanel.add(this.helpButton);
    this.helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        MainFrame.getHelpDialog().showPage("settings.html#big_values");
      }
    });
    this.closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        ValueSettingsDialog.this.setVisible(false);
      }
    });
    dialogPanel.add(tablePanel);
    dialogPanel.add(buttonPanel);
    container.add(dialogPanel);
    // A fixed 470 by 300 size instead of pack; it is set before setLocationRelativeTo so centring
    // uses the final size.
    this.setSize(470, 300);
    this.setLocationRelativeTo(parent);
  }

  /**
   * Reads MainFrame's state only when called, so the table stays as set until the next call; it is
   * disabled while running or cycling and enabled otherwise.
   */
  void updateEnabled() {
    boolean enabled = true;
    if (MainFrame.isRunning() || MainFrame.isCycling())
      enabled = false;
    this.table.setEnabled(enabled);
  }
}
