/*
 * Expression node that ORs its left operand's truth with the right operand's when a right operand
 * is set; the right side is evaluated before the OR, so it is never skipped.
 */
package data;

public class LogicalOrNode extends ExpressionNode implements Expression{
	static final long serialVersionUID = 1750118676796737481L;

	public LogicalOrNode(LogicalAndNode operand){
		super(operand,null);
	}
	
	public boolean isTrue(){
		boolean leftFlag = getLeft().isTrue();
		boolean rightFlag;
		if (getRight() == null){
			return leftFlag;
		} else {
			rightFlag = getRight().isTrue();
			
			return leftFlag || getRight().isTrue();
		}
	} //end of isTrue()

} //end of LogicalOrNode
