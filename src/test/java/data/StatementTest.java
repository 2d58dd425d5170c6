/*
 * Compiles statement text with StatementCompiler and evaluates the resulting Expression trees
 * against a store built by hand: slave 1 holds int16 register 1 = 7 and float32 register 2 = 2.5,
 * slave 2 holds int32 register 5 = 100, and the environment holds property speed = 3. setUp clears
 * the static store and sets MainFrame's private fields through reflection before each test. The
 * tests cover operator precedence, integer and float results, conditions, references to other
 * slaves, properties and elapsed time, values taken from the previous cycle, serialized trees,
 * compile errors and warnings, and runtime errors tagged with the failing statement.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ui.MainFrame;
import app.ui2.CompileException;
import compiler.StatementCompiler;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import javax.swing.JCheckBox;
import org.junit.Before;
import org.junit.Test;

/** Statements compiled by StatementCompiler and run by the cycle's own calls. */
public class StatementTest
{
	Data.Slave one, two;

	@Before
	public void setUp() throws Exception
	{
		Data.getSlaves().clear();
		EnvData.getProperties().clear();
		// A checked cycling box and selected title "1" are written straight into MainFrame's
		// private static fields.
		setStatic( "cyclingBox", new JCheckBox( "", true ) );
		setStatic( "selectedTitle", "1" );
		Data.addSlave( 0, (short) 1 );
		Data.addSlave( 1, (short) 2 );
		one = (Data.Slave) Data.getSlaves().get( 0 );
		two = (Data.Slave) Data.getSlaves().get( 1 );
		register( one, 1, "int16", 7 );
		register( one, 2, "float32", 2.5 );
		register( two, 5, "int32", 100 );
		property( "speed", "Integer 16-bit", 3 );
	}

	static void setStatic( String name, Object value ) throws Exception
	{
		Field f = MainFrame.class.getDeclaredField( name );
		f.setAccessible( true );
		f.set( null, value );
	}

	/**
	 * Any register already at the address is removed first, so one address never holds two
	 * registers. The value is committed at once, before any statement runs, and a Data instance
	 * serves as the comparator that restores the store's address order.
	 */
	static Register register( Data.Slave slave, int address, String type, double value )
	{
		slave.registers.removeIf( o -> ( (Register) o ).getAddress() == address );
		Register r = new Register();
		r.setAddress( address );
		r.setDataTypeName( type );
		r.setValue( value );
		r.commitValue();
		slave.registers.add( r );
		Collections.sort( slave.registers, new Data() );
		return r;
	}

	static Register property( String name, String type, double value )
	{
		Register p = new Register();
		p.setName( name );
		p.setDataTypeName( type );
		p.setValue( value );
		p.commitValue();
		EnvData.getProperties().add( p );
		return p;
	}

	/**
	 * Any CompileException fails the test, warnings included, so this helper is only for text that
	 * compiles cleanly; the tree returned is the one from this compile.
	 */
	static Expression compile( String text, boolean env, int id )
	{
		try
		{
			StatementCompiler.compile( text, env, (short) id );
		}
		catch ( CompileException e )
		{
			fail( text + ": " + e.getMessage() );
		}
		return StatementCompiler.getStatement();
	}

	/** Compiles text for register 10 of slave 1, runs it once and gives the stored value. */
	double run( String type, String text )
	{
		// Register 10 is reset to 42 on every call, so a statement that assigns nothing shows 42.
		Register r = register( one, 10, type, 42 );
		r.setSource( compile( text, false, 1 ) );
		// $n without a slave id resolves in currentSlave, so it has to be slave 1 before the
		// apply.
		Data.currentSlave = one;
		Data.applySlave( one );
		return r.getValue();
	}

	static String error( String text, boolean env )
	{
		try
		{
			StatementCompiler.compile( text, env, (short) 1 );
			fail( text );
		}
		catch ( CompileException e )
		{
			return e.getMessage();
		}
		return null;
	}

