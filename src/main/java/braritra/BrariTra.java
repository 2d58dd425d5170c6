/*
 * Application entry point: runs the registration evaluation check, passes its result to
 * MainFrame.setReady, then opens the main window and exits the JVM when that window is closed.
 */
package braritra;

import app.ui.MainFrame;

import licensing.Registration;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class BrariTra {

	public static MainFrame window;

	public static void main(String[] args) {
		boolean ok = Registration.checkEvaluation(28);
		MainFrame.setReady(ok);
		window = new MainFrame("Slave");
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});
		window.setVisible(true);
	}
}
