package no.callalia.departurenotify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import no.callalia.javaais.asm.MetHyd11;
import no.callalia.javaais.asm.MetHyd31;

public class WeatherDispatcher {

	private static WeatherDispatcher theInstance;
	
	private DatagramSocket socket;
	/**
	 * When false, both dispatch methods return silently, so no packet is ever sent for the
	 * lifetime of this object.
	 */
	private boolean socketCreated = false;
	
	/**
	 * Get static singleton-class
	 * @return singleton class-instance
	 */
	public static WeatherDispatcher getInstance() {
		// Lazy creation without synchronization: concurrent first calls can each build an
		// instance, each opening its own socket.
		if (theInstance == null)
			theInstance = new WeatherDispatcher();
		return theInstance;
	}
	
	/**
	 * Initiate datagram socket. Signals constructed object by socketCreated.
	 */
	public WeatherDispatcher() {
		try {
			// Bound to an ephemeral local port; used only for sending, never for receiving.
			socket = new DatagramSocket();
			socketCreated = true;
		} catch (Exception e) {
			socketCreated = false;
			System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to create UDP socket to localhost");
		}
	}

	/**
	 * Send Met-Hyd-31 messages to listening remote host on port 21799 (localhost, UDP)
	 * @param atonName TX name
	 * @param area Area of Met-Hyd-31 report
	 * @param report Met-Hyd-31 report
	 */
	public void dispatchMetHyd31ToRegClient(String atonName, String area, MetHyd31 report) {
		if (socketCreated) {
			try {
				// Payload is two "key; value" lines followed by the report text, e.g. "area;
				// A\naton; B\n" plus report.toString().
				String msg = "area; " + area + "\naton; " + atonName + "\n" + report.toString();
				// Encoded with the platform default charset, so non-ASCII names may differ in
				// bytes between hosts.
				byte[] bytes = msg.getBytes();
				int length = bytes.length;
				int port = 21799;
				InetAddress address = InetAddress.getByName("localhost");
				DatagramPacket packet = new DatagramPacket(bytes, length, address, port);
				// UDP gives no delivery confirmation; a missing listener on 21799 usually goes
				// unnoticed here.
				socket.send(packet);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to send weather message to remote host");
			}
		}
	}

	/**
	 * Send Met-Hyd-11 messages to listening remote host on port 21799 (localhost, UDP)
	 * @param atonName TX name
	 * @param area Area of Met-Hyd-11 report
	 * @param report Met-Hyd-11 report
	 */
	public void dispatchMetHyd11ToRegClient(String atonName, String area, MetHyd11 report) {
		if (socketCreated) {
			try {
				String msg = "area; " + area + "\naton; " + atonName + "\n" + report.toString();
				byte[] bytes = msg.getBytes();
				int length = bytes.length;
				int port = 21799;
				InetAddress address = InetAddress.getByName("localhost");
				DatagramPacket packet = new DatagramPacket(bytes, length, address, port);
				socket.send(packet);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Unable to send weather message to remote host");
			}
		}
	}
	
}
