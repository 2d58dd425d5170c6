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

import app.ui2.Dialogs;

/**
 * Hosts the table of 32/64-bit values. Close only hides the dialog, so it can be shown again with
 * the same table.
 */
public class ValueSettingsDialog extends JDialog {
  String title;
  ValueSettingsDialog dialog;
  ValueTable table;
  JButton helpButton;
  JButton closeButton;

  ValueSettingsDialog(JFrame jframe, ValueTable valuetable) {
    super(jframe);
    this.dialog = this;
    this.title = Dialogs.getErrorTitle();
    this.table = valuetable;
    this.setTitle(MainFrame.getAppName() + ": 32/64-bit Value Settings");
    Container container = this.getContentPane();
    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
    JPanel jpanel = new JPanel();
    jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.Y_AXIS));
    JPanel jpanel1 = new JPanel();
    jpanel1.setLayout(new BoxLayout(jpanel1, BoxLayout.Y_AXIS));
    jpanel1.setBorder(BorderFactory.createLineBorder(Color.darkGray));
    jpanel1.add(new JScrollPane(this.table));
    JPanel jpanel2 = new JPanel();
    jpanel2.setBorder(BorderFactory.createLineBorder(Color.darkGray));
    this.helpButton = new JButton("Help");
    this.closeButton = new JButton("Close");
    jpanel2.add(this.closeButton);
    jpanel2.add(this.helpButton);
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
    jpanel.add(jpanel1);
    jpanel.add(jpanel2);
    container.add(jpanel);
    // A fixed 470x300 size is used instead of pack, so the scroll pane keeps that size whatever
    // the row count.
    this.setSize(470, 300);
    this.setLocationRelativeTo(jframe);
  }

  /**
   * The table is editable only while neither running nor cycling. Nothing here watches those
   * states, so this must be called again whenever either one changes.
   */
  void updateEnabled() {
    boolean flag = true;
    if (MainFrame.isRunning() || MainFrame.isCycling())
      flag = false;
    this.table.setEnabled(flag);
  }
}
