/*
 * Adapts the register list held in Data to a Swing table with eight columns: address, name, value,
 * type, radix, write flag, statement flag and update time. Rows are read from Data's current
 * register set on every call, so the row count and contents follow Data, and slaveId is only
 * stored and returned. formatValue builds the Value text from the data type and radix. Edits to
 * name, value, type, radix and the write flag change the Register in place and mark Data as
 * modified. The synchronized fire methods tell attached tables about changes to single registers,
 * row ranges or the whole set.
 */
package app.ui;

import data.Data;
import data.Register;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;
import app.ui2.ValidationException;
import app.ui2.ValueParser;
import modbus.lib.core.error.ConfigException;

/**
 * This class represents a list of all registers in the current
 * slave.
*/
public class RegisterTableModel extends AbstractTableModel {
    //------------------------------------------------------------------------
    // Members:
    JFrame frame;
    private short slaveId;

    /**
     * Parallel to columnClasses and to the switch in getValueAt: index n names the column whose
     * type is columnClasses[n].
     */
    protected String[] columnNames = {"Address", "Name", "Value", "Type",
                                      "Radix", "Write", "Statement", "Updated"};
    protected Class[] columnClasses = {Integer.class, String.class, String.class, 
                                       String.class, String.class, Boolean.class, 
                                       Boolean.class, String.class};

    //------------------------------------------------------------------------
    // Constructors:
    public RegisterTableModel(JFrame frame, short slaveId) {
        this.frame = frame;
        this.slaveId = slaveId;
    }

