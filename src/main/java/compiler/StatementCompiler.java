/*
 * Compiles statement text by recursive descent into a tree of data nodes. compile builds a private
 * instance whose cursor pos walks the text. Each parse method handles one level and calls the next
 * tighter one, so the order of calls fixes precedence. The finished tree goes into a static field
 * that getStatement reads, and the first missing-reference warning is thrown only after that field
 * is set. Errors carry a 1-based position, and parseTest compares error positions to choose
 * between two readings of a parenthesis.
 */
package compiler;

import app.ui2.CompileException;
import app.ui2.ValidationException;
import data.ArithmeticNode;
import data.ArithmeticOperator;
import data.BitwiseAndNode;
import data.BitwiseNotNode;
import data.BitwiseOperator;
import data.BitwiseXorOrNode;
import data.ComparisonNode;
import data.ConditionalNode;
import data.ConstantNode;
import data.ConstantValue;
import data.Data;
import data.EnvData;
import data.EqualNode;
import data.Expression;
import data.ExpressionNode;
import data.GreaterOrEqualNode;
import data.GreaterThanNode;
import data.LessOrEqualNode;
import data.LessThanNode;
import data.LogicalAndNode;
import data.LogicalOrNode;
import data.NotNode;
import data.ShiftNode;
import data.Status;
import data.StringValue;
import data.SubtractOperation;

/**
 * Compiles the text of a statement into the tree of data nodes that the cycle evaluates. The
 * levels, lowest first: if (condition) statement [else statement]; || ; && ; ! ; == != < <= > >= ;
 * ^ | ; & ; << >> ; unary and binary + - ; * / % ; ~ ; operands: a number, $address (a register of
 * this slave), $id$address (a register of slave id), a property name (letters only), $elapsed,
 * $start and a value in parentheses.
 */
public class StatementCompiler
{
	/**
	 * Shared by every compile call; it holds only the tree of the most recent compile that got
	 * through parsing.
	 */
	private static Expression statement = null;

	private final String text;
	private final boolean environment;
	private final short slaveId;
	/**
	 * Index of the next unread character; each read helper moves it past the text it takes.
	 */
	private int pos = 0;
	/**
	 * Cursor position of the last error made by error; parseTest compares it across its two
	 * attempts.
	 */
	private int errorPos = -1;
	/**
	 * Holds only the first warning; warn drops later ones.
	 */
	private String warning = null;

	private StatementCompiler( String source, boolean isEnvironmentProperty, short id )
	{
		text = source;
		environment = isEnvironmentProperty;
		slaveId = id;
	}

	/**
	 * Compiles a statement; getStatement() then returns its tree. A reference to a register or
	 * property that does not exist yet still gives the tree, with an exception whose message starts
	 * with "Warning:". Anything else that cannot be compiled leaves no tree and names the fault.
	 */
	public static void compile( String source, boolean isEnvironmentProperty, short slaveId )
		throws CompileException
	{
		// Cleared first, so a compile that throws a parse error leaves getStatement returning null
		// rather than an earlier tree.
		statement = null;

		StatementCompiler compiler = new StatementCompiler( source, isEnvironmentProperty, slaveId );
		ExpressionNode tree = compiler.parseStatement();

		// Text left after a whole statement is an error: "1 2" reads 1, then reports "unexpected
		// '2'".
		if ( compiler.more() )
		{
			throw compiler.error( "unexpected " + compiler.found() );
		}

		// Set before the warning is thrown, so a caller catching a "Warning:" exception still gets
		// the tree.
		statement = tree;

		if ( compiler.warning != null )
		{
			throw new CompileException( compiler.warning );
		}
	}

	/** The tree that the last compile built, or null after an error. */
	public static Expression getStatement()
	{
		return statement;
	}

	//~ Statement and condition --------------------------------------------------------------------

	private ExpressionNode parseStatement() throws CompileException
	{
		// Without "if" the statement is a bare value; conditions appear only inside an if's
		// parentheses. acceptWord needs the whole word, so a property named "iffy" is still read
		// as a value.
		if ( !acceptWord( "if" ) )
		{
			return parseXorOr();
		}

		expect( "(" );

		ConditionalNode node = new ConditionalNode( parseOr() );
		expect( ")" );
		// The nested parseStatement looks for "else" first, so in "if (a) if (b) x else y" the
		// else belongs to the inner if.
		node.setTrueBranch( parseStatement() );

		if ( acceptWord( "else" ) )
		{
			node.setFalseBranch( parseStatement() );
		}

		return node;
	}