	/** The cycle's calls in SimulationThread's order. */
	static void cycle()
	{
		// All values are committed before any statement is applied, so every statement in a cycle
		// reads the values the cycle started with.
		Data.commitAllSlaves();
		EnvData.commitAllProperties();
		Data.applyAll();
		EnvData.applyProperties();
	}

	@Test
	public void operatorLevels()
	{
		// Precedence traced with $1 = 7: "1 << 2 + 1" is 1 << 3 = 8, "6 & 3 << 1" is 6 & 6 = 6, "1
		// | 6 & 3" is 1 | 2 = 3, "5 ^ 3 | 8" is 6 | 8 = 14, and "~1 * 2" is -2 * 2 = -4.
		String[][] cases = {
			{ "$1 * 2 + 3", "17" }, { "2 + 3 * 4", "14" }, { "(2 + 3) * 4", "20" }, { "-$1 + 10", "3" },
			{ "10 - -3", "13" }, { "10 - 2 - 3", "5" }, { "100 / 10 / 5", "2" }, { "7 % 4", "3" },
			{ "~5", "-6" }, { "~1 * 2", "-4" }, { "1 << 2 + 1", "8" }, { "16 >> 2 >> 1", "2" },
			{ "6 & 3 << 1", "6" }, { "1 | 6 & 3", "3" }, { "5 ^ 3 | 8", "14" }, { "+$2 * 2", "5" },
		};
		for ( String[] c : cases )
		{
			assertEquals( c[0], Double.parseDouble( c[1] ), run( "float64", c[0] ), 0 );
		}
	}

	@Test
	public void integerAndFloatResults()
	{
		// Two integer operands divide as integers, 7 / 2 = 3, while a float operand such as
		// register 2 = 2.5 keeps the fraction.
		assertEquals( 3, run( "float64", "7 / 2" ), 0 );
		assertEquals( 6, run( "float64", "7 / 2 * 2" ), 0 );
		assertEquals( 3.5, run( "float64", "7 / 2.0" ), 0 );
		assertEquals( 1.25, run( "float64", "$2 / 2" ), 0 );
		// The result wraps to the target type: 7 * 10000 = 70000, and 70000 - 65536 = 4464 in
		// int16; 7.9 stored in an int32 is cut to 7.
		assertEquals( 4464, run( "int16", "$1 * 10000" ), 0 );
		assertEquals( 7, run( "int32", "7.9" ), 0 );
		// an int32 entered as ffffffff is held as 4294967295 and reads as -1
		register( one, 30, "int32", 4294967295.0 );
		assertEquals( -1, run( "int32", "$30" ), 0 );
		register( one, Integer.MAX_VALUE, "int16", 5 );
		// The largest int still works as an address, while $2147483648 is refused as too large at
		// compile time.
		assertEquals( 6, run( "int16", "$2147483647 + 1" ), 0 );
	}

	@Test
	public void conditions()
	{
		assertEquals( 1, run( "int16", "if ($1 >= 7 && $1 <= 7) 1 else 2" ), 0 );
		assertEquals( 2, run( "int16", "if ($1 < 7 || !($1 == 7)) 1 else 2" ), 0 );
		assertEquals( 1, run( "int16", "if (($1 + 1) * 2 == 16) 1" ), 0 );
		assertEquals( 1, run( "int16", "if (!!($2 > 2 && ($1 != 7 || $2 < 3))) 1 else 2" ), 0 );
		// With $1 = 7 the first condition is false and 7 != 6 is true, so the middle branch gives
		// 3.
		assertEquals( 3, run( "int16", "if ($1 > 7) 1 else if ($1 != 6) 3 else 4" ), 0 );
		// false without else leaves the register as it was
		assertEquals( 42, run( "int16", "if ($1 > 7) 1" ), 0 );
	}

