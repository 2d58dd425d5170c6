package data;

import app.serial.ErrorReporter;
import app.ui.MainFrame;
import app.ui2.EmptySelectionException;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class runs as a timer on a separate thread. Each loop the simulated
 * properties are applied.
 */
public class SimulationThread extends Thread
{
	JFrame frame;
	String errorTitle;

	/**
	 * @param parent -
	 *            the JFrame that owns the error reports of this thread
	 */
	public SimulationThread( JFrame parent )
	{
		super();
		frame = parent;
		errorTitle = MainFrame.getAppName() + ": Runtime Error";
	}

	/**
	 * Sleeps for the current timeout on each cycle, then updates the timer and applies
	 * the data and environment properties. A runtime error is reported and stops the thread.
	 */
	public void run()
	{
		boolean firstTime = true;

		// Elapsed time is seeded with one timeout period before the first sleep.
		Data.setElapsedTime( MainFrame.getCurrentSlave()
									  .getTimeoutSeconds() );

		while ( !interrupted() )
		{
			try
			{
				// The timeout in seconds is converted to milliseconds and truncated, so 0.25 s
				// sleeps 250 ms. A negative timeout makes sleep throw IllegalArgumentException,
				// which ends the thread below.
				sleep( (long) ( 1000 * MainFrame.getCurrentSlave()
												.getTimeoutSeconds() ) );

				if ( firstTime )
				{
					Data.updateTimer( firstTime );
					firstTime = false;
				}

				else
				{
					Data.updateTimer( firstTime );
				}

				Data.commitAllSlaves();
				EnvData.commitAllProperties();
				Data.applyAll();

				EnvData.applyProperties();

				if ( Data.isModified() )
				{
					try
					{
						MainFrame.requireSelectedId();
						MainFrame.refreshSelectedModel( false );
					}
					catch ( EmptySelectionException exc )
					{
					}

					MainFrame.refreshEnvModel();
				}
			}

			catch ( RuntimeException ignore )
			{
				String msg = "";

				if ( ignore.getMessage() == null )
				{
					msg = "";
				}

				else
				{
					msg = ignore.getMessage();
				}

				// The prefix is 22 characters, so substring(23) also drops the one character after
				// it.
				if ( msg.startsWith( "No register at address" ) )
				{
					msg = "Stopped cycling at Register " + msg.substring( 23 ) +
						  ":\nThe expression contains non-existent registers";
				}

				SwingUtilities.invokeLater( new ErrorReporter( msg, errorTitle, frame, false ) );
				// Setting the interrupt flag ends the loop, so any runtime error is reported once
				// and then cycling stops.
				currentThread().interrupt();
			}

			catch ( InterruptedException ignore )
			{
				// sleep clears the interrupt status when it throws, so it is set again here to end
				// the loop.
				currentThread().interrupt();
			}
		}
	}
}
