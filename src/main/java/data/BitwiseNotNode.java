/*
 * Unary bitwise complement: evaluate takes the left operand's value and returns its complement as
 * a Long when the invert flag is set, otherwise the value unchanged.
 */
package data;

public class BitwiseNotNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -7836354030872581493L;
	//~ Instance fields ----------------------------------------------------------------------------

	boolean invert;

	//~ Constructors -------------------------------------------------------------------------------

	public BitwiseNotNode( ExpressionNode arg, boolean flag )
	{
		super( arg, null );
		invert = flag;
	}

	//~ Methods ------------------------------------------------------------------------------------

	public Number evaluate( Number rhs )
	{
		Number arg = null;

		if ( getLeft() == null )
		{
			throw new RuntimeException( "No register at this address:" );
		}

		arg = getLeft().evaluate( rhs );

		if ( invert )
		{
			// Any fraction is truncated first, so 5.8 becomes 5, whose complement is -6.
			rhs = new Long( ~ ( arg.longValue() ) );
		}
		else
		{
			rhs = arg;
		}

		return rhs;
	}
}
