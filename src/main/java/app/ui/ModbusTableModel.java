/*
 * Shows one table row per Modbus slave, with a base address and count for holding registers, input
 * registers, discrete inputs and coils, plus a swap-bytes flag. Edits do not reach the slave right
 * away: the first edit copies that slave's settings into a PropertyData buffer whose index marks
 * the edited row. Until the buffer is committed or reset, all other rows are read-only and the
 * edited row is shown from the buffer. commitChanges validates the buffered numbers, writes them
 * into the slave, and hands it to MainFrame.applySlaveSettings, restoring a backup if that is
 * refused. reset drops the buffer.
 */
package app.ui;

import data.ModbusSettings;

import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;

import modbus.lib.core.error.ConfigException;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

public class ModbusTableModel extends AbstractTableModel
{
    JFrame frame;
    /**
     * Index -1 means no pending edit. Otherwise, for register kind k (0 holding, 1 input, 2
     * discrete, 3 coil), getValue(k) holds the base address, getLabel(k) the address count, and
     * isLocked the swap-bytes flag.
     */
    private PropertyData editState;  // models current changes until save

    /**
     * Only the odd entries 1, 3, 5 and 7 are read, by the validators, to name the register kind in
     * error messages.
     */
    private String typeNames[] =
    {
        "SlaveId",
        "Holding Register", "Holding Register",
        "Input Register", "Input Register",
        "Discrete Input", "Discrete Input",
        "Coil", "Coil",
        "Swap Bytes"
    };

    protected String[] columnNames =
    {
        "<html>Slave<br>Id<br></html>",
        "<html>Holding :<br>Base Addr</html>",  "<html>Holding :<br>No of Addr</html>",
        "<html>Input :<br>Base Addr</html>",    "<html>Input :<br>No of Addr</html>",
        "<html>Discrete :<br>Base Addr</html>", "<html>Discrete :<br>No of Addr</html>",
        "<html>Coil :<br>Base Addr</html>",     "<html>Coil :<br>No of Addr</html>",
        "<html>Coil/Discrt:<br>Swap Bytes</html>"
    };

    protected Class[] columnClasses =
    {
        String.class, String.class, String.class, String.class, String.class,
        String.class, String.class, String.class, String.class,
        Boolean.class
    };

    PropertyData getEditState() {   return editState;  }

