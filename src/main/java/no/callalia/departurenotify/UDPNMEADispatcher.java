/*
 * Sends text messages over UDP to a list of receivers. One DatagramSocket, created when the
 * singleton is first built, serves every send. Context.DISPATCH_IP and Context.DISPATCH_PORT are
 * semicolon-separated lists matched by index and reread on each send. A host written with a
 * leading '*' receives the message wrapped with a send time and the own ship's user ID.
 */
package no.callalia.departurenotify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class UDPNMEADispatcher {
    
    private static UDPNMEADispatcher theInstance;
    private DatagramSocket socket;
    private boolean socketCreated = false;
    
    public static UDPNMEADispatcher getInstance() {
        if (theInstance == null) {
            theInstance = new UDPNMEADispatcher();
        }
        return theInstance;
    }

    private UDPNMEADispatcher() {
        try {
            this.socket = new DatagramSocket();
            socketCreated = true;

            // The ports list needs at least as many entries as the IP list; otherwise the index
            // error lands in the catch below and every later send is skipped.
            String[] ips = Context.DISPATCH_IP.split(";");
            String[] ports = Context.DISPATCH_PORT.split(";");
            
            for (int i = 0; i < ips.length; i++) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString()
                        + " Socket to remote host " + ips[i] + " is created on port " + ports[i]);
            }
            
        } catch (Exception e) {
            socketCreated = false;
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString()
                    + " Unable to create UDP socket to remote host");
        }

    }

    public void dispatchDataToRemoteServer(String message) {
        // If the socket could not be created, messages are dropped with no log.
        if (socketCreated) {
            String[] ips = Context.DISPATCH_IP.split(";");
            String[] ports = Context.DISPATCH_PORT.split(";");

            // Each host has its own try, so one that fails does not keep the message from the others.
            for (int i = 0; i < ips.length; i++) {
                try {
                    String ip = ips[i];

                    // Each datagram is terminated by CRLF.
                    String msg = message + "\r\n";
                    // Encoded with the platform's default charset.
                    byte[] bytes = msg.getBytes();
                    
                    // Hosts prefixed with '*' get the time-stamped, ship-tagged format
                    if (ip.startsWith("*")) {
                        msg = "SHIPLOG-TIME#" + System.currentTimeMillis() + "#" + message + "#" + NMEAHandler.getInstance().getOwnShip().getUserID() + "\r\n";
                        bytes = msg.getBytes();
                        ip = ip.substring(1);
                    }
                    
                    int length = bytes.length;

                    // A malformed port or unknown host fails only this receiver, through the
                    // per-host catch.
                    int port = Integer.parseInt(ports[i]);

                    InetAddress address = InetAddress.getByName(ip);

                    DatagramPacket packet = new DatagramPacket(bytes, length, address, port);

                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to send nmea message to remote host");
                }
            }
        }
    }
}
