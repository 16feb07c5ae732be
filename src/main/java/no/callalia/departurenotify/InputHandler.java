package no.callalia.departurenotify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

/**
 * This program's end of the link with the registration system: a server socket on localhost that
 * reads one request line per connection and answers one line. The first getInstance call starts
 * it. The gate state words are the requests this program sends to the registration system
 * (AutomaticGateListener, port 3503).
 */
public class InputHandler {

    public static final int PORT = 3502;
    public static final String PROTOCOL_REQUEST_HELLO = "HELLO";
    /** Asks for the public names of the safe passages the vessel is in, answered ';'-separated. */
    public static final String PROTOCOL_REQUEST_TRASE_LIST = "GET_TRASE_LIST";
    public static final String PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN = "AUTOMATIC_GATE_OPEN";
    public static final String PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED = "AUTOMATIC_GATE_CLOSED";
    public static final String PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN = "AUTOMATIC_GATE_UNKNOWN";
    public static final String PROTOCOL_REPLY_SUCCESS = "SUCCESS";
    public static final String PROTOCOL_REPLY_FAILURE = "FAILURE";
    /** Set by the first HELLO; gate states are sent to the registration system only after it. */
    public static volatile boolean FIRST_HELLO_RECEIVED = false;

    private static InputHandler theInstance;

    public static synchronized InputHandler getInstance() {
        if (theInstance == null) {
            theInstance = new InputHandler();
        }
        return theInstance;
    }

    private InputHandler() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listen();
            }
        });
        thread.start();
    }

    private void listen() {
        try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Listening for the registration system on port " + PORT);
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(1000 * 30);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    String request = reader.readLine();
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Request from the registration system: " + request);
                    writer.write(reply(request));
                    writer.newLine();
                    writer.flush();
                } catch (Exception e) {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Registration system connection failed: " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to listen on port " + PORT + ": " + e);
        }
    }

    private String reply(String request) {
        try {
            if (PROTOCOL_REQUEST_HELLO.equals(request)) {
                FIRST_HELLO_RECEIVED = true;
                if (Context.AUTOMATIC_GATE_INTEGRATION) {
                    AutomaticGateListener.getInstance().dispatchCurrentStateToRegSystem();
                }
                return PROTOCOL_REPLY_SUCCESS;
            }
            if (PROTOCOL_REQUEST_TRASE_LIST.equals(request)) {
                return String.join(";", NMEAHandler.getInstance().getTraseListInside());
            }
        } catch (Exception e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to answer " + request + ": " + e);
        }
        return PROTOCOL_REPLY_FAILURE;
    }
}
