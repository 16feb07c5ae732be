/*
 * Reads NMEA text lines on its own thread, either from a serial port or from UDP datagrams. Each
 * line goes to the NMEA decoder, optionally to the settings display, and optionally on to a remote
 * server through UDPNMEADispatcher. The constructor stores the source type and starts the thread
 * at once, and run calls the matching monitor method. Both monitors end by calling reconnect,
 * which waits ten seconds and then starts a new thread running the same monitor.
 */
package no.callalia.departurenotify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class DataListener implements Runnable {
    
    /**
     * Values accepted by run; any other type makes run return without reading anything.
     */
    public static final int TYPE_UDP = 1;
    public static final int TYPE_SERIAL = 2;
    private int currentType;
    private int currentPort;
    private boolean listen;

    private DatagramSocket udpSocket;

    /**
     * Starts reading immediately; port is used only for the UDP source.
     */
    public DataListener(int type, int port) {
        this.currentPort = port;
        this.currentType = type;
        Thread t = new Thread(this);
        t.start();
    }

    private void reconnect() {
        try {
            Thread t = new Thread(this);
            Thread.sleep(1000 * 10);
            t.start();
        } catch (InterruptedException ex) {
            Logger.getLogger(DataListener.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void monitorSerial() {

        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Opening " + Context.SELECTED_NMEA_SERIAL_PORT + " for NMEA read...");
        try {

            listen = true;

            SerialPort sPort = null;

            // With centralized COM, the port already opened by IOBoardCOM is shared instead of
            // opening one here. That port is null if IOBoardCOM failed to open it, and the read
            // then ends in the exception handlers below.
            if (Context.CENTRALIZED_COM) {
                sPort = IOBoardCOM.getInstance().getSerialPort();
            } else {
                CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.SELECTED_NMEA_SERIAL_PORT);
                sPort = (SerialPort) comPort.open("Read", 2000);
                // 38400 baud, 8 data bits, 1 stop bit, no parity.
                sPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            }

            try {

                StringBuffer sb = new StringBuffer();
                while (listen) {
                    int nextByte = sPort.getInputStream().read();
                    char c = (char) nextByte;

                    if (c == '\r' || nextByte == -1) {
                        // Ignored, line is processed on \n.
                    } else if (c == '\n') {
                        // New line, process command
                        String line = sb.toString();
                        // Carriage returns were skipped above, and trimming plus removing every
                        // space gives the sentence text passed on below.
                        line = line.trim().replace(" ", "");

                        // Forward data to display
                        if (SettingsFrame.DROP_DATA) {
                            SettingsFrame.getInstance().appendNMEADateToDisplay(line);
                        }
                        
                        // Dispatch to NMEA decoder
                        NMEAHandler.getInstance().setNMEAData(line);

                        // Dispatch NMEA via UDP
                        if (Context.DISPATCH_NMEA) {
                            if(Context.DISPATCH_ALL_NMEA == true) {
                                UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(line);
                            }
                            else if(line.contains("AIVDO")) { // Only AIVDO...
                                UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(line);
                            }
                        }

                        // Reset buffer for new command
                        sb = new StringBuffer();
                    } else {
                        // Non-control data -> buffer
                        sb.append(c);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Closes the port even when it is the one shared through IOBoardCOM.
                sPort.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        reconnect();
    }

    public void monitorUDPSocket(int port) {
        listen = true;

        try {
            udpSocket = new DatagramSocket(port);
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " UDP Socket created on port " + port);
        } catch (Exception ex) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to create UDP socket on port " + port);
            ex.printStackTrace();
            // Clearing listen keeps the receive loops below from running on a socket that was never
            // created, so the listener goes on to the clean-up and reconnect.
            listen = false;
        }

        try {
            while (listen) {
                // The line buffer survives across packets, so a sentence split over two datagrams
                // is joined before its CR.
                StringBuffer sb = new StringBuffer();
                while (listen) {
                    try {
                        // A new 1024-byte buffer per packet; receive truncates longer datagrams to
                        // that size.
                        byte[] data = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        udpSocket.receive(packet);

                        // Read UDP packet
                        byte[] b = packet.getData();

                        // Walks only the packet.getLength() bytes received, so no unused zero
                        // bytes come between the parts of a sentence split over two datagrams.
                        for (int i = 0; i < packet.getLength(); i++) {
                            int nextByte = b[i];
                            sb.append((char) nextByte);

                            // UDP lines end at CR; a following LF begins the next buffer and is
                            // removed by trim.
                            if (nextByte == '\r') {
                                // New line, process command
                                String line = sb.toString();
                                line = line.trim();

                                // Forward data to display
                                if (SettingsFrame.DROP_DATA) {
                                    SettingsFrame.getInstance().appendNMEADateToDisplay(line);
                                }
                                
                                // Dispatch to NMEA decoder
                                NMEAHandler.getInstance().setNMEAData(line);

                                // Dispatch NMEA via UDP
                                if (Context.DISPATCH_NMEA) {
                                    if(Context.DISPATCH_ALL_NMEA == true) {
                                        UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(line);
                                    }
                                    else if(line.contains("AIVDO")) { // Only AIVDO...
                                        UDPNMEADispatcher.getInstance().dispatchDataToRemoteServer(line);
                                    }
                                }

                                // Reset buffer for new command
                                sb = new StringBuffer();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A receive error ends both loops, so the socket is closed and made anew.
                        listen = false;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Clean up UDP listener
        try {
            udpSocket.close();
            udpSocket.disconnect();
        }
        catch(Exception e) {};
        
        // Starts a new listener after ten seconds, which creates the socket on the same port
        // again.
        reconnect();
    }

    public void run() {
        if (currentType == TYPE_UDP) {
            monitorUDPSocket(currentPort);
        } else if (currentType == TYPE_SERIAL) {
            monitorSerial();
        }
    }

}
