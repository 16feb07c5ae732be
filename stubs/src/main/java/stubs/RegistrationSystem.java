// Stand-in for the registration system, the other program on the ship's PC: it receives the gate
// state lines of AutomaticGateListener on localhost:3503 and says hello to this program's InputHandler.
package stubs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;

import no.callalia.departurenotify.InputHandler;

/**
 * Starts as {@code java -cp target/departurenotify.jar stubs.RegistrationSystem [trase]}. Listens on
 * localhost:3503, prints each line it receives and answers InputHandler.PROTOCOL_REPLY_SUCCESS. At
 * start it sends InputHandler.PROTOCOL_REQUEST_HELLO to localhost:InputHandler.PORT (retrying while
 * the program is not up) and, with the argument "trase", then asks for the trase list.
 */
public class RegistrationSystem {

    public static void main(String[] args) throws Exception {
        final ServerSocket server = new ServerSocket(3503, 50, InetAddress.getByName("localhost"));
        log("Listening on localhost:3503");
        Thread listener = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                        String line = reader.readLine();
                        if (line != null) {
                            log("Received -> " + line);
                            writer.write(InputHandler.PROTOCOL_REPLY_SUCCESS);
                            writer.newLine();
                            writer.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        listener.start();

        String reply = null;
        for (int i = 0; i < 30 && reply == null; i++) {
            try {
                reply = request(InputHandler.PROTOCOL_REQUEST_HELLO);
            } catch (Exception e) {
                log("Program not reachable on localhost:" + InputHandler.PORT + " (" + e.getMessage() + "), retrying in 2 seconds");
                Thread.sleep(2000);
            }
        }
        if (reply == null) {
            log("No reply to hello, giving up on it");
        } else if (args.length > 0 && args[0].equals("trase")) {
            request(InputHandler.PROTOCOL_REQUEST_TRASE_LIST);
        }
    }

    /** Sends one line on a new connection to InputHandler and returns the one-line reply. */
    private static String request(String text) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), InputHandler.PORT)) {
            socket.setSoTimeout(10000);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer.write(text);
            writer.newLine();
            writer.flush();
            String reply = reader.readLine();
            log("Sent " + text + ", reply -> " + reply);
            return reply;
        }
    }

    private static void log(String text) {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " " + text);
    }
}
