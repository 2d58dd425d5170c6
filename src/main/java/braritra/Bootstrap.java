package braritra;

import loader.Launcher;

/**
 * ----simple class that hands the application main class name and the
 * ----arguments to the launcher. This is the startup class for the application.
 */
class Bootstrap {
	/**
	 * ----Class instance variable used by generated code to ----implement the
	 * X.class construct.
	 */
	static Class	bootstrapClass;

	/**
	 * ----application entry point
	 */
	public static void main(String[] args) {
		Class clazz = null;
		// The bootstrap class is looked up once and cached in the static field.
		if (bootstrapClass != null) {
			clazz = bootstrapClass;
		} else {
			clazz = loadClass("braritra.Bootstrap");
			bootstrapClass = clazz;
		}
		// The main class is passed by name, so the launcher resolves it.
		Launcher.launch(clazz,
				"braritra.BrariTra", args);
	}

	/**
	 * ----implement the X.class construct.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked lookup failure becomes an unchecked error that keeps the message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
