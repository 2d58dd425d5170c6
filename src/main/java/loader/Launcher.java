package loader;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the application from the archive that the bootstrap class was loaded from. The main
 * class is loaded through a class loader of its own whose last URL is that archive, so the
 * program can find and open its archive from its class loader.
 */
public class Launcher {

	public static void launch(Class<?> bootstrapClass, String mainClassName, String[] args) {
		try {
			URL archive = bootstrapClass.getProtectionDomain().getCodeSource().getLocation();
			// The parent holds only the platform's classes, so every program class comes from the archive.
			ClassLoader loader = new URLClassLoader(new URL[] { archive },
					ClassLoader.getPlatformClassLoader());
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> mainClass = loader.loadClass(mainClassName);
			mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (ReflectiveOperationException e) {
			throw new NoClassDefFoundError(e.toString());
		}
	}
}
