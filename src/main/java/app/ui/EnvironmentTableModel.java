/*
 * Exposes the environment properties held in EnvData as a six-column JTable, reading each row from
 * EnvData by index on every call. getValueAt formats the value column according to the property's
 * data type and radix. setValueAt routes each edit by column to a setter that validates through
 * ValueParser, updates the Register, marks Data as modified and fires cell updates. When the radix
 * or type changes, the value cell is refreshed as well, because its text depends on both.
 * fireRowsInsertedOrDeleted lets outside code report rows added to or removed from EnvData.
 */
package app.ui;

import data.Data;
import data.EnvData;
import data.Register;

import app.ui2.Dialogs;
import app.ui2.EmptySelectionException;
import app.ui2.ValidationException;
import app.ui2.ValueParser;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

public class EnvironmentTableModel extends AbstractTableModel
{
    /**
     * Parent for the validation and error dialogs raised while editing.
     */
    JFrame frame;

    protected String[] columnNames = { "Name", "Value", "Type", "Radix", "Statement", "Updated"};

    /**
     * Boolean for the Statement column makes JTable draw it as a checkbox; the other columns are
     * shown as text.
     */
    protected Class[] columnClasses = { String.class, String.class, String.class, String.class,
                                        Boolean.class, String.class};

    public EnvironmentTableModel( JFrame frame)
    {
       this.frame = frame;
    }

    public int getColumnCount()
    {
        return columnNames.length;
    }

    // one row per property
    public int getRowCount()
    {
        // The count is read from EnvData on every call, so row indexes stay valid only while
        // EnvData's order does not change between notifications.
        return EnvData.getPropertyCount();
    }

    public String getColumnName( int column)
    {
        return columnNames[ column];
    }

    public Class getColumnClass(int columnIndex)
    {
        return columnClasses[ columnIndex];
    }

    // get the property corresponding to the rowIndex
    public Object getValueAt( int rowIndex, int columnIndex)
    {
        Register property = EnvData.getPropertyAt( rowIndex);

        switch (columnIndex)
        {
            case 0: // name
                return property.getName();

            case 1: // value
                return formatValue( property);

            case 2: // data type
                return property.getDataTypeName();

            case 3: // radix
                return property.getRadix();

            case 4: // has source
                return Boolean.valueOf( property.hasSource());

            case 5: // timestamp
                return property.getTimestamp();

            default:
                throw new IllegalArgumentException();
        }
    }

    String formatValue( Register property)
    {
        // The radix is compared as a string, so it must be exactly "2", "8", "10" or "16"; any
        // other text, or a type other than int16, int32, float32 or float64, throws
        // IllegalArgumentException.
        String radix = property.getRadix();
        String type = property.getDataTypeName();
        String valueText = null;
        int i;

        if ( type.equals( "int16"))
        {
            i = (int) property.getValue();

            int mask = 0xffff;
            // Keeping only the low 16 bits makes negative values show as 16-bit two's complement
            // in binary, octal and hex: -1 becomes 0xffff, shown as "ffff" in hex. The decimal
            // branch casts the unmasked value again, so the same -1 shows as "-1".
            i = mask & i;

            if ( radix.equals( "2")) valueText = Integer.toBinaryString( i);
            else
            if ( radix.equals( "8")) valueText =  Integer.toOctalString( i);
            else
            if ( radix.equals( "16")) valueText = Integer.toHexString( i);
            else
            if ( radix.equals( "10")) valueText = Integer.toString( (int) property.getValue());
            else
                 throw new IllegalArgumentException();
        }
        else
        if ( type.equals( "int32"))
        {
            // Through long to int, so the low 32 bits are kept and negatives show in two's
            // complement in non-decimal radixes: -1 in hex is "ffffffff".
            i = (int) (long) property.getValue();

            if ( radix.equals( "2")) valueText = Integer.toBinaryString( i);
            else
            if ( radix.equals( "8")) valueText =  Integer.toOctalString( i);
            else
            if ( radix.equals( "16")) valueText = Integer.toHexString( i);
            else
            if ( radix.equals( "10")) valueText = Integer.toString( i);
            else
                 throw new IllegalArgumentException();
        }
        else
        if ( type.equals( "float32") || type.equals( "float64"))   valueText = Double.toString( property.getValue());
        else
            throw new IllegalArgumentException();

        return valueText;
    }


