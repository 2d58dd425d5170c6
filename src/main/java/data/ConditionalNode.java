package data;

public class ConditionalNode extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 8833506470892372026L;
	//~ Instance fields ----------------------------------------------------------------------------

	ExpressionNode trueBranch = null;
	ExpressionNode falseBranch = null;

	//~ Constructors -------------------------------------------------------------------------------

	public ConditionalNode( LogicalOrNode condition )
	{
		super( condition, null );
	}

	//~ Methods ------------------------------------------------------------------------------------

	public void setTrueBranch( ExpressionNode node )
	{
		trueBranch = node;
	}

	public void setFalseBranch( ExpressionNode node )
	{
		falseBranch = node;
	}

	/**
	 * The incoming value is ignored: only the branch that the condition picks is evaluated, with
	 * null. A false condition with no false branch returns null, which leaves a register unchanged.
	 */
	public Number evaluate( Number lhs )
	{
		Number arg = null;

		if ( getLeft()
				 .isTrue() )
		{
			arg = trueBranch.evaluate( null );
		}
		else if ( falseBranch != null )
		{
			arg = falseBranch.evaluate( null );
		}

		return arg;
	}
}
