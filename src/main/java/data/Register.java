/*
 * Holds one simulated register: its address, name, type, radix, statement text and write flag,
 * plus a current value, a previous value and the time of the last update. The value is kept as a
 * double whatever the type. evaluateAndStore computes it from the source expression and narrows it
 * to the register's type, setValue stores it directly, and commitValue copies it into
 * previousValue. The methods that read or write value are synchronized on the instance.
 */
package data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Register implements Serializable
{
	static final long serialVersionUID = -5309866287685872374L;

	// Saved files name these fields: dataType holds the address, comment the radix, formatName
	// the statement text and changed the Write flag.

	private int dataType = 0;
	private String name = null;
	private String dataTypeName = null;
	private boolean changed;
	private double value;
	private double previousValue;
	private Expression source;
	private String formatName;
	private String timestamp;
	private String comment = null;

	public Register()
	{
		changed = false;
		value = 0;
		previousValue = 0;
		source = null;
		formatName = null;
		timestamp = "";
	}

	public void setRadix( String comment )
	{
		this.comment = comment;
	}

	public String getRadix()
	{
		return this.comment;
	}

	public String getDataTypeName()
	{
		return dataTypeName;
	}

	/**
	 * @param dataTypeName
	 *            The data type name to set; display names are stored in short form.
	 */
	public void setDataTypeName( String dataTypeName )
	{
		// Display names map to short type names; any other string, such as a name already in short
		// form, is stored unchanged.
		if ( dataTypeName.equals( "Integer 16-bit" ) )
		{
			this.dataTypeName = "int16";
		}
		else if ( dataTypeName.equals( "Integer 32-bit" ) )
		{
			this.dataTypeName = "int32";
		}
		else if ( dataTypeName.equals( "Floating-point 32-bit" ) )
		{
			this.dataTypeName = "float32";
		}
		else if ( dataTypeName.equals( "Floating-point 64-bit" ) )
		{
			this.dataTypeName = "float64";
		}
		else
		{
			this.dataTypeName = dataTypeName;
		}
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public void updateTimestamp()
	{
		// Records the time of day only, to the millisecond; creating a new formatter on each call
		// means no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat( "HH:mm:ss.SSS" );
		Date currentTime = new Date();
		timestamp = formatter.format( currentTime );
	}

	public int getAddress()
	{
		return dataType;
	}

	public void setAddress( int address )
	{
		dataType = address;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String newName )
	{
		name = newName;
	}

	public synchronized double getValue()
	{
		return value;
	}

	public synchronized void setValue( double newValue )
	{
		value = newValue;
		updateTimestamp();
	}

	public double getPreviousValue()
	{
		return previousValue;
	}

	public synchronized void commitValue()
	{
		previousValue = value;
	}

	public Expression getSource()
	{
		return source;
	}

	public void setSource( Expression expr )
	{
		source = expr;
	}

	public boolean hasSource()
	{
		if ( source != null )
		{
			return true;
		}

		else
		{
			return false;
		}
	}

	public String getStatementText()
	{
		return formatName;
	}

	public void setStatementText( String text )
	{
		formatName = text;
	}

	public boolean isWritable()
	{
		return changed;
	}

	public void setWritable( boolean flag )
	{
		changed = flag;
	}

	/**
	 * Returns the byte width of a short type name, for example 4 for int32 or float32; any name
	 * other than the four listed throws.
	 */
	public int sizeOf( String type )
	{
		if ( type.equals( "int16" ) )
		{
			return 2;
		}
		else if ( type.equals( "int32" ) )
		{
			return 4;
		}
		else if ( type.equals( "float32" ) )
		{
			return 4;
		}
		else if ( type.equals( "float64" ) )
		{
			return 8;
		}
		else
		{
			throw new IllegalArgumentException( "Unknown type: " + type );
		}
	}

	public synchronized void evaluateAndStore()
	{
		Number n;

		// The source must be set, because it is evaluated here without a null check. It is
		// evaluated with no incoming value. A null result, which a ConditionalNode gives for a
		// false condition with no false branch, leaves both the value and the timestamp unchanged.
		n = source.evaluate( null );

		if ( n == null )
		{
			return;
		}

		double dblval = n.doubleValue();

		// Integer registers cannot hold Infinity or NaN, so those results stop with a message;
		// float32 and float64 registers store them as they are.
		if ( ( Double.isInfinite( dblval ) || Double.isNaN( dblval ) ) && ( dataTypeName.equals( "int16" ) || dataTypeName.equals( "int32" ) ) )
		{
			String msg = "";

			if ( Double.isInfinite( dblval ) )
			{
				msg = "Floating-point result 'Infinity' is\nincompatible with register of integer type";
			}

			else
			{
				msg = "Floating-point result 'NaN' is\nincompatible with register of integer type";
			}

			throw new RuntimeException( msg );
		}

		else if ( dataTypeName.equals( "int16" ) )
		{
			// The result is narrowed to 16 bits and stored back as a double: a Long 70000 becomes
			// 4464, and a Double 3.7 becomes 3.
			value = n.shortValue();
		}

		else if ( dataTypeName.equals( "int32" ) )
		{
			value = n.intValue();
		}

		else if ( dataTypeName.equals( "float32" ) )
		{
			// The result is rounded to float precision, so 0.1 is stored as 0.10000000149011612.
			value = n.floatValue();
		}

		else if ( dataTypeName.equals( "float64" ) )
		{
			value = dblval;
		}

		else
		{
			throw new IllegalArgumentException();
		}

		updateTimestamp();
	}
}
