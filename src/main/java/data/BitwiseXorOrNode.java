/*
 * Exclusive-or and inclusive-or step of an expression chain. evaluate combines the incoming value
 * with the left operand's value, then passes the result to the node in right. Without an operator
 * the node just yields its left operand's value. Because ^ and | are handled by this one node
 * type, a mix of them applies strictly left to right.
 */
package data;

public class BitwiseXorOrNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -904662027798048512L;
	//~ Instance fields ----------------------------------------------------------------------------

	BitwiseOperator operator = null;

	//~ Constructors -------------------------------------------------------------------------------

	/** Creates a new instance of BitwiseXorOrNode */
	public BitwiseXorOrNode( BitwiseAndNode add )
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

		lhs = applyXorOr( lhs, getLeft().evaluate( lhs ) );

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

	private Number applyXorOr( Number lhs, Number rhs )
	{
		long longResult = 0, rightLongValue = 0, leftLongValue = 0;

		if ( operator == null )
		{
			return rhs; //nothing to combine
		}

		// Operands are truncated to long; with 6 and 3, ^ gives 5 and | gives 7, in each case as a
		// Long.
		leftLongValue = lhs.longValue();
		rightLongValue = rhs.longValue();

		if ( operator.getOperator()
					 .equals( "^" ) )
		{
			longResult = leftLongValue ^ rightLongValue;
		}
		else if ( operator.getOperator()
						  .equals( "|" ) )
		{
			longResult = leftLongValue | rightLongValue;
		}
		else
		{
			throw new IllegalArgumentException();
		}

		return new Long( longResult );
	}
}
