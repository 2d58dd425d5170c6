/*
 * Bitwise-AND step of an expression chain, built the same way as the other chain nodes. evaluate
 * combines the incoming value with the left operand's value, then passes the result to the node in
 * right. A node without an operator just yields its left operand's value.
 */
package data;

public class BitwiseAndNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 1685935838421636438L;
	//~ Instance fields ----------------------------------------------------------------------------

	BitwiseOperator operator = null;

	//~ Constructors -------------------------------------------------------------------------------

	/** Creates a new instance of BitwiseAndNode */
	public BitwiseAndNode( ExpressionNode add )
	{
		super( add, null );
	}

	//~ Methods ------------------------------------------------------------------------------------

	public void setOperator( BitwiseOperator op )
	{
		operator = op;
	}

	public Expression getOperands()
	{
		return operator;
	}

	public Number evaluate( Number lhs )
	{
		Number arg = null;

		lhs = applyAnd( lhs, getLeft().evaluate( lhs ) );

		if ( right != null )
		{
			arg = right.evaluate( lhs );
		}
		else
		{
			arg = lhs;
		}

		return arg;
	}

	private Number applyAnd( Number lhs, Number rhs )
	{
		long longResult = 0, rightLongValue = 0, leftLongValue = 0;

		if ( operator == null )
		{
			return rhs; //nothing to combine
		}

		// Both sides are truncated to long first, so 6.9 & 3 computes 6 & 3 and yields the Long 2.
		leftLongValue = lhs.longValue();
		rightLongValue = rhs.longValue();

		if ( operator.getOperator()
					 .equals( "&" ) )
		{
			longResult = leftLongValue & rightLongValue;
		}
		else
		{
			throw new IllegalArgumentException();
		}

		return new Long( longResult );
	}
}