	private LogicalOrNode parseOr() throws CompileException
	{
		// Right-recursive: "a || b || c" nests as a with (b || c) on its right.
		LogicalOrNode node = new LogicalOrNode( parseAnd() );

		if ( accept( "||" ) )
		{
			node.setRight( parseOr() );
		}

		return node;
	}

	private LogicalAndNode parseAnd() throws CompileException
	{
		LogicalAndNode node = new LogicalAndNode( parseNot() );

		if ( accept( "&&" ) )
		{
			node.setRight( parseAnd() );
		}

		return node;
	}

	private NotNode parseNot() throws CompileException
	{
		// acceptAlone leaves "!=" for parseComparison instead of reading it as a negation.
		if ( acceptAlone( "!", "=" ) )
		{
			return new NotNode( parseNot(), true );
		}

		return new NotNode( parseTest(), false );
	}

	/** A comparison, or a condition in parentheses: whichever reads further decides. */
	private ExpressionNode parseTest() throws CompileException
	{
		// Position and warning are saved so a failed comparison leaves no trace when the
		// parenthesised condition is tried. In "(1 < 2)" the comparison reading takes "(1" as a
		// value and fails at "<", so the text is reread as a condition in parentheses.
		int start = pos;
		String startWarning = warning;

		try
		{
			return parseComparison();
		}
		catch ( CompileException comparisonError )
		{
			int comparisonErrorPos = errorPos;
			pos = start;
			warning = startWarning;

			if ( !accept( "(" ) )
			{
				throw comparisonError;
			}

			try
			{
				LogicalOrNode node = parseOr();
				expect( ")" );

				return node;
			}
			catch ( CompileException conditionError )
			{
				// When both readings fail, the error that got further into the text is reported,
				// the condition's on a tie.
				throw ( errorPos >= comparisonErrorPos ) ? conditionError : comparisonError;
			}
		}
	}

	private ComparisonNode parseComparison() throws CompileException
	{
		BitwiseXorOrNode lhs = parseXorOr();
		ComparisonNode node;

		if ( accept( "==" ) )
		{
			node = new EqualNode();
		}
		else if ( accept( "!=" ) )
		{
			node = new Status();
		}
		else if ( accept( "<=" ) )
		{
			node = new LessOrEqualNode();
		}
		else if ( accept( ">=" ) )
		{
			node = new GreaterOrEqualNode();
		}
		else if ( acceptAlone( "<", "<" ) )
		{
			node = new LessThanNode();
		}
		else if ( acceptAlone( ">", ">" ) )
		{
			node = new GreaterThanNode();
		}
		else
		{
			throw error( "comparison (== != < <= > >=) expected, found " + found() );
		}

		node.setOperands( lhs, parseXorOr() );

		return node;
	}

	//~ Values -------------------------------------------------------------------------------------

	private BitwiseXorOrNode parseXorOr() throws CompileException
	{
		BitwiseXorOrNode first = new BitwiseXorOrNode( parseBitAnd() );
		BitwiseXorOrNode last = first;
		String op;

		// "|" is taken only when it is not part of "||", so a logical or ends the value. Each
		// later operand gets its own node carrying the operator in front of it, chained by
		// setRight: "1 ^ 2 | 3" becomes 1, then ^2, then |3.
		while ( ( op = accept( "^" ) ? "^" : ( acceptAlone( "|", "|" ) ? "|" : null ) ) != null )
		{
			BitwiseXorOrNode node = new BitwiseXorOrNode( parseBitAnd() );
			node.setOperator( new BitwiseOperator( op ) );
			last.setRight( node );
			last = node;
		}

		return first;
	}

	private BitwiseAndNode parseBitAnd() throws CompileException
	{
		BitwiseAndNode first = new BitwiseAndNode( parseShift() );
		BitwiseAndNode last = first;

		// "&&" is left for parseAnd.
		while ( acceptAlone( "&", "&" ) )
		{
			BitwiseAndNode node = new BitwiseAndNode( parseShift() );
			node.setOperator( new BitwiseOperator( "&" ) );
			last.setRight( node );
			last = node;
		}

		return first;
	}

	private ShiftNode parseShift() throws CompileException
	{
		ShiftNode first = new ShiftNode( parseAdditive() );
		ShiftNode last = first;
		String op;

		// Shifts are consumed here, below the comparison level, which is why parseComparison
		// refuses a "<" or ">" that is doubled.
		while ( ( op = accept( "<<" ) ? "<<" : ( accept( ">>" ) ? ">>" : null ) ) != null )
		{
			ShiftNode node = new ShiftNode( parseAdditive() );
			node.setOperator( new BitwiseOperator( op ) );
			last.setRight( node );
			last = node;
		}

		return first;
	}

