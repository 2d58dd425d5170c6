/*
 * Serves one accepted client socket on its own thread. The constructor picks the packet format
 * named by the current slave settings, wraps the socket in a SocketConnection and builds a
 * SlaveConnection that logs to the trace dialog. run then loops: it receives a request, hands it
 * to the device list, and sends back either the response or an exception response carrying the
 * thrown code. The loop ends on interrupt, on MainFrame cancellation or on a CLOSED
 * ModbusException, and the socket is then closed.
 */
package app.net;

import app.ui.MainFrame;

import connection.Connection;
import connection.SocketConnection;

import data.ModbusSettings;

import modbus.lib.slave.protocol.AsciiPacketFormat;
import modbus.lib.slave.protocol.ModbusException;
import modbus.lib.slave.protocol.PacketFormat;
import modbus.lib.slave.protocol.SlaveConnection;
import modbus.lib.slave.protocol.ModbusRequest;
import modbus.lib.slave.protocol.ModbusResponse;
import modbus.lib.slave.protocol.RtuPacketFormat;
import modbus.lib.slave.protocol.TcpPacketFormat;

import java.io.IOException;
import java.net.Socket;

import javax.swing.JFrame;

/**
 * Handles a client connection to the simulator server socket
 */
public class ClientHandler extends Thread
{
    JFrame frame;
    Socket socket;
    Connection connection;
    /**
     * Chosen once, at construction, from the settings current at that moment; later settings
     * changes do not affect a running handler.
     */
    PacketFormat protocol;
    SlaveConnection master;

    public ClientHandler(JFrame frame, Socket s) throws IOException {
        this.frame = frame;
        socket = s;

        protocol = createProtocol();

        // A failure here reaches the caller; ConnectionAcceptor reacts by closing the socket and
        // showing the message.
        try {
            connection = new SocketConnection(s);
            connection.setTimeout(1000);
        } catch (IOException e) {
            throw e;
        }

        master = new SlaveConnection(connection, protocol);
        master.setLogger(MainFrame.getTraceDialog());

    }

    /**
     * The match is case-sensitive, so "TCP" gives TcpPacketFormat but "tcp" throws
     * IllegalArgumentException, which is unchecked and not covered by the constructor's
     * IOException.
     */
    private PacketFormat createProtocol() {
        PacketFormat rc;

        ModbusSettings ms = MainFrame.getCurrentSlave();
        String protocolName = ms.getProtocol();

        if (protocolName.equals("TCP") ) {
            rc = new TcpPacketFormat() ;
        }
        else if (protocolName.equals("RTU")) {
            rc = new RtuPacketFormat() ;
        }
        else if (protocolName.equals("ASCII")) {
            rc = new AsciiPacketFormat() ;
        }
        else {
           throw new IllegalArgumentException ("Unknown Packet" + protocolName);
        }

        return rc;
    }

    // runs until interrupted, cancelled, or a protocol error with code 10
    public void run () {
         for (;;) {
            try {

               if (isInterrupted()) {
                  break;
               }
               if (MainFrame.isCancelled()) {
                  break;
               }

               ModbusRequest query = this.master.receiveRequest();
               ModbusResponse response = null;

               // A ModbusException from processing is answered with an exception response rather
               // than ending the loop.
               try {
                  response = (MainFrame.getDeviceList().
                              processRequest(query));
               } catch (ModbusException pe) {
                        // In Modbus, unit id 0 is a broadcast address and gets no reply, so
                        // response stays null and nothing is sent below.
                        if (query.getUnitId() == 0) {
                           // no reply for unit id 0
                        }
                        else {
                          response = query.createExceptionResponse( pe.getCode());
                        }
               }

               if (response != null) {
                  this.master.sendResponse(response);
               }
            }
            catch (ModbusException se) {
               // Any other code is ignored, and the loop returns to the interrupt and cancel
               // checks before the next receive.
               if ( se.getCode() == ModbusException.CLOSED) {
                  break;
               }
            }
         }
         closeQuietly(socket);
    }

    private synchronized void closeQuietly(Socket socket) {
        try {
           if (socket != null) {
              socket.close();
           }
        }catch (IOException ie) {
         //----ignore exception during close
        }
    }

}
