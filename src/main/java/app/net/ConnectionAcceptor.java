/*
 * Listens on the port, and optionally the host, from the current slave settings. It starts a
 * daemon ClientHandler thread for each accepted socket and keeps it in a list. accept waits at
 * most one second, so MainFrame cancellation is checked between waits; on cancellation every
 * started handler is interrupted. However the loop ends, the server socket is closed and an
 * ErrorReporter with the status text is queued on the Swing event thread.
 */
package app.net;

import app.serial.ErrorReporter;

import app.ui.MainFrame;

import app.ui2.Dialogs;

import data.ModbusSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Accepts client connections on the simulator server socket
 * 
 */ 
public class ConnectionAcceptor extends Thread
{

   /**
    * Handlers are only added, never removed, so the list holds every handler started by this
    * acceptor.
    */
   ArrayList handlers = new ArrayList();
   ServerSocket serverSocket = null;
   JFrame frame;
   /**
    * Stays empty unless the loop ends by cancellation or an IOException.
    */
   String status;
   String errorTitle;
   String name;

   public ConnectionAcceptor(String name, JFrame frame) {
         this.frame = frame;
         status = "";
         errorTitle = Dialogs.getErrorTitle();
         this.name = name;
   }

   public void run() {
      ModbusSettings ms = MainFrame.getCurrentSlave();
      try {
         // An empty host binds the wildcard address, so all local interfaces are used; the backlog
         // is 5 in both cases.
         if (ms.getHost().equals("")) {
           serverSocket = new ServerSocket(ms.getPort(), 5);
         }
         else {
           serverSocket = 
              new ServerSocket(ms.getPort(), 5, 
                               InetAddress.getByName(ms.getHost()));
         }
         Socket socket = null;
         ClientHandler clientHandler = null;
         for (;;) {
           if (MainFrame.isCancelled()) {
              // Thrown here only to leave the loop through the cancellation handler below.
              throw new InterruptedException("Disconnecting");
           }
           socket = null;
           clientHandler = null;
           // SocketTimeoutException is an InterruptedIOException, so each one-second timeout just
           // restarts the loop and rechecks cancellation.
           serverSocket.setSoTimeout(1000);
           try {
               socket = serverSocket.accept();
           } catch (InterruptedIOException e) {
              continue;
           }
           try {
              clientHandler = new ClientHandler(frame, socket);
           } catch (IOException ie) {
             // Only this client is dropped; the dialog is shown from this thread and accepting
             // continues.
             closeQuietly(socket);
             Dialogs.showMessage(frame, errorText(ie), errorTitle);
             continue;
           }
           clientHandler.setDaemon(true);
           clientHandler.start();
           // Daemon status keeps handler threads from holding the JVM open.
           handlers.add(clientHandler);
         }
      }
      catch (InterruptedException ie) {
        status = "User Disconnected";
        Iterator iter = handlers.listIterator();
        while (iter.hasNext()) {
           ClientHandler h = (ClientHandler)iter.next();
           // Interrupt only signals the handlers; each stops at its next isInterrupted check.
           h.interrupt();
        }
         
      }
      catch (IOException ie) {
        status = "Socket Connection Error:\n" + errorText(ie);
      }
      finally {
         // Runs on every exit path, including an IOException from the ServerSocket constructor,
         // when serverSocket is still null.
         closeQuietly(serverSocket);
         SwingUtilities.invokeLater(
         new ErrorReporter(status, errorTitle, frame, false));
      }
   }

     /**
      * A null exception message becomes an empty string.
      */
     private String errorText(Exception e) {
        String errorText = "";
        if (e.getMessage() != null) {
          errorText = e.getMessage();
        }
        return errorText;
     }

    /**
     * Accepts both socket types so the one helper can close the server socket and client sockets.
     */
    private synchronized void closeQuietly(Object socket) {
        try {
           if (socket != null) {
              if (socket instanceof ServerSocket) {
                 ((ServerSocket)socket).close();
              }
              else if (socket instanceof Socket) {
                 ((Socket)socket).close();
              }
           }
        } catch (IOException ie) {
         //----ignore exception during close
        }
    }
}
