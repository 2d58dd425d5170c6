/*
 * Shows each slave known to MainFrame as a table row with its unit id and three flags: little
 * endian, word registers and word count. An edit to a flag changes that slave's ModbusSettings in
 * place, then applies them through MainFrame. If applying fails with ConfigException, a copy taken
 * before the edit is written back and the error is shown. Editing a row also makes that slave's
 * tab the selected one.
 */
package app.ui;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

import app.ui2.Dialogs;
import data.ModbusSettings;
import modbus.lib.core.error.ConfigException;

public class SlaveTableModel extends AbstractTableModel {
    //------------------------------------------------------------------------
    // Members:
    JFrame frame;

    /**
     * HTML in the names splits each header over two lines; the order matches columnClasses and the
     * switch in getValueAt.
     */
    protected String[] columnNames = {"<html>Slave<br>Id</html>",
                                      "<html>Little<br>Endian</html>",
                                      "<html>Holding/Input :<br>Word Registers</html>",
                                      "<html>Holding/Input :<br>Word Count</html>"};
    protected Class[] columnClasses = {String.class,
                                       Boolean.class,
                                       Boolean.class,
                                       Boolean.class};

    //------------------------------------------------------------------------
    // Constructors:
    SlaveTableModel(JFrame frame) {
        this.frame = frame;
    }

    //------------------------------------------------------------------------
    // Methods:
    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return MainFrame.getSlaveCount();
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public Class getColumnClass(int column) {
        return columnClasses[column];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        ModbusSettings slave = MainFrame.getSlave(rowIndex);
        switch (columnIndex) {
        case 0:
            return Short.valueOf(slave.getUnitId());
        case 1:
            return Boolean.valueOf(slave.isLittleEndian());
        case 2:
            return Boolean.valueOf(slave.isWordRegisters());
        case 3:
            return Boolean.valueOf(slave.isWordCount());
        default:
            throw new IllegalArgumentException();
        }
    }

    public boolean isCellEditable(int row, int col) {
        // Unit id cannot be edited:
        if (col == 0) return false;

        return true;
    }

    public void setValueAt(Object value, int row, int col) {
        ModbusSettings slave = MainFrame.getSlave(row);
        // A snapshot of the settings before the edit, which saveSlave copies back if the new
        // settings are rejected.
        ModbusSettings tempSlave = slave.copyTo(new ModbusSettings());
        // Any edit first selects that slave's tab, so MainFrame's selected slave is the one being
        // changed.
        MainFrame.setSelectedTitle(String.valueOf(slave.getUnitId()));
        MainFrame.selectTab(String.valueOf(slave.getUnitId()));
        switch(col) {
        case 1:
            slave.setLittleEndian(((Boolean) value).booleanValue());
            saveSlave(slave, tempSlave);
            break;
        case 2:
            slave.setWordRegisters(((Boolean) value).booleanValue());
            saveSlave(slave, tempSlave);
            break;
        case 3:
            slave.setWordCount(((Boolean) value).booleanValue());
            saveSlave(slave, tempSlave);
            break;
        default:
            throw new IllegalArgumentException();
        }
        // Redraws the cell after both success and revert, so a rejected change shows the restored
        // value.
        this.fireTableCellUpdated(row, col);
    }

    private void saveSlave(ModbusSettings slave, ModbusSettings tempSlave) {
        try {
            MainFrame.applySlaveSettings(slave);
        } catch (ConfigException ex) {
            // Revert the changes:
            tempSlave.copyTo(slave);
            // The error box is owned by MainFrame's value table, not by the frame stored in this
            // model.
            Dialogs.showMessage(MainFrame.getValueTable(),
                                ex.getMessage(),
                                Dialogs.getErrorTitle());
        }
    }
}
