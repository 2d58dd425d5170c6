/*
 * Tests left > right on the values ComparisonNode.isTrue prepares; when either operand is NaN, the
 * double comparison is false.
 */
package data;

public class GreaterThanNode extends ComparisonNode
{
	static final long serialVersionUID = -69171134334513150L;

	//~ Methods ------------------------------------------------------------------------------------

	public boolean isTrue()
	{
		boolean result = false;
		super.isTrue();

		if ( isLong )
		{
			result = ( leftLong > rightLong );
		}
		else
		{
			result = ( leftDouble > rightDouble );
		}

		return result;
	}
}
