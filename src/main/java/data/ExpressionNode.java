package data;

/**
 * Base node of the expression tree. Holds a left and a right operand; subclasses
 * override the evaluation methods.
 */
public class ExpressionNode implements Expression
{
	static final long serialVersionUID = 1446627707364898797L;
	//~ Instance fields ----------------------------------------------------------------------------

	Expression left, right;

	//~ Constructors -------------------------------------------------------------------------------

	public ExpressionNode()
	{
		super();
		left = right = null;
	}

	public ExpressionNode( Expression lhs, Expression rhs )
	{
		left = lhs;
		right = rhs;
	}

	//	 ~ Methods ------------------------------------------------------------------------------------

	/**
	 * Designed to be overridden by a subclass; the base implementation returns 0.
	 *
	 * @param arg an operand
	 * @return 0
	 */
	public double evaluateDouble( double arg )
	{
		return 0;
	}

	public Number evaluate( Number arg )
	{
		// A null result counts as no value: Register.evaluateAndStore then leaves the register
		// unchanged.
		return null;
	}

	public Expression getRight()
	{
		return right;
	}

	public void setRight( Expression node )
	{
		right = node;
	}

	public Expression getLeft()
	{
		return left;
	}

	public String getOperator()
	{
		return "";
	}

	public Expression getOperands()
	{
		return null;
	}

	public boolean isValid()
	{
		return true;
	}

	public boolean isTrue()
	{
		// A node with no test of its own counts as true in a condition.
		return true;
	}

	public double getDoubleValue()
	{
		return 0.0;
	}

	// "longtype" for integral numbers, "doubletype" for floating-point numbers
	String getTypeName( Number number )
	{
		String typeName = "";

		// Null and any other Number type, such as Byte or BigDecimal, throw
		// IllegalArgumentException.
		if ( ( number instanceof Short ) || ( number instanceof Integer ) || ( number instanceof Long ) )
		{
			typeName = "longtype";
		}
		else if ( ( number instanceof Float ) || ( number instanceof Double ) )
		{
			typeName = "doubletype";
		}
		else
		{
			throw new IllegalArgumentException();
		}

		return typeName;
	}
}
