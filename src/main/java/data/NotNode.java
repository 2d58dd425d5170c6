/*
 * Logical negation layer: isTrue returns the left operand's truth value, inverted when the negate
 * flag given at construction is set, so one node type serves plain and negated operands.
 */
package data;

public class NotNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -2118522697323943863L;
	//~ Instance fields ----------------------------------------------------------------------------

	boolean negate;

	//~ Constructors -------------------------------------------------------------------------------

	public NotNode( ExpressionNode arg, boolean flag )
	{
		super( arg, null );
		negate = flag;
	}

	public boolean isTrue()
	{
		boolean bool = getLeft()
					   .isTrue();

		if ( negate )
		{
			return !bool;
		}
		else
		{
			return bool;
		}
	}
}
