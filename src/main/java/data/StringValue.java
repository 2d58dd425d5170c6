package data;

//Expression node holding a string, returned by getOperator()

public class StringValue extends ExpressionNode implements Expression
{
	static final long serialVersionUID = 3611396762256127697L;
	//~ Instance fields ----------------------------------------------------------------------------

	String text;

	//~ Constructors -------------------------------------------------------------------------------

	public StringValue( String txt )
	{
		super();
		// The text is kept as given, with no check for null or empty. getOperator returns it in
		// place of the base empty string.
		text = txt;
	}

	//~ Methods ------------------------------------------------------------------------------------

	public String getOperator()
	{
		return text;
	}
}
