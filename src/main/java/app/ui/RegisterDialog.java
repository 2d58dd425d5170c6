package app.ui;

import compiler.StatementCompiler;
import app.ui2.CompileException;
import app.ui2.Dialogs;
import data.Data;
import data.Expression;
import data.Register;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 *
 *  This is the dialog box for editing register expressions.
 */
public class RegisterDialog extends JDialog {

    /**
     * Set by load from Data.getCurrentRegister(row). The OK handler reads and writes it, so load
     * must run before the dialog is shown.
     */
    Register currentRegister;
    String text = ""; // statement text
    int row, column; // row and column of the edited cell
    RegisterDialog dialog;
    JTextArea textArea; // for Text area
    ButtonCellEditor editor; // for Table cell editor
    JButton okButton; // OK button
    JLabel statusLabel; // status label
    /**
     * Passed to StatementCompiler.compile for each new statement. It is set through showRegister
     * or setSlaveId and is 0 after construction.
     */
    short slaveId;
    Register labelRegister ;// Label register;

    /**
     * Constructor
     */
    RegisterDialog(JFrame parent, ButtonCellEditor editor) {
        // Calls the superclass constructor equivalent to JDialog f = new JDialog (parent);

        super(parent);

        this.editor = editor;

        dialog = this;

        // The blank text gives the label a width when pack() sizes the dialog, before showRegister
        // sets the status.
        statusLabel = new JLabel("                          ");  	
        slaveId = 0; // zero means no slave
        labelRegister = null ; 
        setTitle(MainFrame.getAppName() + ": Add/Change Statement");
        Container contentPane = getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
        JPanel textPanel = new JPanel(); // A components flows left-to-right in this panel
        JPanel labelPanel = new JPanel();
        JPanel buttonPanel = new JPanel();

        textArea = new JTextArea(10, 30);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        // Puts the text area in a scroll pane	

        Border b1 = BorderFactory.createLineBorder(parent.getBackground());
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(
                new CompoundBorder(b1, scrollPane.getBorder()));
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        textPanel.add(scrollPane);

        okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        JButton helpButton = new JButton("Help");
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The text is trimmed, so input made only of whitespace counts as empty.
                String statement = textArea.getText().trim();

                if ((statement == null) || statement.equals("")) {
                    // Empty input clears the statement only if one exists. With no source, nothing
                    // is stored and the dialog just closes.
                    if (currentRegister.hasSource()) {
                        store(new Boolean(false), null, null);
                    }
                } else {
                    try {
                        // Text identical to the stored statement skips compiling and storing, and
                        // the dialog only closes.
                        if (currentRegister.hasSource() && currentRegister.getStatementText().equals(statement)) {
                            // don't need to compile or store again
                        } else {

                            // Compiles the expression entered in the textArea
                            StatementCompiler.compile(statement, false, slaveId);
                            // After compilation, the expression of the currentRegister is set.
                            // Now store that expression in the table
                            store(new Boolean(true), StatementCompiler.getStatement(), statement);
                        }

                    } // If unable to compile, then gives the compile error
                    catch (CompileException ce) {

                        String title = MainFrame.getAppName() + ": Statement Compilation Error";
                        // msg is used only for warnings. Its first eight characters, the seven of
                        // "Warning" and the one after, are cut before it is shown, so "Warning: x"
                        // becomes " x".
                        String msg = ce.getMessage() +
                                "\nDo you still want to store the register?";
                        int n = 0;

                        // Only messages starting with "Warning" may be stored anyway. Any other
                        // error is shown, naming the register at the edited row by getAddress(), and
                        // the dialog stays open with the text.
                        if (!ce.getMessage().startsWith("Warning")) {
                            Register reg = Data.getRegisterAt(row);
                            String msgErr = "Register [" +
                                    reg.getAddress() + "]" +
                                    "                                           \n" +
                                    ce.getMessage();

                            // Shows the error message
                            Dialogs.showMessage(dialog, msgErr, title);
                            return;
                        }

                        // Shows the compile error to the user

                        msg = msg.substring(8); // Remove the warning word

                        n = Dialogs.showOkCancel(dialog, msg, title);

                        // OK stores the expression the compiler produced despite the warning.
                        // Cancel returns and keeps the dialog open.
                        if (n == JOptionPane.OK_OPTION) {
                            store(new Boolean(true), StatementCompiler.getStatement(), statement);
                        } else {
                            return;
                        }
                    }
                }

                // Reached only after a store, or when there was nothing to change.
                setVisible(false);
            }

            // Marks the cell through the editor, then sets source and text on the register
            // together. False with nulls clears it, and true with the compiled expression sets it.
            // Every store calls setModified(true).
            private void store(Boolean val, Expression source, String text) {
                editor.setValue(val);
                currentRegister.setSource(source);
                currentRegister.setStatementText(text);
                Data.setModified(true);

            }
        });

        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        helpButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                MainFrame.getHelpDialog().showPage("braritra_language.html");
            }
        });

        labelPanel.add(statusLabel);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(helpButton);

        contentPane.add(textPanel);
        contentPane.add(labelPanel);
        contentPane.add(buttonPanel);
        pack();
    }

    /**
     *  show the register's slave id and status
     */
    public void showRegister(short slaveId, Register reg, String status) {
        // The new slave id takes effect on the next OK. If the text is unchanged, OK skips compiling,
        // so a changed slave id alone does not recompile a stored statement.
        this.slaveId  = slaveId ;
        labelRegister =  reg ;
        statusLabel.setText(status);
    }
    
    /**
     * get the slave id
     */
    public short getSlaveId(){
    	return slaveId ;
    }
    
    /**
     * get the label Register
     */
    public Register getLabelRegister(){
    	return labelRegister ;
    }

    /**
     * set the slave id
     */
    public void setSlaveId(short slaveId){
            this.slaveId = slaveId ;
    }
    
    /**
     * set the label Register
     */
    
    public void setLabelRegister(Register reg){
            labelRegister = reg ;
    }
    
    
    /**
     * Load the expression of a register for editing on a cell click of the table.
     */
    public void load(int row, int column) {
        this.row = row;
        this.column = column;

        // Reset so that text from a previously edited row is not carried over.
        text = ""; // Blank unless the register already has a statement.

        currentRegister = Data.getCurrentRegister(row);

        if (currentRegister.hasSource())
        {
            text = currentRegister.getStatementText();
        }

        textArea.setText(text);
    }

    /**
     * Set the OK button to enable/disable.
     */
    public void updateEnabled() {
        boolean e = true;

        // Editing is locked while running or cycling. Cancel and Help stay enabled.
        if (MainFrame.isRunning() || MainFrame.isCycling()) {
            e = false;
        }

        textArea.setEnabled(e);
        okButton.setEnabled(e);
    }

    /**
     * Closes or hides the dialog
     */
    public void close() {
        setVisible(false);
    }

}
