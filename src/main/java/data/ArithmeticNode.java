/*
 * Multiplicative step of an expression chain: evaluate combines the incoming value with this
 * node's left operand using *, / or %, then passes the result to the node in right, which carries
 * on the chain. A node with no operator just yields its left operand's value, which is how a chain
 * starts. For 12 then / 4 then * 3, the first node returns 12, the second 3 and the third 9.
 */
package data;

public class ArithmeticNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 7521169839835160560L;
	//~ Instance fields ----------------------------------------------------------------------------

	ArithmeticOperator operator = null;

	//~ Constructors -------------------------------------------------------------------------------

	/** Creates a new instance of ArithmeticNode */
	public ArithmeticNode( ExpressionNode left )
	{
		super( left, null );

	}

	//~ Methods ------------------------------------------------------------------------------------

	public void setOperator( ArithmeticOperator op )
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

		if ( getLeft() == null )
		{
			throw new RuntimeException( "No register at this address:" );
		}

		lhs = applyArithmetic( lhs, getLeft().evaluate( lhs ) );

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

	private Number applyArithmetic( Number lhs, Number rhs )
	{
		long longResult = 0, leftLongValue = 0, rightLongValue = 0;
		double doubleResult = 0, leftDoubleValue = 0, rightDoubleValue = 0;

		if ( operator == null )
		{
			return rhs; //nothing to combine
		}

		String lhsType, rhsType = lhsType = "";
		lhsType = getTypeName( lhs );
		rhsType = getTypeName( rhs );

		//upconvert lhs (or rhs) to doubletype if needed
		if ( lhsType.equals( "longtype" ) && rhsType.equals( "longtype" ) )
		{
			// Both sides are integral, so Short, Integer and Long operands all compute in long and
			// come back as a Long. 7 / 2 gives 3, 7 % -2 gives 1, and a zero divisor throws
			// ArithmeticException.
			longResult = 0;
			leftLongValue = lhs.longValue();
			rightLongValue = rhs.longValue();

			if ( operator.getOperator()
						 .equals( "*" ) )
			{
				longResult = leftLongValue * rightLongValue;
			}
			else if ( operator.getOperator()
							  .equals( "/" ) )
			{
				longResult = leftLongValue / rightLongValue;
			}
			else if ( operator.getOperator()
							  .equals( "%" ) )
			{
				longResult = leftLongValue % rightLongValue;
			}
			else
			{
				// Any symbol other than *, / or % is rejected here, and again in the floating
				// branch.
				throw new IllegalArgumentException();
			}

			lhs = new Long( longResult );
		}
		else if ( lhsType.equals( "doubletype" ) || rhsType.equals( "doubletype" ) )
		{
			// At least one side is Float or Double, so both widen to double and the result is a
			// Double. 7 / 2.0 gives 3.5, and a zero divisor gives Infinity or NaN rather than an
			// exception.
			doubleResult = 0;
			leftDoubleValue = lhs.doubleValue();
			rightDoubleValue = rhs.doubleValue();

			if ( operator.getOperator()
						 .equals( "*" ) )
			{
				doubleResult = leftDoubleValue * rightDoubleValue;
			}
			else if ( operator.getOperator()
							  .equals( "/" ) )
			{
				doubleResult = leftDoubleValue / rightDoubleValue;
			}
			else if ( operator.getOperator()
							  .equals( "%" ) )
			{
				doubleResult = leftDoubleValue % rightDoubleValue;
			}
			else
			{
				throw new IllegalArgumentException();
			}

			lhs = new Double( doubleResult );
		}

		return lhs;
	}
}
