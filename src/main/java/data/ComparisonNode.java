package data;

/**
 * Compares two values that may be of different data types (int16, int32, float32 or float64);
 * both are converted to a common type first.
 */
public class ComparisonNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 11431982552773946L;
	//~ Instance fields ----------------------------------------------------------------------------

	BitwiseXorOrNode leftOperand = null;
	BitwiseXorOrNode rightOperand = null;
	long leftLong = 0, rightLong = 0;
	double leftDouble = 0, rightDouble = 0;
	boolean isLong = false;

	//~ Constructors -------------------------------------------------------------------------------

	/** Creates a new instance of ComparisonNode */
	public ComparisonNode()
	{
		super();
	}

	//~ Methods ------------------------------------------------------------------------------------

	public void setOperands( BitwiseXorOrNode lhs, BitwiseXorOrNode rhs )
	{
		leftOperand = lhs;
		rightOperand = rhs;
	}

	/**
	 * Evaluates both operands with null and stores them for the subclass test. It always returns
	 * true, so subclasses call it first and then compare the stored fields.
	 */
	public boolean isTrue()
	{
		Number lhs = leftOperand.evaluate( null );
		Number rhs = rightOperand.evaluate( null );

		// The fields are reset on each call, so a failed type check leaves zeros rather than
		// values from the previous comparison.
		isLong = false;
		leftDouble = 0;
		rightDouble = 0;
		leftLong = 0;
		rightLong = 0;

		compareValues( lhs, rhs );

		return true;
	}

	/**
	 * Two integral values compare as long. If either side is floating, both become double, so 3
	 * against 3.5 compares 3.0 with 3.5. Longs beyond 2^53 lose precision when mixed.
	 */
	private void compareValues( Number lhs, Number rhs )
	{
		String leftType = getTypeName( lhs );
		String rightType = getTypeName( rhs );

		//upconvert lhs (or rhs) to doubletype if needed
		if ( leftType.equals( "longtype" ) && rightType.equals( "longtype" ) )
		{
			leftLong = lhs.longValue();
			rightLong = rhs.longValue();
			isLong = true;
		}
		else if ( leftType.equals( "doubletype" ) || rightType.equals( "doubletype" ) )
		{
			leftDouble = lhs.doubleValue();
			rightDouble = rhs.doubleValue();
		}
		else
		{
			// getTypeName returns only the two tags or throws, so this is reached only if a new
			// tag is added.
			throw new IllegalArgumentException();
		}
	}
}
