/*
 * Evaluates one signed term of an additive chain: the running value arrives as tmp, the operand
 * subtree is evaluated, the sign held in left and the operator held in right combine the two, and
 * the result goes to next, if set, as its running value. Without an operator, the term only
 * applies its sign to the operand.
 */
package data;

public class SubtractOperation extends ExpressionNode implements Expression{
	static final long serialVersionUID = -7723478469592592309L;
	/**
	 * left holds the term's sign and right the + or - joining it to the running value; either may
	 * be null.
	 */
	StringValue left, right;
	Expression next;
	
	public SubtractOperation(ArithmeticNode lOperand, StringValue sign){
		super(lOperand,null);
		left = sign;
		right = null;
	}
	
	public void setRightOperand(StringValue rightOperand){
		right = rightOperand;
	} //end of setRightOperand(StringValue)
	
	public void setNext(Expression term){
		next = term;
	}
	
	/**
	 * Returns the operator StringValue, not an operand subtree.
	 */
	public Expression getOperands(){
		return right;
	}
	
	/**
	 * tmp serves both as the operand subtree's input and as the left-hand value combined with it.
	 */
	public Number evaluate(Number tmp){
		Number ans = applySign(tmp, getLeft().evaluate(tmp));
				
		if(next != null){
			return next.evaluate(ans);
		}
		return ans;
	} //end of evaluate(Number)

	private Number applySign(Number lhs, Number rhs){
		long longResult, rhsLong;
		double doubleResult, rhsDouble;
		
		// Unary case: "-" negates rhs, widening integers to Long, for example Integer 5 gives Long
		// -5. Without "-", rhs is returned as is.
		if(right == null){
			if(left != null && left.getOperator().equals("-")){
				if(rhs instanceof Short || rhs instanceof Long || rhs instanceof Integer){
					longResult = -rhs.longValue();
					lhs = new Long(longResult);
					return lhs;
				} else if(rhs instanceof Float || rhs instanceof Double){
					doubleResult = -rhs.doubleValue();
					lhs = new Double(doubleResult);
					return lhs;
				}
			} else{
				return rhs;
			}
			// Reached when the sign is "-" but rhs is none of Short, Integer, Long, Float or
			// Double; lhs is returned unchanged.
			return lhs;
		}

		String lhsType = getTypeName(lhs);
		String rhsType  = getTypeName(rhs);
		// Example: lhs 10, rhs 3, sign "-", operator "+" gives 10 + (-3) = 7 as Long. Any double
		// operand switches to Double. Other type names return lhs unchanged.
		if(lhsType.equals("longtype") && rhsType.equals("longtype")){
			longResult =  lhs.longValue();
			rhsLong = rhs.longValue();
			if(left != null && left.getOperator().equals("-")){
				rhsLong = -rhsLong;
			}
			
			if(right.getOperator().equals("+")){
				longResult = longResult + rhsLong;
			} else if(right.getOperator().equals("-")){
				longResult = longResult - rhsLong;
			} else{
				throw new IllegalArgumentException();
			}
			
			lhs = new Long(longResult);
		} else if(lhsType.equals("doubletype") || rhsType.equals("doubletype")){
			doubleResult =  lhs.doubleValue();
			rhsDouble = rhs.doubleValue();
			if(left != null && left.getOperator().equals("-")){
				rhsDouble = -rhsDouble;
			}
			
			if(right.getOperator().equals("+")){
				doubleResult = doubleResult + rhsDouble;
			} else if(right.getOperator().equals("-")){
				doubleResult = doubleResult - rhsDouble;
			} else{
				throw new IllegalArgumentException();
			}
			
			lhs = new Double(doubleResult);			
		}

		return lhs;
	}
} //end of SubtractOperation
