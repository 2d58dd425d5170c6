/*
 * Literal leaf: evaluate ignores its argument and returns the stored double converted to the
 * number type named by typeName, which is float64 unless a type is given.
 */
package data;

public class ConstantNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 4909984653759511308L;
	//~ Instance fields ----------------------------------------------------------------------------

	private double value;
	private String typeName = "float64";

	//~ Constructors -------------------------------------------------------------------------------

	public ConstantNode( double arg )
	{
		value = arg;
	}

	public ConstantNode( double arg, String type )
	{
		value = arg;
		typeName = type;
	}

	//~ Methods ------------------------------------------------------------------------------------

	public double getDoubleValue()
	{
		return value;
	}

	public Number evaluate( Number arg )
	{
		return createNumber( typeName, value );
	}

	public Number createNumber( String type, double arg ) //cast as chosen type in each call
	{
		Number temp = null; //filler value

		if ( type.equals( "int16" ) )
		{
			// The fraction is dropped and the result narrowed to 16 bits, so 70000.0 becomes 4464.
			temp = new Short( (short) arg );
		}
		else if ( type.equals( "int32" ) )
		{
			// Going through long first keeps the low 32 bits instead of clamping: 3e9 becomes
			// -1294967296, where a direct int cast would give 2147483647.
			temp = new Integer( (int) (long) arg );
		}
		else if ( type.equals( "int64" ) )
		{
			temp = new Long( (long) arg );
		}
		else if ( type.equals( "float32" ) )
		{
			temp = new Float( (float) arg );
		}
		else if ( type.equals( "float64" ) )
		{
			temp = new Double( arg );
		}
		else
		{
			// Any type name other than the five handled above is rejected.
			throw new IllegalArgumentException();
		}

		return temp;
	}
}
