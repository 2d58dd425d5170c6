package data;

public class SubtractOperation extends ExpressionNode implements Expression{
	static final long serialVersionUID = -7723478469592592309L;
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
	
	public Expression getOperands(){
		return right;
	}
	
	/**
	 * The signed result becomes the input of next when one is chained.
	 */
	public Number evaluate(Number tmp){
		Number ans = applySign(tmp, getLeft().evaluate(tmp));
				
		if(next != null){
			return next.evaluate(ans);
		}
		return ans;
	} //end of evaluate(Number)

	private Number applySign(Number reg, Number e){
		long tmpLong, sign;
		double tmpDouble, svd;
		
		// Unary case: "-" negates e, widening integers to Long, for example Integer 5 gives Long
		// -5. Without "-", e is returned as is.
		if(right == null){
			if(left != null && left.getOperator().equals("-")){
				if(e instanceof Short || e instanceof Long || e instanceof Integer){
					sign = 0;
					tmpLong = -e.longValue();
					reg = new Long(tmpLong);
					return reg;
				} else if(e instanceof Float || e instanceof Double){
					tmpDouble = 0;
					tmpDouble = -e.doubleValue();
					reg = new Double(tmpDouble);
					return reg;
				}
			} else{
				return e;
			}
			return reg;
		}

		String val = getTypeName(reg);
		String ep  = getTypeName(e);
		// Example: reg 10, e 3, sign "-", operator "+" gives 10 + (-3) = 7 as Long. Any double
		// operand switches to Double. Other type names return reg unchanged.
		if(val.equals("longtype") && ep.equals("longtype")){
			tmpLong = 0;
			tmpLong =  reg.longValue();
			sign = e.longValue();
			if(left != null && left.getOperator().equals("-")){
				sign = -sign;
			}
			
			if(right.getOperator().equals("+")){
				tmpLong = tmpLong + sign;
			} else if(right.getOperator().equals("-")){
				tmpLong = tmpLong - sign;
			} else{
				throw new IllegalArgumentException();
			}
			
			reg = new Long(tmpLong);
		} else if(val.equals("doubletype") || ep.equals("doubletype")){
			tmpDouble = 0;
			tmpDouble =  reg.doubleValue();
			svd = e.doubleValue();
			if(left != null && left.getOperator().equals("-")){
				svd = -svd;
			}
			
			if(right.getOperator().equals("+")){
				tmpDouble = tmpDouble + svd;
			} else if(right.getOperator().equals("-")){
				tmpDouble = tmpDouble - svd;
			} else{
				throw new IllegalArgumentException();
			}
			
			reg = new Double(tmpDouble);			
		}

		return reg;
	}
} //end of SubtractOperation
