/*
 * Comparison that is true when its two evaluated operands differ, comparing as longs or as doubles
 * according to ComparisonNode's isLong.
 */
package data;

public class Status extends ComparisonNode
{
	static final long serialVersionUID = -8648534405984282318L;

	public boolean isTrue(){
		super.isTrue();
		boolean flag = false;
		if(isLong){
			if(leftLong != rightLong){
				flag =  true;
			}
		} else{
			if(leftDouble != rightDouble){
				flag =  true;
			}
		}
		return flag;
	}
} //end of Status
