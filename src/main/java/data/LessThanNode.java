/*
 * Tests left < right; int16 3 against float64 3.5 compares as doubles and is true, since only two
 * integral operands use longs.
 */
package data;

public class LessThanNode extends ComparisonNode
{
	static final long serialVersionUID = -2986531334101500765L;

	//~ Methods ------------------------------------------------------------------------------------

	@Override
	public boolean isTrue()
	{
		boolean result = false;
		super.isTrue();

		if ( isLong )
		{
			result = ( leftLong < rightLong );
		}
		else
		{
			result = ( leftDouble < rightDouble );
		}

		return result;
	}
}
