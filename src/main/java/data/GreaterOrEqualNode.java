/*
 * Tests left >= right after ComparisonNode.isTrue loads both operands: as longs when both are
 * integral, and as doubles otherwise.
 */
package data;

public class GreaterOrEqualNode extends ComparisonNode
{
	static final long serialVersionUID = -4797137880003883861L;

	//~ Methods ------------------------------------------------------------------------------------

	public boolean isTrue()
	{
		boolean result = false;
		super.isTrue();

		if ( isLong )
		{
			result = ( leftLong >= rightLong );
		}
		else
		{
			result = ( leftDouble >= rightDouble );
		}

		return result;
	}
}
