/*
 * Shows HTML help pages, loaded as resources of the given class under newhelp/, in a read-only
 * pane with Back and Forward buttons like a browser. showPage opens a page and starts a new
 * history, and both history stacks are created there, so it has to run before any navigation.
 * Activated links with jar or file URLs push the current page onto the back stack. Back and
 * Forward move pages between the two stacks and reload them through loadPage, which resolves page
 * names with resolveUrl. The parent frame and the resource class are static, so all instances
 * share whichever ones were given last.
 */
package app.ui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import app.ui2.Dialogs;

/**
 * Displays the help system pages in a dialog window.
 */
public class HelpDialog extends JDialog {
    //------------------------------------------------------------------------
    // Members:
    Stack forwardHistory;
    /**
     * Page names, each a path relative to helpDir with an optional #anchor, that Back returns to,
     * most recent on top; null until showPage runs.
     */
    Stack backHistory;
    /**
     * Name of the displayed page in the same form; it is pushed onto a stack whenever another page
     * replaces it.
     */
    String currentPage;
    JEditorPane pageView;
    JButton backButton;
    JButton forwardButton;
    JButton closeButton;
    String helpDir = "newhelp/";
    String errorTitle;

    /**
     * Static and overwritten by each constructor call, so error boxes are owned by the most
     * recently given frame.
     */
    static JFrame parent;
    static Class helpClass;

    //------------------------------------------------------------------------
    // Constructors:

    public HelpDialog(JFrame parent, Class helpClass) {
        super();
        HelpDialog.parent = parent;
        HelpDialog.helpClass = helpClass;
        errorTitle = Dialogs.getErrorTitle();
        this.setTitle(MainFrame.getAppName() + ": Help");
        backButton = new JButton("Back");
        forwardButton = new JButton("Forward");
        closeButton = new JButton("Close");
        pageView = new JEditorPane();
        pageView.setEditable(false);
        pageView.setEditorKit(new HTMLEditorKit());

        JPanel buttons = new JPanel();
        JPanel pane = new JPanel();
        buttons.add(backButton);
        buttons.add(forwardButton);
        buttons.add(closeButton);
        pane.add(new JScrollPane(pageView));
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
        Container content = this.getContentPane();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(buttons);
        content.add(pane);
        this.setSize(800, 500);

        // Events:
        // Hyperlinks:
        pageView.addHyperlinkListener(
            new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    String newPageUrl = "";
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        String protocol = e.getURL().getProtocol();
                        // Links with any other protocol, such as http, are ignored and leave both
                        // the page and the history untouched.
                        if (!protocol.equals("jar") && !protocol.equals("file")) {
                            return;
                        } else {
                            try {
                                backHistory.push(currentPage);
                                backButton.setEnabled(true);
                                // The description is the href text as written in the page, e.g.
                                // "registers.html#register_editing", which is what Back and
                                // Forward later pass to resolveUrl; the pane itself loads the
                                // already resolved URL.
                                newPageUrl = e.getDescription();
                                currentPage = newPageUrl;
                                pageView.setPage(e.getURL());
                            } catch (IOException io) {
                                String errorMessage = "Can't display page: "
                                    + helpDir + newPageUrl;
                                Dialogs.showMessage(HelpDialog.parent, errorMessage, errorTitle);
                                // Undoes the push above so the failed link never enters the
                                // history, and disables Back again if the stack is now empty.
                                currentPage = (String) backHistory.pop();
                                backButton.setEnabled(!backHistory.isEmpty());
                            }
                        }
                    }
                }
            }
        );
        // Navigation buttons:
        backButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String url = "";
                    try {
                        if (backHistory.size() < 1) {
                            return;
                        }
                        // Popping the last entry leaves nothing to go back to, so the button is
                        // disabled ahead of the pop.
                        if (backHistory.size() == 1) {
                            backButton.setEnabled(false);
                        }
                        // The page being left becomes the top of the forward stack, so Forward
                        // returns to it.
                        forwardHistory.push(currentPage);
                        forwardButton.setEnabled(true);
                        url = (String)backHistory.pop();
                        currentPage = url;
                        loadPage(url);
                    } catch (IOException io) {
                        // loadPage has already shown the error message.
                        return;
                    }
                }
            }
        );
        forwardButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String url = "";
                    try {
                        if (forwardHistory.size() < 1) {
                            return;
                        }
                        // Mirrors Back: when the last forward entry is taken, Forward is disabled.
                        if (forwardHistory.size() == 1) {
                            forwardButton.setEnabled(false);
                        }
                        backHistory.push(currentPage);
                        backButton.setEnabled(true);
                        url = (String)forwardHistory.pop();
                        currentPage = url;
                        loadPage(url);
                    } catch (IOException io) {
                        return;
                    }
                }
            }
        );
        closeButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                }
            }
        );
    }

    //------------------------------------------------------------------------
    // Methods:
    void showPage(String page) {
        // Each call drops all earlier history, so both buttons start out disabled.
        backHistory = new Stack();
        forwardHistory = new Stack();
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        try {
            loadPage(page);
            // currentPage is set and the dialog shown only after a successful load; on failure the
            // dialog stays as it was.
            currentPage = page;
            setVisible(true);
        } catch (IOException e) {
            return;
        }
    }

    private void loadPage(String page) throws IOException {
        URL url = null;
        try {
            url = resolveUrl(page);
            pageView.setPage(url);
        } catch (IOException e) {
            String errorMessage = "Can't display page: " + helpDir + page;
            Dialogs.showMessage(parent, errorMessage, errorTitle);
            // Rethrows after showing the message, so showPage returns before setting currentPage
            // or showing the dialog.
            throw e;
        }
    }

    private URL resolveUrl(String baseUrl) throws IOException {
        String refString = baseUrl;        // base url to the page
        String link = "";                  // link to the specific section within the page
        URL url = null;

        // Parse baseUrl up to '#'
        for (int i = 0; i < baseUrl.length(); i++) {
            if (baseUrl.charAt(i) == '#') {
                refString = baseUrl.substring(0, i);
                link = baseUrl.substring(i);
            }
        }
        // Finds the page on the classpath relative to helpClass, under the helpDir prefix.
        url = helpClass.getResource(helpDir + refString);
        if (!link.equals("")) {
            // Resolving the anchor against the page URL gives the same resource with the fragment
            // added.
            url = new URL(url, link);
        }
        return url;
    }
}
