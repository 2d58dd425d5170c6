package app.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import licensing.Registration;

public class AboutDialog extends JDialog {

  /**
   * Registration details. The constructor prints entries 0 to 4, and prints entry 5 only when the
   * array has exactly six entries.
   */
  String [] lines ;

  AboutDialog(JFrame parent){
    super(parent) ;
    Container contentPane = getContentPane() ;
    // Components are stacked top to bottom in the order they are added: image, name label, text
    // area, button row.
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS)) ;
    setTitle("About "+MainFrame.getAppName()) ;

    // Looked up relative to the package of BrariTra. A missing resource gives a null URL, and the
    // exception from using it is swallowed by the catch below.
    java.net.URL url = braritra.BrariTra.class.getResource("newhelp/wingpath.gif");
    java.awt.image.ImageProducer src = null ;
    try {
      src  = (java.awt.image.ImageProducer) url.getContent() ;
    } catch (Exception e) {}

    java.awt.Image imgSrc = Toolkit.getDefaultToolkit().createImage(src);
    ImageCanvas canvas = new ImageCanvas(imgSrc) ;

    JPanel imPanel = new JPanel() ;
    imPanel.setSize(300, 100) ;
    imPanel.setLayout(new BoxLayout(imPanel, BoxLayout.Y_AXIS)) ;
    imPanel.setBackground(Color.white) ;
    imPanel.add(canvas) ;

    JPanel panel1 = new JPanel() ;
    panel1.setBackground(Color.white) ;
    JLabel label = new JLabel(MainFrame.getAppName()+" 1.03") ;
    label.setFont(label.getFont().deriveFont(Font.BOLD, 20F)) ;
    panel1.add(label) ;
    // the image panel above the name panel
    contentPane.add(imPanel);
    contentPane.add(panel1) ;
    JTextArea area = new JTextArea(20,45) ;

    area.setEditable(false) ;
    // Needs at least five entries, or the reads of lines[0] to lines[4] below throw
    // ArrayIndexOutOfBoundsException.
    lines = Registration.getRegistrationDetails(28) ;

    area.append("\n                                 ") ;
    area.append("Copyright (C) Example Software 2004") ;
    area.append("\n                                             ") ;
    area.append("All Rights Reserved") ;
    area.append("\n\n                                 ") ;
    area.append(lines[0]) ;
    area.append("\n                                   ") ;
    area.append(lines[1]) ;
    area.append("\n                                   ") ;
    area.append(lines[2]) ;
    area.append("\n                                   ") ;
    area.append(lines[3]) ;
    area.append("\n                                   ") ;
    area.append(lines[4]) ;

    if(lines.length == 6) {
      area.append("\n                                 ") ;
      area.append(lines[5]) ;
    }
    area.append("\n\n                                 ") ;
    area.append("Environment:") ;
    area.append("\n                                     ") ;
    // System.getProperty throws SecurityException when a security manager denies access. The catch
    // then skips everything after the failing read, including the API check and the contact lines.
    try {
      area.append(System.getProperty("os.name")) ;
      area.append(" ") ;
      area.append(System.getProperty("os.version")) ;
      area.append(" ") ;
      area.append(System.getProperty("os.arch")) ;
      area.append("\n                                     ") ;
      area.append(System.getProperty("java.vm.vendor")) ;
      area.append(" ") ;
      area.append(System.getProperty("java.vm.version")) ;
      area.append("\n                                     ") ;
      area.append(System.getProperty("java.home")) ;
      area.append("\n                                     ") ;
      // check that Comm API is installed
      try{
        // Succeeds only if the class loader can find the class; loading it also initialises it.
        Class.forName("javax.comm.SerialPort") ;
        area.append("Communications API is installed") ;

      }catch(ClassNotFoundException ce){
        area.append("Communications API is NOT installed") ;

      }
      area.append("\n\n                                 ") ;
      area.append("Web site: http://www.vendor.example") ;
      area.append("\n                                 ") ;
      area.append("Email: support@vendor.example") ;
      area.append("\n") ;
    } catch (SecurityException e) {}

    JButton button = new JButton("Close") ;
    JPanel bPanel = new JPanel() ;
    bPanel.add(button) ;
    button.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent evt){
        AboutDialog.this.setVisible(false) ;
      }
    });

    contentPane.add(area) ;
    contentPane.add(bPanel) ;
    // Sizes the dialog from the preferred sizes of its components, including the 20-row, 45-column
    // text area.
    pack() ;
  }

  public void reloadText() {
    lines = Registration.getRegistrationDetails(28) ;
  }
}