	/** Every term may carry its own sign, so "5 - -3" gives 8. */
	private SubtractOperation parseAdditive() throws CompileException
	{
		SubtractOperation first = null;
		SubtractOperation last = null;
		String op = null;

		do
		{
			// The sign is read above multiplication, so "-2 * 3" signs the whole product. For "2 +
			// -3" the loop takes 2, then "+" as the operator between terms, then "-" as the sign
			// of 3; the operator is stored on the later node by setRightOperand.
			StringValue sign = accept( "-" ) ? new StringValue( "-" ) : ( accept( "+" ) ? new StringValue( "+" ) : null );
			SubtractOperation node = new SubtractOperation( parseArithmetic(), sign );

			if ( last == null )
			{
				first = node;
			}
			else
			{
				node.setRightOperand( new StringValue( op ) );
				last.setNext( node );
			}

			last = node;
		}
		while ( ( op = accept( "+" ) ? "+" : ( accept( "-" ) ? "-" : null ) ) != null );

		return first;
	}

	private ArithmeticNode parseArithmetic() throws CompileException
	{
		ArithmeticNode first = new ArithmeticNode( parseBitNot() );
		ArithmeticNode last = first;
		String op;

		// Chained like the bitwise levels: each later operand's node carries the operator before
		// it.
		while ( ( op = accept( "*" ) ? "*" : ( accept( "/" ) ? "/" : ( accept( "%" ) ? "%" : null ) ) ) != null )
		{
			ArithmeticNode node = new ArithmeticNode( parseBitNot() );
			node.setOperator( new ArithmeticOperator( op ) );
			last.setRight( node );
			last = node;
		}

		return first;
	}

	private BitwiseNotNode parseBitNot() throws CompileException
	{
		// "~" may repeat; each one wraps the next.
		if ( accept( "~" ) )
		{
			return new BitwiseNotNode( parseBitNot(), true );
		}

		return new BitwiseNotNode( parseOperand(), false );
	}

	private ExpressionNode parseOperand() throws CompileException
	{
		skipSpace();

		// Parentheses here hold only a value; a parenthesised condition is read by parseTest.
		if ( accept( "(" ) )
		{
			BitwiseXorOrNode node = parseXorOr();
			expect( ")" );

			return node;
		}

		// Only a leading digit starts a number; a leading "." does not.
		if ( pos < text.length() && Character.isDigit( text.charAt( pos ) ) )
		{
			return parseNumber();
		}

		if ( accept( "$" ) )
		{
			return parseReference();
		}

		String name = readWord();

		// "if" and "else" are refused as names, so a misplaced keyword gives an error. A name that
		// is not found still gives a node, with false and a warning.
		if ( name.length() > 0 && !name.equals( "if" ) && !name.equals( "else" ) )
		{
			try
			{
				EnvData.findPropertyByName( name );

				return new ConstantValue( -3, true, name );
			}
			catch ( ValidationException e )
			{
				warn( e.getMessage() );

				return new ConstantValue( -3, false, name );
			}
		}

		// Steps back to the word's start so the error position points at it; for an empty word
		// nothing moves.
		pos -= name.length();
		throw error( "value expected, found " + found() );
	}

	/** Digits, with an optional fraction: "12" is an integer, "12.0" a floating-point value. */
	private ExpressionNode parseNumber() throws CompileException
	{
		int start = pos;
		readDigits();

		// A point counts only with a digit after it: in "12." the point is left unread and later
		// reported.
		boolean fraction = pos + 1 < text.length() && text.charAt( pos ) == '.' && Character.isDigit( text.charAt( pos + 1 ) );

		if ( fraction )
		{
			pos++;
			readDigits();
		}

		String number = text.substring( start, pos );

		// Integers longer than 18 digits are refused; 18 digits still lie below the long limit of
		// about 9.22e18. Fractions have no length limit.
		if ( !fraction && ( number.length() > 18 ) )
		{
			throw error( "number too large: " + number );
		}

		return new ConstantNode( Double.parseDouble( number ), fraction ? "float64" : "int64" );
	}

