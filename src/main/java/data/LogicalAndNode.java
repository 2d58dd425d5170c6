package data;

/**
 * Logical AND of the left operand and, if present, the right operand.
 */

public class LogicalAndNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -4982975975318802214L;

	/**
	 * Constructor for the LogicalAndNode object
	 * 
	 * @param arg the left operand
	 */
	public LogicalAndNode( NotNode arg )
	{
		super( arg, null );
	}

	/**
	 * The right operand is always evaluated when present.
	 * 
	 * @return true if both operands are true
	 */
	public boolean isTrue()
	{
		// The left operand is evaluated first. With no right operand, the result is the left value
		// alone.
		boolean bool = getLeft().isTrue();

		if ( getRight() != null )
		{
			boolean rightValue = getRight().isTrue();
			return bool && getRight().isTrue();
		}
		else
		{
			return bool;
		}
	}
}
