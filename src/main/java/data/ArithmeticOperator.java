/*
 * Leaf node carrying an operator symbol; ArithmeticNode reads it through getOperator and compares
 * it against the literal strings "*", "/" and "%".
 */
package data;

public class ArithmeticOperator extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 5586095432938452744L;
	//~ Instance fields ----------------------------------------------------------------------------

	String symbol;

	//~ Constructors -------------------------------------------------------------------------------

	public ArithmeticOperator( String sym )
	{
		super();
		symbol = sym;
	}

	//~ Methods ------------------------------------------------------------------------------------

	public String getOperator()
	{
		return symbol;
	}
}
