package app.ui;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import app.ui2.Dialogs;
import app.ui2.ValidationException;

import data.ModbusSettings;

import modbus.lib.slave.log.LogLevel;

import braritra.BrariTra;

/**
 * Settings apply as soon as each field validates: slaves are added or deleted, and cycle time and
 * tracing are stored on the current slave. Close only hides the dialog.
 */
class GeneralSettingsDialog extends JDialog {
  GeneralSettingsDialog dialog;
  JFrame parent;
  JTextField slaveAddField;
  JTextField slaveDeleteField;
  JComboBox slaveList;
  JTextField cycleTimeField;
  JCheckBox tracingCheckBox;
  JButton closeButton;
  JButton helpButton;
  String errorTitle;
  boolean modified = false;

  GeneralSettingsDialog(JFrame jframe) {
    super(jframe);
    this.parent = jframe;
    this.dialog = this;
    this.errorTitle = Dialogs.getErrorTitle();
    Border emptyborder = BorderFactory.createEmptyBorder(20, 30, 20, 30);
    Border emptyborder1 = BorderFactory.createEmptyBorder(5, 5, 5, 20);
    Border emptyborder2 = BorderFactory.createEmptyBorder(5, 0, 5, 5);
    MatteBorder matteborder = BorderFactory.createMatteBorder(5, 0, 5, 5, jframe.getBackground());
    JLabel jlabel = new JLabel("Cycle Time (secs) :");
    String s = String.valueOf(MainFrame.getCurrentSlave().getCycleTime());
    this.cycleTimeField = new JTextField(s, 10);
    jlabel.setToolTipText("Frequency of calculating register values (seconds)");
    JLabel jlabel1 = new JLabel(" Add Slave (Slave Id):");
    this.slaveAddField = new JTextField("", 10);
    jlabel1.setToolTipText("Enter slave identifier");
    JLabel jlabel2 = new JLabel(" Delete Slave (Slave Id):");
    this.slaveDeleteField = new JTextField("", 10);
    jlabel2.setToolTipText("Enter slave identifier");
    JLabel jlabel3 = new JLabel("Tracing:");
    jlabel3.setToolTipText("Trace sent & received packets");
    this.tracingCheckBox = new JCheckBox();
    this.tracingCheckBox.setSelected(MainFrame.getCurrentSlave().isTracing());
    this.closeButton = new JButton("Close");
    this.helpButton = new JButton("Help");
    jlabel.setBorder(emptyborder1);
    jlabel3.setBorder(emptyborder1);
    this.slaveAddField.setBorder(new CompoundBorder(matteborder, this.slaveAddField.getBorder()));
    this.slaveDeleteField.setBorder(new CompoundBorder(matteborder, this.slaveDeleteField.getBorder()));
    this.cycleTimeField.setBorder(new CompoundBorder(matteborder, this.cycleTimeField.getBorder()));
    this.tracingCheckBox.setBorder(emptyborder2);
    Container container = this.getContentPane();
    container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
    this.setTitle(MainFrame.getAppName() + ": General Settings");
    JPanel jpanel = new JPanel();
    jpanel.setBorder(emptyborder);
    jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.X_AXIS));
    JPanel jpanel1 = new JPanel();
    jpanel1.setBorder(emptyborder);
    JPanel jpanel2 = new JPanel();
    // Both columns share one 4x1 grid. Label order must match field order (add, delete, cycle
    // time, tracing), or labels sit beside the wrong fields.
    GridLayout gridlayout = new GridLayout(4, 1);
    jpanel2.setLayout(gridlayout);
    JPanel jpanel3 = new JPanel();
    jpanel3.setLayout(gridlayout);
    jpanel2.add(jlabel1);
    jpanel2.add(jlabel2);
    jpanel2.add(jlabel);
    jpanel2.add(jlabel3);
    jpanel3.add(this.slaveAddField);
    jpanel3.add(this.slaveDeleteField);
    jpanel3.add(this.cycleTimeField);
    jpanel3.add(this.tracingCheckBox);
    jpanel.add(jpanel2);
    jpanel.add(jpanel3);
    jpanel1.add(this.closeButton);
    jpanel1.add(this.helpButton);
    container.add(jpanel);
    container.add(jpanel1);
    this.pack();
    // Only a permanent focus loss is checked. Skipping temporary losses, such as the error dialog
    // itself taking focus, avoids validating again while the message is up.
    this.slaveAddField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateAddSlave())
          GeneralSettingsDialog.this.slaveAddField.requestFocus();
      }
    });
    this.slaveAddField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        GeneralSettingsDialog.this.validateAddSlave();
      }
    });
    this.slaveDeleteField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateDeleteSlave())
          GeneralSettingsDialog.this.slaveDeleteField.requestFocus();
      }
    });
    this.slaveDeleteField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        GeneralSettingsDialog.this.validateDeleteSlave();
      }
    });
    this.cycleTimeField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent focusevent) {
      }

      public void focusLost(FocusEvent focusevent) {
        if (!focusevent.isTemporary() && !GeneralSettingsDialog.this.validateCycleTime())
          GeneralSettingsDialog.this.cycleTimeField.requestFocus();
      }
    });
    // The choice is saved on the current slave and applied to the status log level at once.
    this.tracingCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        MainFrame.getCurrentSlave().setTracing(GeneralSettingsDialog.this.tracingCheckBox.isSelected());
        GeneralSettingsDialog.this.setTracing(GeneralSettingsDialog.this.tracingCheckBox.isSelected());
      }
    });
    this.cycleTimeField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        GeneralSettingsDialog.this.validateCycleTime();
      }
    });
    // Validates the fields in the same order as validateAll and stays open at the first failure.
    // Blank slave fields pass.
    this.closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        if (!GeneralSettingsDialog.this.validateAddSlave())
          return;
        if (!GeneralSettingsDialog.this.validateDeleteSlave())
          return;
        if (!GeneralSettingsDialog.this.validateCycleTime())
          return;
        GeneralSettingsDialog.this.setVisible(false);
      }
    });
    this.helpButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionevent) {
        MainFrame.getHelpDialog().showPage("settings.html#general_settings");
      }
    });
    this.setLocationRelativeTo(jframe);
  }

  void addSlaveToList(int i, short slaveId) {
    String s = Short.toString(slaveId);
    this.slaveList.insertItemAt(s, i);
  }

  void removeSlaveFromList(int i) {
    this.slaveList.removeItemAt(i);
  }

  /**
   * TRACE logs every packet; anything else turns logging off.
   */
  public void setTracing(boolean flag) {
    if (flag)
      MainFrame.getTraceDialog().setLevel(LogLevel.TRACE);
    else
      MainFrame.getTraceDialog().setLevel(LogLevel.OFF);
  }

  /**
   * Returns true for a blank field or after adding the slave, and false after showing a message.
   * Valid ids are 1 to 255. Text beyond the short range fails parseShort and gets the same range
   * message. Clearing the field after adding keeps a later validation from adding it again.
   */
  public boolean validateAddSlave() {
    int i = 0;
    String s = "Slave id: number required in range 1-255";
    String s1 = "";
    try {
      s1 = this.slaveAddField.getText().trim();
      i = Short.parseShort(s1);
      if (i < 1 || i > 255) {
        Dialogs.showMessage(this.dialog, s, this.errorTitle);
        return false;
      }
      if (MainFrame.hasSlave((short)i))
        throw new ValidationException("Slave [" + s1 + "] already exists");
      MainFrame.addSlave((short)i, BrariTra.window, false);
      this.slaveAddField.setText("");
      return true;
    }
    catch (ValidationException validationexception) {
      String s2 = MainFrame.getAppName() + ": General Settings";
      Dialogs.showMessage(this.dialog, "Adding slave :\n" + validationexception.getMessage(), s2);
      return false;
    }
    catch (NumberFormatException numberformatexception) {
      // Blank input is not an error. Any other unparsable text falls through to the range message
      // below.
      if (s1.equals(""))
        return true;
    }
    Dialogs.showMessage(this.dialog, s, this.errorTitle);
    return false;
  }

  /**
   * Same rules as adding, but asks for confirmation first. It returns true even when the user
   * declines, and the id stays in the field.
   */
  public boolean validateDeleteSlave() {
    int i = 0;
    String s = "Slave id: number required in range 1-255";
    String s1 = "";
    try {
      s1 = this.slaveDeleteField.getText().trim();
      i = Short.parseShort(s1);
      if (i < 1 || i > 255) {
        Dialogs.showMessage(this.dialog, s, this.errorTitle);
        return false;
      }
      if (!MainFrame.hasSlave((short)i))
        throw new ValidationException("Slave [" + s1 + "] does not exist");
      String s2 = "Deleting slave [" + s1 + "] now? ";
      // Only Yes deletes the slave and clears the field.
      if (Dialogs.showYesNo(this.dialog, s2, "Delete a Slave") == JOptionPane.YES_OPTION) {
        MainFrame.removeSlave((short)i, BrariTra.window, false);
        this.slaveDeleteField.setText("");
      }
      return true;
    }
    catch (ValidationException validationexception) {
      String s3 = MainFrame.getAppName() + ": General Settings ";
      Dialogs.showMessage(this.dialog, "Deleting slave:\n " + validationexception.getMessage(), s3);
      return false;
    }
    catch (NumberFormatException numberformatexception) {
      if (s1.equals(""))
        return true;
    }
    Dialogs.showMessage(this.dialog, s, this.errorTitle);
    return false;
  }

  /**
   * Blank text gives the "missing" message. Otherwise the value must be finite and at least 0, so
   * 0 and 2.5 are stored while -1 is rejected. The value is saved to the current slave at once.
   */
  public boolean validateCycleTime() {
    double d = 0.0;
    String s = "";
    try {
      s = "CycleTime: value missing";
      String s1 = this.cycleTimeField.getText().trim();
      if (s1.equals("")) {
        Dialogs.showMessage(this.dialog, s, this.errorTitle);
        return false;
      }
      d = Double.parseDouble(s1);
      // parseDouble accepts "NaN" and "Infinity", so both are rejected explicitly.
      if (Double.isInfinite(d) || Double.isNaN(d) || d < 0.0)
        throw new NumberFormatException();
      MainFrame.getCurrentSlave().setCycleTime(d);
      return true;
    }
    catch (NumberFormatException numberformatexception) {
      s = "Cycle Time: Number required in range:\n";
      String s2 = "0.0 to " + Double.MAX_VALUE;
      Dialogs.showMessage(this.dialog, s + s2, this.errorTitle);
      return false;
    }
  }

  /**
   * Reloads only cycle time and tracing (the trace level follows it); the slave id fields are left
   * as typed.
   */
  void loadSettings() {
    ModbusSettings modbussettings = MainFrame.getCurrentSlave();
    this.cycleTimeField.setText(String.valueOf(modbussettings.getCycleTime()));
    this.tracingCheckBox.setSelected(modbussettings.isTracing());
    setTracing(modbussettings.isTracing());
  }

  /**
   * Returns -1 at the first failure and 0 when all pass. Passing may add or delete a slave as a
   * side effect.
   */
  public int validateAll() {
    if (!this.validateAddSlave())
      return -1;
    if (!this.validateDeleteSlave())
      return -1;
    if (!this.validateCycleTime())
      return -1;
    return 0;
  }

  /**
   * Toggles only the two slave id fields. Cycle time and tracing stay editable, and the dialog's
   * own enabled state is not changed.
   */
  public void setEnabled(boolean flag) {
    this.slaveAddField.setEnabled(flag);
    this.slaveDeleteField.setEnabled(flag);
  }
}
