/*
 * Equality test on the values that ComparisonNode.isTrue prepares; mixed integer and floating
 * operands compare as doubles, and NaN never equals anything.
 */
package data;

public class EqualNode extends ComparisonNode
{
	static final long serialVersionUID = -2348715816484106392L;

	//~ Methods ------------------------------------------------------------------------------------

	public boolean isTrue()
	{
		boolean result = false;
		super.isTrue();

		if ( isLong )
		{
			result = ( leftLong == rightLong );
		}
		else
		{
			result = ( leftDouble == rightDouble );
		}

		return result;
	}
}
