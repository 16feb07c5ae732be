/*
 * Watches an automatic gate over a serial line by writing a fixed text at a steady interval. The
 * gate counts as closed while that same text keeps arriving on the input, and as open once it
 * stops. monitorSerial runs on its own thread, reads lines and stamps lastMessageReceived, while
 * the send routine thread writes the text and compares that stamp with the current time to derive
 * gateClosed. Only a change of that state is pushed out: to the registration system over a
 * localhost socket, to the web server over HTTPS, and to the GUI widget. The state is written to a
 * file at shutdown and read back at startup if the file is fresh, so a quick restart keeps the
 * last known state.
 */
package no.callalia.departurenotify;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.SwingUtilities;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;

public class AutomaticGateListener implements Runnable {

    /**
     * Keeps the serial read loop and its send routine going; it is set true when monitoring starts,
     * checked before each byte is read and each message is sent, and cleared when the port is lost.
     */
    private volatile boolean listen;
    /**
     * True while a server send thread is running, so a second change during that time does not
     * start another send.
     */
    private boolean isSending = false;
    private final String message = "THIS_IS_A_MESSAGE";
    /**
     * Time in milliseconds of the last line equal to message; the read loop writes it and the send
     * routine thread reads it.
     */
    long lastMessageReceived = 0;
    /**
     * Null until the first evaluation or a restored file value. Afterwards it is true when
     * messages arrived recently and false otherwise, before any inversion setting is applied.
     */
    public Boolean gateClosed = null;
    /**
     * Becomes true on the first state change, or when a recent state is restored from file. Until
     * then the registration system is told the state is unknown and nothing is written at
     * shutdown.
     */
    private boolean firstUpdateSent = false;

    public static AutomaticGateListener theInstance = null;

    /**
     * Creates the instance on first call, and the constructor starts the monitoring thread, so the
     * first getInstance call starts the whole gate monitoring.
     */
    public static AutomaticGateListener getInstance() {
        if (theInstance == null) {
            theInstance = new AutomaticGateListener();
        }
        return theInstance;
    }

