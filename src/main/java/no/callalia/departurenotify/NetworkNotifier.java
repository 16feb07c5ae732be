package no.callalia.departurenotify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

/**
 * Sends one message as a UDP datagram to a listener at host:port. The constructor starts the
 * sending thread and returns at once.
 */
public class NetworkNotifier {

    public NetworkNotifier(final String host, final int port, final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] bytes = message.getBytes();
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Sent " + message + " to " + host + ":" + port);
                } catch (Exception e) {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send " + message + " to " + host + ":" + port + ": " + e);
                }
            }
        });
        thread.start();
    }
}
