/*
 * Provides a small dialog where the user types a property name, confirms, and removes that
 * environment property from EnvData. The constructor builds two stacked panels: a labelled name
 * field, and Delete, Close and Help buttons whose anonymous listeners do the work. Delete looks
 * the property up, asks for confirmation in deleteProperty, and then unbinds and hides the
 * statement dialog if it is showing that property. The dialog is hidden rather than disposed on
 * Close, so one instance can be shown again. updateEnabled must be called from outside to block
 * deletion while the program runs or cycles.
 */
package app.ui;

import data.EnvData;
import data.Register;

import app.ui2.Dialogs;
import app.ui2.ValidationException;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class DeleteEnvPropertyDialog extends JDialog
{
    /**
     * Property found by the last Delete press; it is reset to null before each lookup, so a failed
     * lookup never leaves the earlier match here.
     */
    Register selectedProperty;
    /**
     * Read once in the constructor and reused as the title of every lookup error message.
     */
    String errorTitle;
    /**
     * Kept so the anonymous listeners can pass the dialog as the message parent, because inside
     * them `this` is the listener object.
     */
    DeleteEnvPropertyDialog dialog = this;

    JTextField nameField;
    JButton deleteButton;

    DeleteEnvPropertyDialog( JFrame frame)
    {
        super(frame);
        errorTitle = Dialogs.getErrorTitle();

        setTitle( MainFrame.getAppName() + ": Delete an Environment property");
        Container contentPane = getContentPane();
        BoxLayout layout = new BoxLayout( contentPane, BoxLayout.Y_AXIS);
        contentPane.setLayout( layout);

        // panel borders
        int rr = 15, ll = 5, tt = 10, bb = 20;
        // Empty border arguments are top, left, bottom, right, so el0 is 15,5,15,10, el1 is
        // 15,10,15,5 and labelBorder is 10,10,10,20.
        Border el0 = BorderFactory.createEmptyBorder( rr, ll, rr, tt);
        Border el1 = BorderFactory.createEmptyBorder( rr, tt, rr, ll);
        Border labelBorder = BorderFactory.createEmptyBorder( tt, tt, tt, bb);
        // Matte border of 10 top, 0 left, 5 bottom and 5 right, painted in the frame's background
        // colour, so it shows as spacing around the field's own border, which the compound border
        // keeps inside it.
        Border fieldBorder = BorderFactory.createMatteBorder( tt,0,5,5, frame.getBackground());

        // top panel layout
        JPanel topPanel = new JPanel();
        topPanel.setBorder( el0);
        BoxLayout boxLayout = new BoxLayout( topPanel, BoxLayout.X_AXIS);
        topPanel.setLayout( boxLayout);

        // current data panel
        JPanel dpl = new JPanel();
        dpl.setLayout( new GridLayout( 1, 1));
        JLabel label0 = new JLabel( "Name:");
        label0.setToolTipText( "Address or name of register");
        label0.setBorder( labelBorder);
        dpl.add( label0);

        JPanel dp = new JPanel();
        dp.setLayout( new GridLayout( 1, 1));
        nameField = new JTextField( 30);
        CompoundBorder isb = new CompoundBorder( fieldBorder, nameField.getBorder());
        nameField.setBorder( isb);
        dp.add( nameField);

        topPanel.add( dpl);
        topPanel.add( dp);

        // button panel
        JPanel panel = new JPanel();
        panel.setBorder( el1);
        deleteButton = new JButton("Delete");
        JButton closeButton = new JButton( "Close");
        JButton help = new JButton("Help");
        panel.add( deleteButton);
        panel.add( closeButton);
        panel.add( help);

        // actions
        deleteButton.addActionListener(new ActionListener()
                               {
                                   public void actionPerformed(ActionEvent ae)
                                   {
                                        // Cleared first so that, if findPropertyByName throws, no
                                        // earlier property stays selected.
                                        selectedProperty = null;
                                      // Surrounding spaces are trimmed, so " temp " looks up
                                      // "temp".
                                      String name = nameField.getText().trim();

                                      try
                                      {
                                          // A name that cannot be found is expected to surface as
                                          // ValidationException, which the catch below turns into
                                          // an error message; nothing is then deleted and the
                                          // typed name stays in the field.
                                          selectedProperty = EnvData.findPropertyByName( name);
                                          deleteProperty( selectedProperty);

                                          // Runs after the confirmation whether the user answered
                                          // Yes or No, so the field is emptied either way.
                                          clearName();
                                      }
                                      catch (ValidationException e)
                                      {
                                          Dialogs.showMessage( dialog, e.getMessage(), errorTitle);
                                      }
                                   }
                               });


        help.addActionListener( new ActionListener()
                                {
                                    public void actionPerformed(ActionEvent ae)
                                    {
                                        MainFrame.getHelpDialog().showPage("environment.html#property_editing");
                                    }
                                });


        closeButton.addActionListener( new ActionListener()
                               {
                                   public void actionPerformed(ActionEvent ae)
                                   {
                                       // The text is cleared before hiding, so the next showing of
                                       // the reused dialog starts with an empty field.
                                       clearName(); // for next call
                                       setVisible( false);
                                   }
                               });

        contentPane.add( topPanel);
        contentPane.add( panel);

        pack();
        setLocationRelativeTo( frame);
    }

    // editing is disabled while running or cycling
    void updateEnabled()
    {
        // Only the name field and Delete button follow this flag; Close and Help stay usable while
        // the program runs or cycles.
        boolean enable = true;
        if ( MainFrame.isRunning() || MainFrame.isCycling())
        {
            enable = false;
        }

        nameField.setEnabled( enable);
        deleteButton.setEnabled( enable);
    }

    private void clearName()
    {
        nameField.setText( "");
    }

    private void deleteProperty( Register property)
    {
        // The prompt shows the exact stored name, e.g. "Deleting property [temp] now? ".
        String q = "Deleting property [" + property.getName() + "] now? ";
        int i = Dialogs.showYesNo( dialog, q, "Delete an Environment Property");
        // Only an explicit Yes deletes; No, or closing the prompt, leaves the property and the
        // statement dialog as they were.
        if ( i ==  JOptionPane.YES_OPTION)
        {
            // Removal is by name, so it happens before the statement dialog check and does not
            // depend on whether that dialog is visible.
            EnvData.removeProperty( property.getName());

            // A hidden statement dialog is not checked and keeps its binding.
            if ( ! MainFrame.getStatementDialog().isVisible()) return;

            Register currentUpdated = null; // property currently bound to the StatementDialog
            // A statement dialog bound to the deleted property, matched by name, is unbound and
            // hidden. One bound to another property is left as it is.
            if ( (currentUpdated = MainFrame.getStatementDialog().getLabelProperty()) != null)
            {
                if ( currentUpdated.getName().equals( property.getName()))
                {
                    MainFrame.getStatementDialog().setLabelProperty( null);
                    MainFrame.getStatementDialog().setVisible( false);
                }
            }

            return;
        }
    }
}
