package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The automatic gate on its pty, state changes to the registration system and the window; InputHandler's replies. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GateTest {

    static Process pty;
    static ServerSocket registration;
    /**
     * A copy-on-write list, because the accept thread adds to it while the tests read it.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile, because the gate thread reads it while the tests write it.
     */
    static volatile boolean echo = true;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        loadSettings();
        writeAreaFiles("", "", "");
        Context.loadAreaInformationFromFile();
        Context.AUTOMATIC_GATE_INTEGRATION = true;
        Context.AUTOMATIC_GATE_COM = "ttyS84";
        Context.AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM = true;
        Context.AUTOMATIC_GATE_MSG_SEND_INTERVAL = 300;
        Context.AUTOMATIC_GATE_MIN_NOT_REC_MSG = 900;
        // Nothing listens on this port, so every HTTPS send fails.
        Main.SERVER_URL = "localhost:18289"; // nothing listens: the HTTPS send fails and retries
        showWindow();
        NMEAHandler.getInstance();

        // The registration system: records each line and answers SUCCESS.
        registration = new ServerSocket(3503);
        daemon(() -> {
            while (true) {
                // Handles one connection at a time. Each connection gives exactly one line, and
                // try-with-resources closes the socket after the reply.
                try (Socket s = registration.accept()) {
                    received.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    new PrintWriter(s.getOutputStream(), true).println(InputHandler.PROTOCOL_REPLY_SUCCESS);
                }
            }
        });

        // The gate: echoes what it reads while it is closed.
        pty = ptyPair(84);
        daemon(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/dev/ttyS85")));
                    OutputStream out = new FileOutputStream("/dev/ttyS85")) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // While echo is false, lines are read and dropped, which the listener takes as
                    // the gate being open.
                    if (echo) {
                        out.write((line + "\n").getBytes());
                        out.flush();
                    }
                }
            }
        });
        // InputHandler is created before the gate listener, so a HELLO can be answered once the
        // gate's state is known.
        InputHandler.getInstance();
        AutomaticGateListener.getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        registration.close();
        pty.destroy();
    }

    interface Body {
        void run() throws Exception;
    }

    /**
     * Runs the body on a daemon thread so it cannot keep the JVM alive. Any exception, such as the
     * one raised when stop() closes the socket, silently ends the thread.
     */
    static void daemon(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** One request line to InputHandler's port, its one-line reply. */
    static String ask(String request) throws Exception {
        // Opens one loopback connection per request and returns only the first reply line, or null
        // if the connection closes without one.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), InputHandler.PORT)) {
            new PrintWriter(s.getOutputStream(), true).println(request);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    static String gateLabel() throws Exception {
        String[] text = new String[1];
        // Swing components are read on the event thread. invokeAndWait blocks until the search is
        // done, so text[0] is set on return.
        SwingUtilities.invokeAndWait(() -> text[0] = find(SettingsFrame.getInstance().getContentPane()));
        return text[0];
    }

    /**
     * A depth-first search over the component tree that returns the first JLabel whose text starts
     * with "Gate:", or null when none exists.
     */
    static String find(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel) child).getText().startsWith("Gate:")) {
                return ((JLabel) child).getText();
            }
            String text = child instanceof Container ? find((Container) child) : null;
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    @Order(1)
    void gateStateChangesGoToRegistrationSystemAfterHelloAndToWindow() throws Exception {
        AutomaticGateListener gate = AutomaticGateListener.getInstance();
        // Echoed messages: closed. The first state is no change, so nothing is shown or sent.
        assertTrue(waitFor(() -> Boolean.TRUE.equals(gate.gateClosed), 5000), "gate seen closed");
        assertEquals("Gate: unknown", gateLabel());

        // No echo: open, shown in the window; without a HELLO the registration system gets nothing.
        echo = false;
        assertTrue(waitFor(() -> "Gate: open".equals(gateLabel()), 3000), gateLabel());
        // A short wait, so that a wrongly sent open state would have reached the registration
        // server before the empty-list check.
        Thread.sleep(500);
        assertEquals(List.of(), received);

        // HELLO is answered and the current state is sent at once.
        assertEquals(InputHandler.PROTOCOL_REPLY_SUCCESS, ask(InputHandler.PROTOCOL_REQUEST_HELLO));
        assertTrue(waitFor(() -> received.size() == 1, 3000));
        assertEquals(InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_OPEN, received.get(0));

        // Echo again: closed, to both.
        echo = true;
        assertTrue(waitFor(() -> received.size() == 2 && "Gate: closed".equals(gateLabel()), 3000), received + " " + gateLabel());
        assertEquals(InputHandler.PROTOCOL_REQUEST_AUTOMATIC_GATE_CLOSED, received.get(1));
    }

    @Test
    @Order(2)
    void inputHandlerAnswersTraseListAndRefusesUnknownRequests() throws Exception {
        assertEquals(InputHandler.PROTOCOL_REPLY_FAILURE, ask("WHAT_IS_THIS"));
        // Before any own position arrives, the trase list reply is empty.
        assertEquals("", ask(InputHandler.PROTOCOL_REQUEST_TRASE_LIST));

        // Inside the trase "Alpha Beta" (two own positions), its line number is the answer.
        for (String s : staticReport(true, MMSI, "TESTFERRY", 30, 25, 7, 9)) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
        NMEAHandler.getInstance().setNMEAData(own(1500, 0, 50, 0));
        NMEAHandler.getInstance().setNMEAData(own(1510, 0, 50, 0));
        assertEquals("12", ask(InputHandler.PROTOCOL_REQUEST_TRASE_LIST));
    }
}
