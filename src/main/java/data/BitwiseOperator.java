/*
 * Leaf node carrying a bitwise or shift symbol; BitwiseAndNode, BitwiseXorOrNode and ShiftNode
 * read it through getOperator and match it against literal strings.
 */
package data;

public class BitwiseOperator extends ExpressionNode implements Expression
{
	static final long serialVersionUID = -3665212753676954874L;

	//~ Instance fields ----------------------------------------------------------------------------

	String symbol;

	//~ Constructors -------------------------------------------------------------------------------

	public BitwiseOperator( String sym )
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