    //------------------------------------------------------------------------
    // Methods:
    public short getSlaveId() {
        return slaveId;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return Data.getCurrentRegisterCount();
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    /**
     * Column backing: Radix comes from getRadix, Write from isWritable, Statement from hasSource.
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row index is used directly as the index into Data's current register set.
        Register register = Data.getCurrentRegister(rowIndex);
        switch (columnIndex) {
            case 0:
                return Integer.valueOf(register.getAddress());
            case 1:
                return register.getName();
            case 2:
                // Value cell:
                return formatValue(register);
            case 3:
                return register.getDataTypeName();
            case 4:
                return register.getRadix();
            case 5:
                return Boolean.valueOf(register.isWritable());
            case 6:
                return Boolean.valueOf(register.hasSource());
            case 7:
                return register.getTimestamp();
            default:
                throw new IllegalArgumentException();
        }
    }

    String formatValue(Register register) {
        String radix = register.getRadix();
        String value;
        String type = register.getDataTypeName();
        // 16-bit values:
        if (type.equals("int16")) {
            // Masks the value to its low 16 bits, so radixes 2, 8 and 16 show the two's-complement
            // pattern, e.g. -1 becomes 0xffff and is shown as "ffff" in radix 16.
            int int16Value = (int)register.getValue() & 0xffff;
            if (radix.equals("2")) {
                // Padded to a full 16 digits, e.g. 5 gives "101", shown as "0000000000000101".
                value = padTo16(Integer.toBinaryString(int16Value));
            } else if (radix.equals("8")) {
                value = Integer.toOctalString(int16Value);
            } else if (radix.equals("16")) {
                value = Integer.toHexString(int16Value);
            } else if (radix.equals("10")) {
                // The cast to short keeps the sign, e.g. a stored 65535 is shown as -1.
                value = Short.toString((short)register.getValue());
            } else {
                throw new IllegalArgumentException();
            }
            return value;
        }
        // 32-bit values:
        if (type.equals("int32")) {
            // Kept as a long, so for a negative value the Long methods return 64-bit strings,
            // which formatInt32 then cuts to 32 bits.
            long longValue = (long)register.getValue();
            if (radix.equals("2")) {
                value = Long.toBinaryString(longValue);
            } else if (radix.equals("8")) {
                value = Long.toOctalString(longValue);
            } else if (radix.equals("16")) {
                value = Long.toHexString(longValue);
            } else if (radix.equals("10")) {
                // The cast to int keeps the sign of a 32-bit value, e.g. 4294967295 is shown as
                // -1.
                value = Integer.toString((int)longValue);
            } else {
                throw new IllegalArgumentException();
            }
            return formatInt32(value, radix, longValue);
        }
        // 32-bit float, 64-bit double:
        if (type.equals("float32") || type.equals("float64")) {
            // Float types ignore the radix and are shown with Double.toString, e.g. 1.5 is shown
            // as "1.5".
            return Double.toString(register.getValue());
        }
        // Any other type name throws, as does an unknown radix in the branches above.
        throw new IllegalArgumentException();
    }

    /**
     * Left-pads with zeros to 16 characters; input of 16 or more characters is returned unchanged.
     */
    private String padTo16(String value) {
        String newValue;
        int length = value.length();
        if (length < 16) {
            int diff = 16 - length;
            String padding = "";
            for (int i = 0; i < diff; i++) {
                padding = padding + '0';
            }
            newValue = padding + value;
        } else {
            newValue = value;
        }
        return newValue;
    }

    private String formatInt32(String value, String radix, long longValue) {
        // Find size of int32 in the current radix:
        if (radix.equals("2")) {
            int length = value.length();
            // -1 gives 64 ones from Long.toBinaryString, which are trimmed to the low 32; 5 gives
            // "101", which is padded to 32 digits.
            if (length > 32) {
                // Trim left bits:
                value = value.substring(length - 32);
            } else if (length < 32) {
                // pad left with 0s:
                int diff = 32 - length;
                String padding = "";
                for (int i = 0; i < diff; i++) {
                    padding = padding + '0';
                }
                value = padding + value;
            }
        } else if (radix.equals("10")) {
            if (value.length() > 32) {
                value = value.substring(value.length() - 32);
            }
        } else if (radix.equals("8")) {
            // Octal digits do not fall on the 32-bit boundary of a 64-bit string, so the text is
            // rebuilt from the int value instead, e.g. -1 becomes "37777777777".
            value = Integer.toOctalString((int)longValue);
        } else if (radix.equals("16")) {
            // Keeps the low 8 hex digits, e.g. "ffffffffffffffff" becomes "ffffffff".
            if (value.length() > 8) {
                value = value.substring(value.length() - 8);
            }
        } else {
            throw new IllegalArgumentException();
        }
        return value;
    }

    // Make some columns read only:
    public boolean isCellEditable(int row, int col) {
        // Make address, timestamp not editable:
        if (col == 0 || col == 7) {
            return false;
        }

        return true;
    }

    public void setValueAt(Object value, int row, int col) {
        Register register = Data.getCurrentRegister(row);
        switch (col) {
            case 1:
                // Avoid setting changed flag if name field is reselected but not changed:
                if (!register.getName().equals(value.toString())) {
                    register.setName(value.toString());
                    Data.setModified(true);
                }
                break;
            case 2:
                applyValue(register, value, row);
                break;
            case 3:
                applyType(row, register, value);
                break;
            case 4:
                // Avoid setting value to the current radix:
                if (register.getRadix().equals(value.toString())) {
                    break;
                }
                register.setRadix(value.toString());
                // The Value text depends on the radix, so column 2 is redrawn as well.
                this.fireTableCellUpdated(row, 2);
                Data.setModified(true);
                break;
            case 5:
                // Flips the stored flag; the value passed in is not read.
                register.setWritable(!register.isWritable());
                Data.setModified(true);
                break;
            case 6:
                if (!register.hasSource()) {
                    if (!((Boolean)(value)).booleanValue()) {
                        break;
                    }
                }
                break;
            default: throw new IllegalArgumentException();
        }
        // Redraws the edited cell after every handled column, even when nothing changed.
        this.fireTableCellUpdated(row, col);
    }

    private void applyType(int row, Register register, Object value) {
        // Acts only when the chosen type differs from the current one.
        if (!(register.getDataTypeName().equals(value.toString()))) {
            try {
                // Validates the register against the new type name before anything is changed; an
                // EmptySelectionException from it makes the method return without a message.
                ValueParser.validateRange(this.frame, register, value.toString());
                // converting from 64-bit float to 32-bit float, need to
                // reduce the precision:
                if (value.toString().equals("float32") && register.getDataTypeName().equals("float64")) {
                    register.setValue((float)(register.getValue()));
                }
                // Keeps the old type name so that a size rejection below can restore it.
                String save = register.getDataTypeName();
                register.setDataTypeName(value.toString());
                try {
                    int regAddress = register.getAddress();
                    int size = register.sizeOf(register.getDataTypeName());
                    // Tells the selected slave's model the register's new size at its address; a
                    // ConfigException shows its message and puts the old type name back.
                    MainFrame.getSelectedSlaveModel().setRegisterSize(regAddress, size);
                } catch(ConfigException ex) {
                    Dialogs.showMessage(this.frame,
                                        ex.getMessage(),
                                        Dialogs.getErrorTitle());
                    // Restore the original type:
                    register.setDataTypeName(save);
                    return;
                }
                // The type decides how the value is formatted, so the Value cell is redrawn.
                this.fireTableCellUpdated(row, 2);
                Data.setModified(true);
            } catch (EmptySelectionException ex) {
                return;
            }
        }
    }

    private void applyValue(Register register, Object value, int row) {
        String title = Dialogs.getErrorTitle();
        try {
            // value field cannot be empty:
            if (value.toString().equals("")) {
                throw new ValidationException("Value: value missing");
            }
            // Parses the text against the register; a parse failure arrives as one of the two
            // exceptions caught below.
            double newValue = ValueParser.parseValue(this.frame, register, value.toString());
            if (register.getValue() != newValue) {
                register.setValue(newValue);
            }
            // Refreshes the Updated column; setValueAt then redraws the Value cell itself.
            this.fireTableCellUpdated(row, 7);
            Data.setModified(true);
        } catch (EmptySelectionException ex) {
            // The exception message is appended straight after the address number.
            String errorMessage = "Register: " + register.getAddress() + ex.getMessage();
            Dialogs.showMessage(this.frame, errorMessage, Dialogs.getErrorTitle());
        } catch (ValidationException ex) {
            Dialogs.showMessage(this.frame, ex.getMessage(), title);
        }
    }

    /**
     * Notifies that a cell of the register at the given address has changed.
     *
     * @param address  The address of the register
     * @param column   The column of the cell to update
     * @param slaveId  The slave Id of the register
    */
    public synchronized void updateRegister(int address, int column, short slaveId) throws ValidationException {
        // Find the row of the register:
        int index = Data.indexOfRegister(address, slaveId);
        // The row is looked up in Data from the address and slave id, so callers don't need table
        // positions.
        this.fireTableCellUpdated(index, column);
    }

    public synchronized void fireDataChanged() {
        this.fireTableDataChanged();
    }

    /**
     * Insertions are reported as one range. Deletions are reported one row at a time from index1
     * down to index0, e.g. (2, 4) fires 4, 3 and 2, so each index is still valid when its event
     * arrives.
     */
    public synchronized void fireRowsChanged(boolean add, int index0, int index1) {
        if (add) {
            this.fireTableRowsInserted(index0, index1);
        } else {
            for (int i = index1;i >= index0; i--) {
                this.fireTableRowsDeleted(i, i);
            }
        }
    }
}
