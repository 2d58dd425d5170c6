package data;

import java.io.Serializable;

/**
 * A node of a compiled statement. Registers keep the tree as their source and saved files hold
 * it, so every node is serialisable.
 */
public interface Expression extends Serializable
{
	/** The value of the node; the argument is the running value from the nodes to its left. */
	Number evaluate( Number arg );

	/** The truth value of a condition node. */
	boolean isTrue();

	/** ExpressionNode's base method, which no node overrides: it returns 0 and runs nothing. */
	double evaluateDouble( double arg );
}
