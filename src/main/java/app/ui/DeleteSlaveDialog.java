/*
 * Offers a dialog where the user picks a slave id from a combo box and, after a yes/no
 * confirmation, clears all registers of that slave. The owner keeps the combo items in step
 * through addSlaveItem and removeSlaveItem, and picking an item selects that slave's tab in
 * MainFrame. After a deletion, hideIfSelected hides the register editor if it was showing the
 * deleted slave. updateDeleteButton sets the Delete button from MainFrame's running and cycling
 * states, and reflects them only at the moment it is called.
 */
package app.ui;

import data.Data;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import app.ui2.Dialogs;

/**
 * Deletes all registers from the specified slave
*/
public class DeleteSlaveDialog extends JDialog {
    //------------------------------------------------------------------------
    // Members:
    String dialogTitle;            // message box title for errors
    /**
     * Lets the anonymous listeners below pass the dialog itself as the owner of their message
     * boxes.
     */
    DeleteSlaveDialog dialog = this;
    JButton deleteButton;
    /**
     * Holds slave ids as decimal strings; a null selection means the combo has no items.
     */
    final JComboBox slaveCombo;

    //------------------------------------------------------------------------
    // Constructors:
    DeleteSlaveDialog(JFrame parent) {
        super(parent);
        // Border constants:
        final int labelPadding = 5;
        final int controlPadding = 20;
        dialogTitle = Dialogs.getErrorTitle();
        this.setTitle(MainFrame.getAppName() + ": " + "Delete Slave's Registers");
        // CONSTRUCTION:
        // Main container:
        Container dialogPane = this.getContentPane();
        dialogPane.setLayout(new BoxLayout(dialogPane, BoxLayout.Y_AXIS));
        // Panel 1:
        Border buttonEdge = BorderFactory.createEmptyBorder(15, 10, 15, 5);
        Border controlEdge = BorderFactory.createMatteBorder(10, 0, 5, 5, parent.getBackground());
        // Panel containers:
        JPanel panel = new JPanel();
        JPanel labelPanel = new JPanel();
        JPanel controlPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        // The label panel and the control panel get the same vertical padding, so the label and
        // the combo sit on one row.
        labelPanel.setBorder(BorderFactory.createEmptyBorder(controlPadding, 0, controlPadding, 0));
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(controlPadding, 0, controlPadding, 0));
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("  Select a slave  "));
        // Fields:
        slaveCombo = new JComboBox();
        JLabel slaveLabel = new JLabel("Slave Id: ");
        // Right padding of controlPadding + 8, which is 28 pixels, keeps the label apart from the
        // combo.
        slaveLabel.setBorder(BorderFactory.createEmptyBorder(labelPadding, labelPadding, labelPadding, controlPadding + 8));
        slaveLabel.setToolTipText("Select the slave to which to add registers");
        slaveCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String selectedSlave = (String)slaveCombo.getSelectedItem();
                // A null item, for example while the combo is empty, leaves MainFrame's selection
                // alone.
                if (selectedSlave == null) {
                    return;
                }
                // Keeps MainFrame's selected title and tab in step with the combo choice.
                MainFrame.setSelectedTitle(selectedSlave);
                MainFrame.selectTab(selectedSlave);
            }
        });
        labelPanel.add(slaveLabel);
        controlPanel.add(slaveCombo);
        // Panel:
        panel.add(labelPanel);
        panel.add(controlPanel);
        // Panel2 buttons:
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(buttonEdge);
        deleteButton = new JButton("Delete");
        JButton close = new JButton("Close");
        JButton help = new JButton("Help");
        buttonPanel.add(deleteButton);
        buttonPanel.add(close);
        buttonPanel.add(help);
        // Button events:
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String title = MainFrame.getAppName() + ": Delete Slave's Registers";
                String slave = (String)slaveCombo.getSelectedItem();
                // No selection means no slave ids are listed, so there is nothing to ask about.
                if (slave == null) {
                    Dialogs.showMessage(dialog, "No slaves to delete" +
                               "                                 ",
                               title);
                    return;
                }
                // When the current register set is already empty, only a notice is shown and no
                // confirmation is asked for.
                if (Data.getCurrentRegisterCount() == 0) {
                    Dialogs.showMessage(dialog, "No registers to delete for slave [" + slave + "]",
                               title);
                    return;
                }
                String message = "Delete all registers for slave [" + slave + "] ?          ";
                // The confirmation box is owned by the parent frame, while the notices above are
                // owned by this dialog.
                int yesNo = Dialogs.showYesNo(parent, message, title);
                if (yesNo == JOptionPane.YES_OPTION) {
                    Data.clearCurrentSlave();
                    // Combo items are built with Short.toString, so parseShort reads them back.
                    // The registers are cleared first, then the register statement editor is hidden
                    // if it shows this slave.
                    hideIfSelected(Short.parseShort(slave));
                }
            }
        });
        help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MainFrame.getHelpDialog().showPage("registers.html#register_editing");
            }
        });
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog, so its combo items stay in place for the next time it is
                // shown.
                setVisible(false);
            }
        });
        // ASSEMBLE:
        dialogPane.add(panel);
        dialogPane.add(buttonPanel);
        this.setSize(320, 180);
        this.setLocationRelativeTo(parent);
    }

    //------------------------------------------------------------------------
    // Methods:
    public void hideIfSelected(short slave) {
        // Does nothing while the editor dialog is hidden.
        if (!MainFrame.getEditorDialog().isVisible()) {
            return;
        }
        short slaveId = MainFrame.getEditorDialog().getSlaveId();
        // An id of 0 is what this method stores to mark the editor as holding no slave, so there
        // is nothing to match.
        if (slaveId == 0) {
            return;
        }
        if (slaveId == slave) {
            // Clears the label and resets the id to 0 before hiding, so the editor is left in its
            // no-slave state.
            MainFrame.getEditorDialog().setLabelRegister(null);
            MainFrame.getEditorDialog().setSlaveId((short)0);
            MainFrame.getEditorDialog().setVisible(false);
        }
    }

    /**
     * Stores the id as a decimal string, e.g. 3 becomes "3", which is the form that
     * Short.parseShort reads back in the delete handler.
     */
    void addSlaveItem(int index, short item) {
        String newItem = Short.toString(item);
        slaveCombo.insertItemAt(newItem, index);
    }

    void removeSlaveItem(int index) {
        slaveCombo.removeItemAt(index);
    }

    /**
     * Selects the first combo item equal to MainFrame's selected title; if no item matches, the
     * selection is left unchanged.
     */
    void selectCurrentSlave() {
        String currentSlave = MainFrame.getSelectedTitle();
        for (int i = 0; i < slaveCombo.getItemCount(); i++) {
            if (MainFrame.getSelectedTitle().equals(slaveCombo.getItemAt(i))) {
                slaveCombo.setSelectedItem(slaveCombo.getItemAt(i));
                break;
            }
        }
    }

    /**
     * Recomputed from MainFrame on each call: disabled while running or cycling, and enabled
     * otherwise.
     */
    void updateDeleteButton() {
        boolean enabled = true;
        if (MainFrame.isRunning() || MainFrame.isCycling()) {
            enabled = false;
        }
        deleteButton.setEnabled(enabled);
    }
}