    /**
     * Starts serial monitoring on a new thread, then restores the saved state, then registers a
     * hook that saves the state when the JVM exits.
     */
    private AutomaticGateListener() {
        new Thread(this).start();// Spawn thread
        readGateStateFromFile(); // Read last state from file (if recent enough)
        // Add shutdown hook to write gate state to file
        Runtime.getRuntime().addShutdownHook(new Thread() {

            public void run() {
                try {
                    writeGateStateToFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Starts a thread that loops while listen is set: write message plus a newline, wait the send
     * interval, then decide the gate state from how long ago the last matching line arrived.
     * Exceptions such as a failed write are printed and the loop carries on until the port is lost.
     */
    private void startSendRoutine(final OutputStream out) throws Exception {

        Runnable run = new Runnable() {
            public void run() {

                while (listen) {
                    try {
                        String s = message + "\n";
                        out.write(s.getBytes());
                        out.flush();

                        Thread.sleep(Context.AUTOMATIC_GATE_MSG_SEND_INTERVAL);

                        // Analyze last reception
                        boolean sendUpdate = false;
                        // With a window of 3000 ms, a message last received 2000 ms ago leaves now
                        // minus 3000 below lastMessageReceived, so the gate counts as closed;
                        // after 4000 ms without one it counts as open. An update is sent only when
                        // a known previous state flips, so the first evaluation, with gateClosed
                        // still null, sends nothing.
                        if ((System.currentTimeMillis() - Context.AUTOMATIC_GATE_MIN_NOT_REC_MSG) < lastMessageReceived) {
                            // Communication is ok!
                            if (gateClosed != null && gateClosed == false) {
                                sendUpdate = true;
                            }
                            gateClosed = true;
                        } else {
                            // No recent message received, gate is open...
                            if (gateClosed != null && gateClosed == true) {
                                sendUpdate = true;
                            }
                            gateClosed = false;
                        }
                        if (sendUpdate == true) {
                            // Marks that a real state is known, which switches
                            // dispatchCurrentStateToRegSystem from unknown to open or closed.
                            firstUpdateSent = true;
                            dispatchCurrentStateToRegSystem(); // For registrations system
                            sendGateStateChangeToServer(); // For web services
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        Thread t = new Thread(run);
        t.start();

    }

    /**
     * Does nothing unless dispatch to the registration system is enabled; otherwise it sends
     * unknown until a state is known.
     */
    public void dispatchCurrentStateToRegSystem() {

        // Attempt to dispatch current state to registrations system
        if (Context.AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM) {
            if (firstUpdateSent) {
                // Unboxing needs gateClosed to be non-null; firstUpdateSent is only set true where
                // gateClosed also gets a value.
                boolean state = gateClosed;
                // With inversion on, a gate seen as closed is reported open and the reverse.
                if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                    state = !state;
                }

                fireGateStateChange(state ? InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED : InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN);
            } else {
                fireGateStateChange(InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_UNKNOWN);
            }
        }
    }

    /**
     * Overwrites the state file with true or false. It is skipped when no state change or restored
     * state has happened yet.
     */
    private void writeGateStateToFile() {
        try {
            // The ferry folder is not created here; if it is missing, opening the stream throws
            // and the exception is printed.
            File fileToSaveEvents = new File(System.getProperty("user.home") + "/ferry/automaticgatestate.txt");

            if (firstUpdateSent == true && gateClosed != null) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Writing gate state to file (" + gateClosed + ")");
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSaveEvents, false), "iso-8859-1"));
                String toFile = gateClosed + "";
                bw.write(toFile);
                bw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readGateStateFromFile() {
        File f = new File(System.getProperty("user.home") + "/ferry/automaticgatestate.txt");
        if (f.exists()) {
            long lm = f.lastModified();
            long delta = System.currentTimeMillis() - lm;

            try {
                // Use gate state if changed within last 15 seconds
                if (delta < 1000 * 15) {
                    // Treating the restored value as known lets the first differing reading
                    // trigger an update, and lets the registration system get open or closed
                    // rather than unknown.
                    firstUpdateSent = true;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    // parseBoolean gives false for anything but true, ignoring case, including an
                    // empty file where readLine returns null.
                    gateClosed = Boolean.parseBoolean(reader.readLine());
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Gate state restored ("+gateClosed+")");
                    reader.close();

                    // The widget update is posted to the Swing event thread, with the same
                    // inversion as the other widget updates.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            boolean state = gateClosed;
                            if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                                state = !state;
                            }
                            SettingsFrame.getInstance().setStateOfGate(state);
                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the protocol text on a new thread, so the caller does not block on the socket. The text
     * is dropped if InputHandler has not yet seen its first hello.
     */
    public static void fireGateStateChange(final String state) {

        TimerTask task = new java.util.TimerTask() {
            public void run() {
                if (InputHandler.FIRST_HELLO_RECEIVED) {
                    fireGateStateChangeLocalhost(state);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Opens a new connection to port 3503 on this machine for each change, writes the text as one
     * line and waits up to 30 seconds for a one-line reply. The reply counts as success only when
     * it equals PROTOCOL_REPLY_SUCCESS. If the peer closes without replying, readLine returns null
     * and the comparison throws into the catch block; the socket is closed either way.
     */
    private static void fireGateStateChangeLocalhost(String state) {
        try (Socket socket = new java.net.Socket("localhost", 3503)) {
            socket.setSoTimeout(1000 * 30);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            writer.write(state);
            writer.newLine();
            writer.flush();

            // Read reply
            String reply = reader.readLine();
            if (reply.equals(InputHandler.PROTOCOL_REPLY_SUCCESS)) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Server replied success!");
            } else {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Server replied failure -> " + reply);

            }
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendGateStateChangeToServer() {

        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Updating gate state change...");
        final long timeStamp = System.currentTimeMillis(); // For seconds since state change calculation
        // Gives docked=false for a closed gate without inversion, and docked=true with it.
        boolean state = !gateClosed; // Inverted gate state
        if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
            state = !state;
        }
        final boolean docked = state;

        // Without own-ship data there is no MMSI for the request, so the server send is skipped,
        // but the widget below is still updated.
        if (NMEAHandler.getInstance().getOwnShip() != null) {
            Runnable run = new Runnable() {

                public void run() {

                    isSending = true;
                    int maxRetries = 10;
                    int numberOfRetries = 0;
                    // After each failure the counter is raised while it is at most 10, and the
                    // loop stops once it is 11. That makes up to 12 attempts with 5 seconds
                    // between them.
                    long waitTimeBetweenRetries = 1000 * 5; // 5 seconds

                    while (true) {

                        // Number of seconds since last state change
                        int seconds = (int) ((System.currentTimeMillis() - timeStamp) / 1000);

                        try {

                            String request = "https://" + Main.SERVER_URL + "/ShiplogAPI/SetPTVesselState?" + "mmsi=" + NMEAHandler.getInstance().getOwnShip().user_ID + "&docked=" + docked + "&secondssincestatechange=" + seconds;
                            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Sending request to server -> " + request);
                            URL url = new URL(request);
                            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestProperty("Connection", "Close");

                            // The Basic authentication value is Context.USER_NAME and
                            // Context.PASSWORD joined by a colon and passed through Base64Encoder.
                            Base64Encoder enc = new Base64Encoder(Context.USER_NAME + ":" + Context.PASSWORD);
                            String sAuthHeader = "Basic " + enc.processString();
                            connection.setRequestProperty("Authorization", sAuthHeader);

                            connection.setDoOutput(true);
                            connection.connect();

                            // Getting the input stream performs the request, so a network failure
                            // or HTTP error status throws here and leads to the retry path. The
                            // reply body is only logged.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line = reader.readLine();
                            while (line != null) {
                                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Reply from server -> " + line);
                                line = reader.readLine(); // Read next line
                            }
                            reader.close();

                            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Gate message sent to server.");

                            break; // Whoo, everything went fine...

                            // Ok, no success, try more maybe....
                        } catch (Exception e) {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to send message -> " + e.getMessage());
                            try {
                                Thread.sleep(waitTimeBetweenRetries);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        // Retries reached?
                        if (numberOfRetries <= maxRetries) {
                            numberOfRetries++;
                        } else {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Max number of retries reached, packet will not be sent.");
                            break;
                        }
                    }

                    isSending = false;

                }
            };

            // Send only if not already sending...
            if (isSending == false) {
                new Thread(run).start();
            }
        }

        // Update gate widget in GUI
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // The widget shows gateClosed with the inversion applied, the opposite of the
                // docked value sent to the server.
                boolean state = gateClosed;
                if (Context.AUTOMATIC_GATE_SIGNAL_INVERT) {
                    state = !state;
                }
                SettingsFrame.getInstance().setStateOfGate(state);

            }
        });

    }

    /**
     * Blocks the current thread reading bytes from the gate port until an exception ends it. It
     * then calls reconnect, which starts a new thread running this method again.
     */
    public void monitorSerial() {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Opening " + Context.AUTOMATIC_GATE_COM + " for automatic gate read...");
        try {
            listen = true;

            SerialPort sPort = null;

            CommPortIdentifier comPort = CommPortIdentifier.getPortIdentifier(Context.AUTOMATIC_GATE_COM);
            // Opened read-write because the send routine writes on the same port; open waits up to
            // 2000 ms if the port is in use.
            sPort = (SerialPort) comPort.open("Read-Write", 2000);
            // 8 data bits, 1 stop bit and no parity, at the configured baud rate.
            sPort.setSerialPortParams((int) Context.AUTOMATIC_GATE_BAUD_RATE, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

            try {
                // OutputStream
                final OutputStream out = sPort.getOutputStream();

                // Each successful open starts a send routine thread writing to this port's output
                // stream; it ends when the port is lost.
                startSendRoutine(out); // Started routine for sending message

                StringBuffer sb = new StringBuffer();
                while (listen) {
                    int nextByte = sPort.getInputStream().read();
                    char c = (char) nextByte;

                    // For the bytes of THIS_IS_A_MESSAGE followed by CR and LF, the CR is dropped
                    // and the LF ends the line. After trimming and removing spaces, only a line
                    // exactly equal to message updates the timestamp.
                    if (c == '\r' || nextByte == -1) {
                        // CR seen -> throw out, or EOF - ignore
                    } else if (c == '\n') {
                        // LF seen -> line content available
                        String line = sb.toString();
                        line = line.trim().replace(" ", "");

                        // Debug messages
                        {
                            final String sentence = line; // Final object for inner class access
                            // Runs only when the settings window has sentence dumping enabled; the
                            // text is added on the Swing event thread.
                            if (SettingsFrame.getInstance().dumpGateSentences) {
                                Runnable run = new Runnable() {
                                    public void run() {
                                        SettingsFrame.getInstance().dumpGateSentence("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": " + sentence);
                                    }
                                };
                                SwingUtilities.invokeLater(run);
                            }
                        }

                        // Log last receipt
                        if (line.equals(message)) {
                            lastMessageReceived = System.currentTimeMillis();
                        }

                        // Clear buffer for next line
                        sb = new StringBuffer();
                    } else {
                        // Normal char seen, append to buffer
                        sb.append(c);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                // Ends this port's send routine and closes the port so that the next connection
                // attempt can open it again.
                listen = false;
                sPort.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Will only reach here if connection is lost
        reconnect();
    }

    /**
     * Sleeps 10 seconds on the current thread, then starts a new thread running run; the old
     * thread then returns and ends.
     */
    private void reconnect() {
        try {
            Thread t = new Thread(this);
            Thread.sleep(1000 * 10);
            t.start();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void run() {
        monitorSerial();
    }
}