	/** After "$": elapsed, start, address, or id$address. */
	private ExpressionNode parseReference() throws CompileException
	{
		// A word right after "$" must be elapsed or start; otherwise digits are required.
		String name = readWord();

		if ( name.equals( "elapsed" ) )
		{
			return new ConstantValue( -1, true );
		}
		else if ( name.equals( "start" ) )
		{
			return new ConstantValue( -2, true );
		}
		else if ( name.length() > 0 )
		{
			// Steps back so the error points at the word, not past it.
			pos -= name.length();
			throw error( "unknown name $" + name + " (use $elapsed or $start)" );
		}

		// readInteger skips spaces, so "$ 5" also reads address 5.
		int first = readInteger( "register address or slave id after $" );

		// "$id$address" is written without space: "$1 $0" is two operands
		if ( text.startsWith( "$", pos ) && accept( "$" ) )
		{
			// The id is cast to short below, so values above 32767 are refused first.
			if ( first > Short.MAX_VALUE )
			{
				throw error( "slave id too large: " + first );
			}

			int address = readInteger( "register address after $" + first + "$" );
			return new ConstantValue( address, checkRegister( address, (short) first ), (short) first );
		}

		// An environment statement accepts only the $id$address form.
		if ( environment )
		{
			throw error( "an environment property has no slave of its own: write $id$" + first );
		}

		// A plain $address refers to the slave the statement is compiled for.
		return new ConstantValue( first, checkRegister( first, slaveId ) );
	}

	/** False, with a warning, when the register does not exist yet. */
	private boolean checkRegister( int address, short id )
	{
		try
		{
			// A missing register throws ValidationException; its message becomes the warning and
			// the node is still built.
			Data.lookupRegister( address, id );

			return true;
		}
		catch ( ValidationException e )
		{
			warn( e.getMessage() );

			return false;
		}
	}

	//~ Reading ------------------------------------------------------------------------------------

	private int readInteger( String what ) throws CompileException
	{
		skipSpace();

		int start = pos;
		readDigits();

		if ( pos == start )
		{
			throw error( what + " expected, found " + found() );
		}

		String digits = text.substring( start, pos );

		// The length check runs first so Long.parseLong never sees more digits than a long holds;
		// the second check keeps the value in int range, refusing 2147483648.
		if ( ( digits.length() > 10 ) || ( Long.parseLong( digits ) > Integer.MAX_VALUE ) )
		{
			throw error( "number too large: " + digits );
		}

		return Integer.parseInt( digits );
	}

	private void readDigits()
	{
		while ( pos < text.length() && Character.isDigit( text.charAt( pos ) ) )
		{
			pos++;
		}
	}

	private String readWord()
	{
		skipSpace();

		int start = pos;

		// Only letters, so "a1" reads "a" and leaves "1".
		while ( pos < text.length() && Character.isLetter( text.charAt( pos ) ) )
		{
			pos++;
		}

		return text.substring( start, pos );
	}

	private void skipSpace()
	{
		while ( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) )
		{
			pos++;
		}
	}

	private boolean more()
	{
		skipSpace();

		return pos < text.length();
	}

	private boolean accept( String symbol )
	{
		skipSpace();

		if ( text.startsWith( symbol, pos ) )
		{
			pos += symbol.length();

			return true;
		}

		return false;
	}

	/** Accepts a one-character symbol that the given character does not follow ("<" but not "<<"). */
	private boolean acceptAlone( String symbol, String notFollowedBy )
	{
		skipSpace();

		// At "<<", acceptAlone("<", "<") returns false so the shift level can take both
		// characters.
		if ( ( notFollowedBy.length() > 0 ) && text.startsWith( symbol + notFollowedBy, pos ) )
		{
			return false;
		}

		return accept( symbol );
	}

	private boolean acceptWord( String word )
	{
		int start = pos;

		// readWord takes the whole run of letters, so "iffy" does not match "if"; on a mismatch
		// the cursor returns to before any skipped spaces.
		if ( readWord().equals( word ) )
		{
			return true;
		}

		pos = start;

		return false;
	}

	private void expect( String symbol ) throws CompileException
	{
		if ( !accept( symbol ) )
		{
			throw error( "'" + symbol + "' expected, found " + found() );
		}
	}

	private String found()
	{
		skipSpace();

		// Quotes only the single next character.
		return ( pos < text.length() ) ? ( "'" + text.charAt( pos ) + "'" ) : "the end of the statement";
	}

	private CompileException error( String what )
	{
		// Spaces are skipped so the position names the next real character, reported 1-based. For
		// "1 +" the error lands at index 3: "Error at position 4: value expected, found the end of
		// the statement".
		skipSpace();
		errorPos = pos;

		return new CompileException( "Error at position " + ( pos + 1 ) + ": " + what );
	}

	private void warn( String message )
	{
		if ( warning == null )
		{
			// Trimmed and prefixed so compile's caller can tell a warning from an error by its
			// start.
			warning = "Warning: " + message.trim();
		}
	}
}
