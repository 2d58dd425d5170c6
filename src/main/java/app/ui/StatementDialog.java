package app.ui;

import compiler.StatementCompiler;
import app.ui2.CompileException;
import app.ui2.Dialogs;
import data.Data;
import data.EnvData;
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
 *  This is the dialog box for editing property expressions. 
 */
public class StatementDialog extends JDialog {
	
	/**
	 * Set by load from the clicked row. The OK handler reads and writes it, so load must run
	 * before the dialog is shown.
	 */
	Register currentProperty;
	String text = ""; // statement text
	int row, column; // row and column of the edited cell  
	StatementDialog dialog;
	JTextArea textArea; // for Text area  
	ButtonCellEditor editor; // for Table cell editor  
	JButton okButton; // OK button  
	JLabel propertyLabel; // label showing the property  
	Register labelProperty ;// Label Property;

	/**
	 * Constructor
	 */
	StatementDialog(JFrame parent, ButtonCellEditor editor) {
		// Calls the superclass constructor equivalent to JDialog f = new JDialog (parent);

		super(parent);
		    
			this.editor = editor;
			
			dialog = this;
			
			// The blank text gives the label a width when pack() sizes the dialog, before
			// showProperty sets the real name.
			propertyLabel = new JLabel("                        ");
			
			// Sets the title of this dialog. 
			setTitle(MainFrame.getAppName() + ": Add/Change Statement");
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
			labelProperty = null ; // Label Property
						
			JPanel textPanel = new JPanel(); // A components flows left-to-right in this panel  
			JPanel labelPanel = new JPanel(); // for the property label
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
						// Empty input clears the statement only if one exists. With no source,
						// nothing is stored and the dialog just closes.
						if (currentProperty.hasSource()) {
							store(new Boolean(false), null, null);
						}
					} else {
						try {
							// Text identical to the stored statement skips compiling and storing,
							// and the dialog only closes.
							if (currentProperty.hasSource() && currentProperty.getStatementText().equals(statement)) {
								// don't need to compile or store again
							} else {
								// Compiles the expression entered in the textArea
								StatementCompiler.compile(statement, true, (short) 0);
								// After compilation, the expression of the currentProperty is set.
								// Now store that expression in the table  
								store(new Boolean(true), StatementCompiler.getStatement(), statement);
							}

						}
						// If unable to compile, then gives the compile error
						catch (CompileException ce) {

							String title = MainFrame.getAppName() + ": Statement Compilation Error";
							// msg is used only for warnings. Its first eight characters, the seven
							// of "Warning" and the one after, are cut before it is shown, so
							// "Warning: x" becomes " x".
							String msg = ce.getMessage() +
									"\nDo you still want to store the property?";
							int n = 0;

							// Only messages starting with "Warning" may be stored anyway. Any
							// other error is shown and the dialog stays open with the text, so it
							// can be corrected.
							if (!ce.getMessage().startsWith("Warning")) {

								Register reg = EnvData.findPropertyAt(row);
								String msgErr = "Property [" +
										reg.getName() + "]" +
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

				// Marks the cell through the editor, then sets source and text on the property
				// together. False with nulls clears it, and true with the compiled expression sets
				// it. Every store calls setModified(true).
				private void store(Boolean val, Expression source, String text) {
					editor.setValue(val);
					currentProperty.setSource(source);
					currentProperty.setStatementText(text);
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
					MainFrame.getHelpDialog().
							showPage("braritra_language.html");
				}
			});

			labelPanel.add(propertyLabel);
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			buttonPanel.add(helpButton);

			contentPane.add(textPanel);
			contentPane.add(labelPanel);
			contentPane.add(buttonPanel);
			pack();
		}

		/**
		 *  Sets the label property and shows the label text
		 */
		public void showProperty(Register reg, String name){
			labelProperty = reg ;
			propertyLabel.setText(name);
		}
        /**
         * get the Label Property
         */
		public Register getLabelProperty(){
			return labelProperty ;
		}
		
		/**
		 * set the Label Property 
		 */
		public void setLabelProperty(Register reg){
			labelProperty = reg ;
		}
		
		// Load the expression of a property for editing on a cell click of the table.

		public void load(int row, int column) {
			this.row = row;
			this.column = column;

			// Reset so that text from a previously edited row is not carried over.
			text = ""; // Blank unless the property already has a statement.

			currentProperty = EnvData.getPropertyAt(row);

			if (currentProperty.hasSource())
			{
				text = currentProperty.getStatementText();
			}

			textArea.setText(text);
		}

		//Set the OK button to enable/disable.

		public void updateEnabled() {
			boolean e = true;

			// Editing is locked while running or cycling. Cancel and Help stay enabled.
			if (MainFrame.isRunning() || MainFrame.isCycling()) {
				e = false;
			}

			textArea.setEnabled(e);
			okButton.setEnabled(e);
		}

		//Closes or hides the dialog	

		public void close() {
			setVisible(false);
		}

}
