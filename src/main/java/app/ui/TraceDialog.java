/*
 * Writes trace output into a read-only text area in a non-modal window and keeps it scrolled to
 * the end while output arrives. The constructor builds TraceWindow, which creates textArea,
 * scrollPane and scrollBar on this object. A 100 ms Swing timer then calls actionPerformed, which
 * jumps the scroll bar to its maximum for 500 ms after each appendText.
 */
package app.ui;

import util.trace.output.base.TraceWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

/**
This is the trace dialog which lets you see the trace output
*/
public class TraceDialog extends TraceWriter
implements ActionListener
{
  TraceWindow traceWindow;
  private JScrollPane scrollPane;
  private JScrollBar scrollBar;
  JTextArea textArea;
  private long lastWriteTime;
  private MainFrame owner;
  private String lineSeparator;

  /**
     Constructor
  */
  public TraceDialog(MainFrame owner_val)
  {
    this.owner = owner_val;
    lineSeparator = System.getProperty("line.separator");
    lastWriteTime = 0;
    // Must come before the timer starts, since actionPerformed reads scrollBar, which TraceWindow
    // assigns.
    traceWindow = new TraceWindow(this);
    // periodically scroll the trace to the bottom after recent output
    Timer timer = new Timer (100, this);
    timer.start ();
    
  }

  public void actionPerformed (ActionEvent e)
  {
    // Example: a write at time 1000 ms keeps the view at the bottom on ticks up to 1499 ms.
    // Afterwards, or while the user drags the thumb, the position is left alone.
    if (System.currentTimeMillis () < lastWriteTime + 500 &&
        !scrollBar.getValueIsAdjusting ())
    {
      scrollBar.setValue (scrollBar.getMaximum ());
    }
  }

  /**
     Appends a line to the trace text.
  */
  protected void appendText(String text)
  {
     textArea.append(text + lineSeparator);
     // Records the time so the next timer ticks scroll down.
     lastWriteTime = System.currentTimeMillis ();
  }


  /**
     Gets the text in the trace window.
  */
  public String getText()
  {
    return textArea.getText();
  }

  /**
     Shows the trace window.
  */
  public void showWindow()
  {
    traceWindow.setVisible(true);
  }

  /**
     Hides the trace window.
  */
  public void hideWindow()
  {
    traceWindow.setVisible(false);
  }

  /**
     Inner class for the trace
  */
  static class TraceWindow extends JDialog
  {
    final TraceDialog traceDialog;

    TraceWindow(TraceDialog traceDialog_val)
    {
      // Reads owner from the outer object, so owner must be set before TraceWindow is built.
      super(traceDialog_val.owner,
	    MainFrame.getAppName() + " - Trace output",
	    false); //non modal

      traceDialog = traceDialog_val;
      JButton clearButton = new JButton("Clear");
      clearButton.setToolTipText("Clear Trace");
      JButton closeButton = new JButton("Close");
      JButton helpButton = new JButton("Help");
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(clearButton);
      buttonPanel.add(closeButton);
      buttonPanel.add(helpButton);

      clearButton.addActionListener(new ActionListener()
      {
	public void actionPerformed(ActionEvent e)
	{
	  // Clears the text only; lastWriteTime is unchanged.
	  traceDialog.textArea.setText("");
	}
      });
    
      closeButton.addActionListener(new ActionListener()
      {
	public void actionPerformed(ActionEvent e)
	{
	  // Hides rather than disposes, so showWindow reopens the window with its text intact.
	  setVisible(false);
	}
      });


     helpButton.addActionListener(new ActionListener()
     {
       public void actionPerformed (ActionEvent e)
       {
	 MainFrame.getHelpDialog().showPage ("tracing.html");
       }
     });


      // These are fields of the outer TraceDialog, set here so that appendText and the timer can
      // reach them.
      traceDialog.textArea = new JTextArea(17, 43);
      traceDialog.textArea.setEditable(false);
      traceDialog.scrollPane = new JScrollPane(traceDialog.textArea);
      traceDialog.scrollBar  = traceDialog.scrollPane.getVerticalScrollBar ();
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.add(traceDialog.scrollPane);
      panel.add(buttonPanel);
      getContentPane().add(panel);
      setLocationRelativeTo(traceDialog.owner);
      pack();
    }
  }
}
