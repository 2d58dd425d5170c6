/*
 * Tests left <= right; super.isTrue must run first, because it evaluates both operands and fills
 * the shared fields read here.
 */
package data;

public class LessOrEqualNode extends ComparisonNode
{
	static final long serialVersionUID = 386285413005010578L;

	//~ Methods ------------------------------------------------------------------------------------

	public boolean isTrue()
	{
		boolean result = false;
		super.isTrue();

		if ( isLong )
		{
			result = ( leftLong <= rightLong );
		}
		else
		{
			result = ( leftDouble <= rightDouble );
		}

		return result;
	}
}
