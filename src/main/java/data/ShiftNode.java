/*
 * Shift step of an expression chain. evaluate shifts the incoming value by the left operand's
 * value using << or >>, then passes the result to the node in right. A node without an operator
 * just yields its left operand's value.
 */
package data;

public class ShiftNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -5235739239381368101L;
	//~ Instance fields ----------------------------------------------------------------------------

	BitwiseOperator operator = null;

	//~ Constructors -------------------------------------------------------------------------------

	/** Creates a new instance of ShiftNode */
	public ShiftNode( SubtractOperation add )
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

		lhs = applyShift( lhs, getLeft().evaluate( lhs ) );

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

	private Number applyShift( Number lhs, Number rhs )
	{
		long longResult = 0, rightLongValue = 0, leftLongValue = 0;

		if ( operator == null )
		{
			return rhs; //nothing to combine
		}

		long result = 0;
		leftLongValue = lhs.longValue();
		rightLongValue = rhs.longValue();

		if ( operator.getOperator()
					 .equals( "<<" ) )
		{
			// A long shift uses only the low six bits of the count, so 1 << 65 gives 2.
			result = leftLongValue << (int) rightLongValue;
		}
		else if ( operator.getOperator()
						  .equals( ">>" ) )
		{
			// This is an arithmetic shift that keeps the sign: -8 >> 1 gives -4.
			result = leftLongValue >> (int) rightLongValue;
		}
		else
		{
			throw new IllegalArgumentException();
		}

		lhs = new Long( result );

		return lhs;
	}
}
