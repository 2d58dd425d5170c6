/*
 * Shows environment properties in a table and wires up its cell editors. The constructor puts
 * combo-box editors on columns 2 and 3, then installs a button editor for Boolean cells and
 * registers a new StatementDialog with MainFrame that shares that editor. Clicking the button in
 * column 4 loads the selected row's property into that dialog, labels it and shows it.
 * initRenderers adds tooltips per column.
 */
package app.ui;

import data.EnvData;
import data.Register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
This is the table of environment properties which displays their names and values.
*/
class EnvironmentTable extends JTable
{
    JComboBox typeCombo, radixCombo;
    JFrame parent;
    /**
     * Static, so there is one editor for all instances, and each new table replaces it.
     */
    static ButtonCellEditor buttonEditor = null;
    

    /**
       Creates a table given a model and the outer frame.
    */
    EnvironmentTable(AbstractTableModel model, JFrame parent)
    {
	super(model);
	
	// Cleared before initEditor assigns the replacement, so the old table's editor is not kept.
	buttonEditor = null;
	this.parent = parent;

	//initialize this
	initTypeColumn();
	initRadixColumn();
	initEditor();
    }

    void initTypeColumn()
    {
	typeCombo = new JComboBox();
	typeCombo.addItem("int16");
	typeCombo.addItem("int32");
	typeCombo.addItem("float32");
	typeCombo.addItem("float64");
	// Column 2 holds the value type; DefaultCellEditor writes the chosen string back to the model.
	TableColumn col = getColumnModel().getColumn(2);
	col.setCellEditor(new DefaultCellEditor(typeCombo));

    }

    void initRadixColumn()
    {
	radixCombo = new JComboBox();
	radixCombo.addItem("2");
	radixCombo.addItem("8");
	radixCombo.addItem("10");
	radixCombo.addItem("16");
	// Column 3 holds the radix as a string, one of "2", "8", "10" or "16".
	TableColumn col = getColumnModel().getColumn(3);
	col.setCellEditor(new DefaultCellEditor(radixCombo));
    }

    void initEditor()
    {

	JButton button = new JButton();

	buttonEditor = new ButtonCellEditor(button);
	// Cells whose column class is Boolean are edited through the button, so a click fires the
	// listener below.
	setDefaultEditor(Boolean.class, buttonEditor);

	
	// Created after buttonEditor exists, so the dialog's OK stores its true/false result through
	// this same editor.
	MainFrame.setStatementDialog(new StatementDialog (parent, buttonEditor));

	button.addActionListener(
            new ActionListener ()
	{
            public void actionPerformed (ActionEvent e)
            {
		// Get the selected row and column
		int row = getSelectedRow ();
		int col = getSelectedColumn ();

		if (col != 4) // Statement dialog for the Statement column
                    return;

		// load must run before showProperty, because it sets the dialog's current property from
		// the row.
		MainFrame.getStatementDialog(). load(row, col);

		// Init the label property
		Register property = EnvData.getPropertyAt(row);

		MainFrame.getStatementDialog().showProperty(property, "Environment : Property [" + property.getName() + "]");

		// Display an dialog window		

		MainFrame.getStatementDialog().setLocationRelativeTo (parent);
		MainFrame.getStatementDialog().setVisible (true);
		
            }
	});

    }



	 
    void initRenderers()
    {
	{
            //Register name
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            TableColumn col = getColumnModel().getColumn(0);
            renderer = new DefaultTableCellRenderer();
            renderer.setToolTipText("Name for register");
            col.setCellRenderer(renderer);
	}

	{
            //Register value
            TableColumn col = getColumnModel().getColumn(1);
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setToolTipText("Register value");
            col.setCellRenderer(renderer);
	}	

	{
            //Register type
            TableColumn col = getColumnModel().getColumn(2);
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setToolTipText("Click for types of register");
            col.setCellRenderer(renderer);
	}
	
	{
            //Register radix
            TableColumn col = getColumnModel().getColumn(3);
            DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
            renderer.setToolTipText("Click for radix for register");
            col.setCellRenderer(renderer);
	}		

	{

	//Register change

		TableColumn col = getColumnModel().getColumn(4);
		// Column 4 is drawn as a Boolean checkbox, matching the Boolean-class editor.
		col.setCellRenderer(
			getDefaultRenderer(Boolean.class));

	}	
    }

	ButtonCellEditor getButtonEditor()
	{
		// Returns the static editor, so it belongs to the most recently constructed table.
		return buttonEditor;
	}

}