    ModbusTableModel(JFrame frame)
    {
        this.frame = frame;
        editState = new PropertyData(); // identifies edit control - -1 null value
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    public int getRowCount()
    {
        return MainFrame.getSlaveCount();
    }

    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    public Class getColumnClass(int columnIndex)
    {
        return columnClasses[columnIndex];
    }

    public Object getValueAt(int row, int column)
    {
        ModbusSettings slave = MainFrame.getSlave(row);
        boolean editing = false; // current edit row?

        // The edited row is drawn from the buffer, so text the user typed, even if not yet valid,
        // stays visible until commit or reset.
        if (editState.getIndex() != -1 && editState.getIndex() == row) editing = true; // current edit row?

        switch (column)
        {
            case 0: // unitId
                return Short.valueOf(slave.getUnitId());

            case 1: // holding reg start
                if (editing) return editState.getValue(0);
                else
                    return Integer.valueOf(slave.getHoldingBase());

            case 2: // holding reg count
                // Column layout: odd column 2k+1 is the base address of kind k (getValue(k)), and
                // even column 2k+2 is its count (getLabel(k)). For example, column 5 is
                // getValue(2), the discrete input base.
                if (editing) return editState.getLabel(0);
                else
                    return Integer.valueOf(slave.getHoldingRegisterCount());

            case 3: // input reg start
                if (editing) return editState.getValue(1);
                else
                    return Integer.valueOf(slave.getInputBase());

            case 4: // input reg count
                if (editing) return editState.getLabel(1);
                else
                    return Integer.valueOf(slave.getInputRegisterCount());

            case 5: // discrete start
                if (editing) return editState.getValue(2);
                else
                    return Integer.valueOf(slave.getDiscreteBase());

            case 6: // discrete count
                if (editing) return editState.getLabel(2);
                else
                    return Integer.valueOf(slave.getDiscreteCount());

            case 7: // coil start
                if (editing) return editState.getValue(3);
                else
                    return Integer.valueOf(slave.getCoilBase());

            case 8: // coil count
                if (editing) return editState.getLabel(3);
                else
                    return Integer.valueOf(slave.getCoilCount());

            case 9: // swap bytes
                if (editing) return Boolean.valueOf(editState.isLocked());
                else
                    return Boolean.valueOf(slave.isSwapBytes());

            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isCellEditable(int row, int column)
    {
        if (column == 0) return false; // addresses uneditable

        // edit control
        if (editState.getIndex() != -1 && row != editState.getIndex()) return false;

        return true;
    }

    // called from jtables edit facility
    public void setValueAt(Object value, int row, int column)
    {
        ModbusSettings modbus = MainFrame.getSlave(row);

        // Editing a row also selects that slave's tab, found by its unit id.
        MainFrame.setSelectedTitle(String.valueOf(modbus.getUnitId()));
        MainFrame.selectTab(String.valueOf(modbus.getUnitId()));

	// only one row editable at a time
        if (editState.getIndex() == -1) editState = modbus.buildProjectTable();  // first edit in this row

        // Marking the row here is what makes isCellEditable lock out all other rows.
        editState.setIndex(row);

        switch (column)
        {
            case 1:
                editState.setValue(0, value);
                break;

            case 2:
                editState.setLabel(0, value);
                break;

            case 3:
                editState.setValue(1, value);
                break;

            case 4:
                editState.setLabel(1, value);
                break;

            case 5:
                editState.setValue(2, value);
                break;

            case 6:
                editState.setLabel(2, value);
                break;

            case 7:
                editState.setValue(3, value);
                break;

            case 8:
                editState.setLabel(3, value);
                break;

            case 9: // swap bytes
                // The swap-bytes value is expected to be a Boolean, which matches the Boolean
                // class given for column 9.
                editState.setFlags(((Boolean) value).booleanValue(), true);
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    void commitChanges()
    {
        int row = editState.getIndex();

        // Without any edit there is nothing to commit, so a message is shown and the slave is left
        // untouched.
        if ( row == -1) // no changes
        {
            Dialogs.showMessage( MainFrame.getAddressMappingTable(), "No changes",Dialogs.getErrorTitle());
            return;
        }

        ModbusSettings modbus = MainFrame.getSlave( row);
        // Snapshot taken before any setter runs, so trySave can put every field back if the new
        // settings are refused.
        ModbusSettings oldModbus = modbus.copyTo( new ModbusSettings()); // backup

        try
        {
            // validate all before changes
            for ( int i = 0; i < 4; i++)
            {
                // All eight numbers are checked before any setter runs; the first bad one shows
                // its message and throws, so the slave is never partly updated.
                validateBaseAddress( modbus, editState.getValue( i), row, i);
                validateAddressCount( modbus, editState.getLabel( i), row, i);
            }

            // Columns 1 to 9 are replayed in table order, so each buffered field reaches its
            // setter; the parse calls cannot fail here because the loop above already parsed the
            // same strings.
            for (int i = 1; i < 10; i++)
            {
                switch (i)
                {
                    case 1: // holding reg start
                        modbus.setHoldingBase( Integer.parseInt( editState.getValue( 0).toString()));
                        break;

                    case 2: // holding reg count
                        modbus.setHoldingRegisterCount( Integer.parseInt( editState.getLabel( 0).toString()));
                        break;

                    case 3: // input reg start
                        modbus.setInputBase( Integer.parseInt( editState.getValue( 1).toString()));
                        break;

                    case 4: // input reg count
                        modbus.setInputCount( Integer.parseInt( editState.getLabel( 1).toString()));
                        break;

                    case 5: // discrete start
                        modbus.setDiscreteBase( Integer.parseInt( editState.getValue( 2).toString()));
                        break;

                    case 6: // discrete count
                        modbus.setDiscreteCount( Integer.parseInt( editState.getLabel( 2).toString()));
                        break;

                    case 7: // coil start
                        modbus.setCoilBase( Integer.parseInt( editState.getValue( 3).toString()));
                        break;

                    case 8: // coil count
                        modbus.setCoilCount( Integer.parseInt( editState.getLabel( 3).toString()));
                        break;

                    case 9: // swap bytes
                        modbus.setSwapBytes( editState.isLocked());
                        break;

                    default:
                        throw new IllegalArgumentException();
                }
            }

            if ( trySave( modbus, oldModbus))
            {
                // The buffer is cleared only after a successful apply; if the apply fails, the
                // pending edits and the row lock stay so the user can correct them.
                editState = new PropertyData(); // null all fields now saved
            }
        }
        catch ( EmptySelectionException e)
        {}
    }

    private boolean trySave( ModbusSettings slave, ModbusSettings oldConfig)
    {
        try
        {
            MainFrame.applySlaveSettings( slave);
            return true;
        }
        catch (ConfigException e)
        {
            // The backup is copied back over the slave, so a refused configuration leaves the
            // settings as they were before the commit.
            oldConfig.copyTo( slave); // revert
            Dialogs.showMessage( MainFrame.getAddressMappingTable(), e.getMessage(), Dialogs.getErrorTitle());
            return false;
        }
    }

    void reset()
    {
        // Pending edits are dropped without being applied, and the model is refreshed so the row
        // shows the slave's stored values again.
        editState = new PropertyData();
        MainFrame.refreshAddressMappingModel();
    }

    // check that base address is a decimal number >= zero
    private void validateBaseAddress( ModbusSettings slave, Object value, int row, int type)
                        throws EmptySelectionException
    {
        String title = Dialogs.getErrorTitle();
        String s = value.toString();

        try
        {
            // parseInt accepts only decimal text that fits an int, so "abc", "1.5" or "3000000000"
            // are rejected, which sets the upper limit of 2147483647 given in the message.
            if ( Integer.parseInt( s) < 0 || (s == "-0"))   throw new NumberFormatException();
        }
        catch ( NumberFormatException e)
        {
            String message = "Base Address\n\nValue must be a number\n in range 0 - 2147483647";
            String typeName;

            // Kind k maps to typeNames[2k+1], for example 3 to entry 7, "Coil".
            switch ( type)
            {
                case 0:   typeName = typeNames[ 1];
                           break;
                case 1:   typeName = typeNames[ 3];
                          break;
                case 2:   typeName = typeNames[ 5];
                          break;
                case 3:   typeName = typeNames[ 7];
                          break;
                default:
                        throw new IllegalArgumentException( "Unknown modbus type");
            }

            Dialogs.showMessage( MainFrame.getAddressMappingTable(), "Slave [" +
                                  slave.getUnitId()   + "] " + typeName + "\n" + message + "\n", title);
            // Thrown after the message is shown, so commitChanges stops before applying anything.
            throw new EmptySelectionException( "");
        }
    }

    // check that # addresses is a decimal number <= 65536 ; >= zero
    private void validateAddressCount( ModbusSettings slave, Object value, int row, int type)
                        throws EmptySelectionException
    {
        String title = Dialogs.getErrorTitle();
        String s = value.toString();
        try
        {
            int n = Integer.parseInt( s);
            // The count must lie between 0 and 65536 inclusive: "65536" passes, while "70000" and
            // "-5" are rejected.
            if ( n < 0 || n > 65536 || (s == "-0"))   throw new NumberFormatException();
        }
        catch ( NumberFormatException e)
        {
            String message = "Number of Addresses\n\nValue must be a number\n in range 0 - 65536";
            String typeName = null;

            switch ( type)
            {
                case 0:   typeName = typeNames[ 1];
                           break;
                case 1:   typeName = typeNames[ 3];
                          break;
                case 2:   typeName = typeNames[ 5];
                          break;
                case 3:   typeName = typeNames[ 7];
                          break;
                default:
                        throw new IllegalArgumentException( "Unknown modbus type");
            }

            Dialogs.showMessage( MainFrame.getAddressMappingTable(), "Slave [" +
                                  slave.getUnitId()   + "] " + typeName + "\n" + message, title);
            // Thrown after the message is shown, so commitChanges stops before applying anything,
            // just as for a bad base address.
            throw new EmptySelectionException( "");
        }
    }
}