    // deny name and timestamp edits
    public boolean isCellEditable(int rowIndex,int columnIndex)
    {
        // Name (0) and Updated (5) are read-only; Value, Type, Radix and Statement accept edits.
        if (columnIndex == 0 || columnIndex == 5)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    // save all edits to models
    public void setValueAt( Object value, int rowIndex, int columnIndex)
    {
        Register property = EnvData.getPropertyAt( rowIndex);

        switch (columnIndex)
        {
            case 1:
                   setNumericValue( property, value, rowIndex);
                   break;

            case 2:
                   setTypeValue( rowIndex, property, value);
                   break;

            case 3:
                   // Choosing the radix already set returns early, so no refresh fires and the
                   // data is not marked modified.
                   if ( property.getRadix().equals( value.toString())) break;

                   property.setRadix( value.toString());
                   // Column 1 is refreshed as well, because formatValue renders the value text
                   // from the new radix.
                   fireTableCellUpdated( rowIndex, 1);
                   Data.setModified( true); // signal an unsaved change
                   break;

            case 4:
                   if ( property.hasSource()  || (Boolean)value)
                   {}

                   break;

            default:
                    throw new IllegalArgumentException();
        }

         // Fires for the edited cell after every handled column, including cases that changed
         // nothing.
         fireTableCellUpdated( rowIndex, columnIndex);
    }

    private void setTypeValue( int rowIndex, Register property, Object value)
    {
        if ( ! property.getDataTypeName().equals( value.toString()))
        {
            try
            {
                // Checks that the current value fits the new type before anything changes; an
                // EmptySelectionException from here skips all the steps below, so the type stays
                // unchanged and nothing is marked modified.
                ValueParser.validateRange( frame, property, value.toString());

                // narrow the stored value when switching from float64 to float32
                if ( value.toString().equals( "float32") && (property.getDataTypeName().equals( "float64")))
                {
                    // A float64 value stored as float32 loses precision: 0.1 is saved back as
                    // 0.10000000149011612.
                    float f = (float) property.getValue();
                    property.setValue( f);

                }

                property.setDataTypeName( value.toString());
                fireTableCellUpdated( rowIndex, 1); // format value
                Data.setModified( true);
            }
            catch (EmptySelectionException e)
            {}
        }
    }

    private void setNumericValue( Register property, Object value, int rowIndex)
    {
        double newValue;
        String title = Dialogs.getErrorTitle();

        try
        {
           // Empty text is rejected before parsing, and the message is shown by the
           // ValidationException handler below.
           if ( value.toString().equals( "")) throw new ValidationException( "Value: value missing");

           newValue = ValueParser.parseValue( frame, property, value.toString());
           if ( property.getValue() != newValue)
           {
               property.setValue( newValue);
           }

            // The Updated column is refreshed and the data marked modified after any successful
            // parse, even if the parsed value equals the current one.
            fireTableCellUpdated( rowIndex, 5); // updated
            Data.setModified( true);
        }
        catch (EmptySelectionException e)
        {
            // The exception text is appended directly after the property name, so any separator
            // must come from the exception message.
            String message = "Property: " + property.getName() + e.getMessage();
            Dialogs.showMessage( frame, message, Dialogs.getErrorTitle());
        }
        catch ( ValidationException e)
        {
            Dialogs.showMessage( frame, e.getMessage(), title);
        }
    }

    public synchronized void fireRowsInsertedOrDeleted( boolean isInsert, int firstRow, int lastRow)
    {
        if ( isInsert)
        {
            fireTableRowsInserted( firstRow, lastRow);
        }
        else
        {
            // Rows are reported from last to first, one at a time, so each index still points at
            // the right row: for rows 2 to 4 the events are 4, then 3, then 2.
            for ( int i = lastRow; i >= firstRow; i--)
            {
                fireTableRowsDeleted( i, i);
            }
        }
    }
}