	@Test
	public void otherSlavePropertyAndTime() throws Exception
	{
		// $2$5 reads slave 2's register 5: 100 + speed 3 = 103.
		assertEquals( 103, run( "int32", "$2$5 + speed" ), 0 );
		Data.setElapsedTime( 2.5 );
		assertEquals( 5, run( "float64", "$elapsed * 2" ), 0 );

		Register p = property( "load", "Floating-point 64-bit", 0 );
		// An environment statement is compiled with env set and id 0, so registers must name their
		// slave: 7 * 2 + 3 = 17.
		p.setSource( compile( "$1$1 * 2 + speed", true, 0 ) );
		EnvData.applyProperties();
		assertEquals( 17, p.getValue(), 0 );

		// each statement reads the values of the cycle before
		Register a = register( one, 20, "int16", 0 );
		Register b = register( one, 21, "int16", 0 );
		a.setSource( compile( "$21 + 1", false, 1 ) );
		b.setSource( compile( "$20 + 1", false, 1 ) );
		cycle();
		assertEquals( 1, a.getValue(), 0 );
		assertEquals( 1, b.getValue(), 0 );

		// a saved tree evaluates after loading
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// $1 = 7 is greater than 2, so the loaded tree gives 100 * 2, returned as the Long 200;
		// currentSlave is set first because $1 resolves there.
		new ObjectOutputStream( bytes ).writeObject( compile( "if ($1 > 2) $2$5 * 2 else 0", false, 1 ) );
		Expression loaded = (Expression) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
		Data.currentSlave = one;
		assertEquals( 200L, loaded.evaluate( null ) );
	}

	@Test
	public void compileErrors()
	{
		// Each error starts with "Error at position" and leaves no statement behind; a bare
		// comparison outside an if is refused, as is an if condition that is not a comparison.
		String[][] cases = {
			{ "1 +", "value expected, found the end" }, { "(1 + 2", "')' expected" }, { "1 2", "unexpected '2'" },
			{ "if (1) 2", "comparison" }, { "$1 > 2", "unexpected '>'" }, { "2 * -3", "value expected, found '-'" },
			{ "$x", "unknown name $x" }, { "if ($1 > 1 2", "')' expected" },
			{ "$1 $0", "unexpected '$'" }, { "$2147483648", "number too large" },
		};
		for ( String[] c : cases )
		{
			String message = error( c[0], false );
			assertTrue( c[0] + " -> " + message, message.startsWith( "Error at position" ) && message.contains( c[1] ) );
			assertNull( StatementCompiler.getStatement() );
		}
		assertTrue( error( "$1 + 1", true ).contains( "no slave of its own" ) );
	}

	@Test
	public void warningsAndRuntimeErrors()
	{
		// A missing register or property only warns: the message starts with "Warning:", and the
		// statement is still kept. $99 compiled for slave 1 is shown as [$1$99].
		assertEquals( "Warning: No register at address [$1$99]", error( "$99 + 1", false ) );
		assertNotNull( StatementCompiler.getStatement() );
		assertTrue( error( "$3$1", false ).startsWith( "Warning: No register at address [$3$1]" ) );
		assertTrue( error( "speed + nothing", true ).startsWith( "Warning: No Environment Property called [nothing]" ) );

		Register r = register( one, 10, "int16", 0 );
		// $1 - 7 is 0, so the integer division throws, and the cycle reports it with the slave and
		// register prefix.
		r.setSource( compile( "$1 / ($1 - 7)", false, 1 ) );
		try
		{
			cycle();
			fail();
		}
		catch ( RuntimeException e )
		{
			assertEquals( "Slave [1]: In Statement for register [10]:\n / by zero", e.getMessage() );
		}

		r.setSource( compile( "$2 + 1", false, 1 ) );
		// Index 1 of the sorted list 1, 2, 10 is register 2, so $2 now fails at run time with the
		// lookup message.
		one.registers.remove( 1 );
		try
		{
			cycle();
			fail();
		}
		catch ( RuntimeException e )
		{
			assertTrue( e.getMessage(), e.getMessage().startsWith( "Slave [1]: In Statement for register [10]:\n" ) );
			assertTrue( e.getMessage(), e.getMessage().endsWith( "No register at address [$1$2]" ) );
		}
	}
}
