/*
 * Checks the alarm paths of the running program end to end, for leaving the trase, entering a
 * danger zone, exceeding the max speed and speeding in a bay's speed zones. Fixes go in through
 * the NMEAHandler singleton. Three effects are observed: the sounds in the teed stdout, the relay
 * pieces read back from the PA pty, and the warning messages caught by a stub HTTPS ship-log
 * server. alarm() and silent() take a snapshot of all three before sending and judge only what
 * comes after it. The tests run in a fixed order and share the ship's last position, the Context
 * flags and the messages list, so each step depends on where the previous one left the ship.
 */
package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

/** Trase-leave, danger zone, max speed and bay speed zone alarms with their warning messages (HTTPS). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AlarmTest {

    /**
     * One alarm's relay output is the S1 piece four times and then the C1 piece four times, each
     * preceded by a carriage return. alarm() requires the relay text written after its snapshot to
     * equal this whole string, so an extra or a missing piece fails the check.
     */
    static final String RELAY = "\rS1".repeat(4) + "\rC1".repeat(4);
    /**
     * Every decoded warning message must start with this prefix, which ends with the own MMSI and
     * a '#'. The tests then match a run of digits, the alarm type, the trase name and the raw
     * position.
     */
    static final String HEAD = "0#1081#defaultuser#PASSWORD_PLACEHOLDER#TESTFERRY#" + MMSI + "#";
    /**
     * The server handler thread appends to this list and the tests copy from it, so both sides
     * synchronize on the list.
     */
    static final List<String> messages = new ArrayList<>();
    static Process pa;
    static Collector relay;
    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        teeStdout();
        loadSettings();
        // The PA port is the ttyS70 end of the pty pair made below. The relay collector reads the
        // ttyS71 end, so what the program writes to the PA shows up in relay.text().
        Context.SELECTED_PA_SERIAL_PORT = "ttyS70";
        Context.SEND_WARNING_MESSAGE_TO_SERVER = true;
        Context.SHOW_MAP = true;
        // Points the program at the stub server that startShiplog() opens on the same port, 18380.
        Main.SERVER_URL = "localhost:18380";
        writeAreaFiles("", "", "");
        Context.loadAreaInformationFromFile();
        for (String s : new String[] { "traseleave.mp3", "enterdangerzone.mp3", "maxspeed.mp3", "3.mp3" }) {
            sound(s);
        }
        pa = ptyPair(70);
        relay = new Collector(new FileInputStream("/dev/ttyS71"));
        startShiplog();
        showWindow();
        // The static report comes before any position, so the hull is known when the first fix
        // arrives. The speed zone test relies on its length of 30 + 30 = 60 m.
        for (String s : staticReport(true, MMSI, "TESTFERRY", 30, 30, 8, 8)) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        pa.destroy();
    }

    /** The ship-log server's SOAP interface over HTTPS: keeps the decoded request and answers OK#MESSAGE_ADDED. */
    static void startShiplog() throws Exception {
        server = httpsServer(18380);
        server.createContext("/ShiplogWS/PublicInterfaceService", ex -> {
            // The body is read as ISO-8859-1 and the regex is non-greedy with DOTALL, so the first
            // data element is taken even when its base64 spans several lines.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("<data>(.*?)</data>", Pattern.DOTALL).matcher(body);
            if (m.find()) {
                // The MIME decoder is used after all whitespace is stripped, so line-wrapped
                // base64 decodes in one piece.
                byte[] data = Base64.getMimeDecoder().decode(m.group(1).replaceAll("\\s", ""));
                synchronized (messages) {
                    messages.add(new String(data, StandardCharsets.ISO_8859_1));
                }
            }
            byte[] reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<ns2:dispatchLowLevelBandwithResponse xmlns:ns2=\"http://ws.service.example/\"><return>OK#MESSAGE_ADDED</return>"
                    + "</ns2:dispatchLowLevelBandwithResponse></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
            // The exact reply length is passed, so the response goes out with a fixed
            // Content-Length.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
    }

    /**
     * Counts the "Playing audio file" log lines in the teed stdout, either for one res/ file or,
     * with null, for any file. Searching again from i + 1 finds every occurrence, so two plays of
     * the same file give 2.
     */
    static int plays(String file) {
        String s = STDOUT.toString();
        String needle = "Playing audio file" + (file == null ? "" : " " + ferry("res/" + file).getPath());
        int n = 0;
        for (int i = s.indexOf(needle); i >= 0; i = s.indexOf(needle, i + 1)) {
            n++;
        }
        return n;
    }

    /**
     * Returns a copy made under the lock, so the caller can read it while the server keeps
     * appending.
     */
    static List<String> messagesFrom(int index) {
        synchronized (messages) {
            return new ArrayList<>(messages.subList(index, messages.size()));
        }
    }

    static void send(String... sentences) {
        for (String s : sentences) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
    }

    /**
     * Converts degrees to units of 1/10000 minute (60 × 10000 = 600000 per degree). For example,
     * 59.5 degrees becomes 35700000, the form in which positions appear in the messages.
     */
    static long raw(double degrees) {
        return Math.round(degrees * 600000);
    }

    /**
     * Sends the sentences and waits for one alarm playing res/file between the S1 and C1 relay
     * pieces, then for the 2 s hold after it; returns the warning messages sent meanwhile.
     */
    static List<String> alarm(String file, String... sentences) throws Exception {
        // All counters are taken before sending, so earlier alarms and messages cannot satisfy the
        // checks that follow.
        int before = plays(file);
        int all = plays(null);
        int m = messages.size();
        int r = relay.text().length();
        // Removes the raw sound capture first, so the soundBytes() check cannot pass on output
        // left by an earlier alarm.
        new java.io.File("/tmp/departurenotify-sound.raw").delete();
        send(sentences);
        try {
            assertTrue(waitFor(() -> plays(file) > before, 5000), "no alarm " + file);
            assertTrue(waitFor(() -> relay.text().substring(r).equals(RELAY), 5000), "relay: " + relay.text().substring(r));
            assertTrue(soundBytes() > 0, "nothing reached the sound card");
        } finally {
            // The 2.3 s wait runs even when an assertion fails. This lets the 2 s hold end before
            // the next test sends fixes that would otherwise be ignored or mixed with this alarm.
            Thread.sleep(2300);
        }
        // Counting plays of any file catches a second alarm fired by the same fixes, not only a
        // repeat of the expected one.
        assertEquals(all + 1, plays(null), "one sound only");
        return messagesFrom(m);
    }

    /** Sends the sentences and checks that no alarm plays, no relay piece and no message is sent. */
    static void silent(String... sentences) throws Exception {
        int all = plays(null);
        int m = messages.size();
        int r = relay.text().length();
        send(sentences);
        // Gives a possible alarm 1.5 s to show up before the three checks below.
        Thread.sleep(1500);
        if (plays(null) > all) {
            Thread.sleep(2300); // let the wrong alarm's hold pass before the next step
        }
        assertEquals(all, plays(null), "a sound played");
        assertEquals(r, relay.text().length(), "relay switched");
        assertEquals(m, messages.size(), "a message was sent");
    }

    @Test
    @Order(1)
    void leavingTheTraseAlarms() throws Exception {
        // Two fixes on the centre line put the ship inside the trase first, so the following move
        // 800 m east is a departure from it.
        send(own(1500, 0, 100, 0), own(1500, 0, 100, 0));
        List<String> sent = alarm("traseleave.mp3", own(1500, 800, 100, 90), own(1500, 800, 100, 90));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).matches(HEAD + "\\d+#1#Alpha Beta#" + raw(lat(1500)) + "#" + raw(lon(800))), sent.get(0));
    }

    @Test
    @Order(2)
    void enteringADangerZoneAlarmsAndSendsTheMapPicture() throws Exception {
        send(own(1500, 0, 100, 0), own(1500, 0, 100, 0));
        // One fix in the zone: the trase is not yet left, so the message names it.
        List<String> sent = alarm("enterdangerzone.mp3", own(250, 1250, 100, 90));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).matches(HEAD + "\\d+#1#Alpha Beta#" + raw(lat(250)) + "#" + raw(lon(1250))), sent.get(0));
        // Splitting on '#' gives the digit run after the MMSI at index 6. The map picture is saved
        // under that value with the suffix _1.png, which ties the file to this message.
        java.io.File png = ferry("deviationscreendump/" + sent.get(0).split("#")[6] + "_1.png");
        assertTrue(waitFor(() -> png.length() > 8, 5000), "no picture " + png);
        byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 8);
        // The first eight bytes must be the PNG signature.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head);
    }

    @Test
    @Order(3)
    void maxSpeedWarnsOncePerPause() throws Exception {
        Context.ENABLE_MAX_SPEED_WARNING = true;
        Context.MAX_SPEED_WARNING = 15;
        try {
            // A speed of 200 tenths of a knot (20.0 kn) is above the limit of 15. The alarm plays
            // but sends no message, and a second identical fix stays silent.
            assertTrue(alarm("maxspeed.mp3", own(1500, 0, 200, 0)).isEmpty());
            silent(own(1500, 0, 200, 0));
        } finally {
            // Switched off in finally, so later tests do not trigger speed alarms when the limit
            // is exceeded.
            Context.ENABLE_MAX_SPEED_WARNING = false;
        }
    }

    @Test
    @Order(4)
    void speedZonesAroundABayAlarmWithTheirIndex() throws Exception {
        send(own(1500, 0, 100, 0));
        // Length 60 m: zones 30, 60 and 120 m from the bow (30 m ahead of the antenna) to Beta.
        String[] expected = { "#beta#2#10.0#8.0", "#beta#1#10.0#5.0", "#beta#0#10.0#3.0" };
        // With the bow 30 m ahead of the antenna and Beta's edge 120 m beyond it, the bow lies 90,
        // 45 and 15 m from Beta. These fall in zones 2, 1 and 0, whose limits are 8, 5 and 3 kn at
        // a speed of 10.0 kn.
        double[] north = { 2880, 2925, 2955 };
        for (int i = 0; i < 3; i++) {
            List<String> sent = alarm("3.mp3", own(north[i], 0, 100, 0));
            assertEquals(1, sent.size());
            assertTrue(sent.get(0).matches(HEAD + "\\d+#0#Alpha Beta#" + raw(lat(north[i])) + "#" + raw(lon(0)) + expected[i]), sent.get(0));
        }
        // Listing Beta in bayNoPlayMap suppresses its zone alarm. It is removed in finally so the
        // later tests still get Beta's alarms.
        Context.bayNoPlayMap.put("beta", "beta");
        try {
            silent(own(2880, 0, 100, 0));
        } finally {
            Context.bayNoPlayMap.remove("beta");
        }
    }

    @Test
    @Order(5)
    void hullPolygonAndBayTriangle() throws Exception {
        // Straddling the trase border (antenna 5 m inside, beam 16 m) counts as outside.
        alarm("traseleave.mp3", own(1500, 295, 100, 0), own(1500, 295, 100, 0));
        // Antenna outside the danger zone, bow inside: touching is enough.
        alarm("enterdangerzone.mp3", own(250, 990, 100, 90));
        send(own(1500, 0, 100, 0), own(1500, 0, 100, 0));
        // With the triangle check on, a zone alarm needs the bay within 200 m and 15 degrees of
        // the heading.
        Context.WARN_ONLY_IF_INSIDE_TRIANGLE = true;
        Context.WARN_LENGTH_METERS = 200;
        Context.WARN_DEGREES = 15;
        try {
            // Bow 90 m from Beta (zone 2) with the bay ahead, then astern.
            assertTrue(alarm("3.mp3", own(2880, 0, 100, 0)).get(0).endsWith("#beta#2#10.0#8.0"));
            silent(own(2940, 0, 100, 180));
        } finally {
            Context.WARN_ONLY_IF_INSIDE_TRIANGLE = false;
        }
    }

    @Test
    @Order(6)
    void bayDeviationAndArrivalDecideTheZoneAlarm() throws Exception {
        // Per-bay zone speeds replace the defaults both ways.
        Context.bayDevMap.put("beta", new BayDeviationObject(12, 12, 12, 0.2f, 0.45f));
        // Per-bay limits of 12 kn are above the 10.0 kn sailed, so nothing plays where the
        // defaults would alarm.
        silent(own(2880, 0, 100, 0));
        Context.bayDevMap.put("beta", new BayDeviationObject(1, 1, 1, 0.2f, 0.45f));
        // At 2.0 kn against a per-bay limit of 1 kn, zone 2 alarms and the message carries 2.0 and
        // 1.0 in place of the default values.
        assertTrue(alarm("3.mp3", own(2880, 0, 20, 0)).get(0).endsWith("#beta#2#2.0#1.0"));
        Context.bayDevMap.remove("beta");
        // Once stopped inside the bay, speeding in its zone 0 is not alarmed.
        send(own(2990, 0, 0, 0), own(2990, 0, 0, 0));
        silent(own(2990, 0, 100, 0));
    }

    @Test
    @Order(7)
    void warningMessagesSentBackToBackBothArrive() throws Exception {
        int m = messages.size();
        WarningMessageDispatcher.getInstance().sendWarningMessage("TESTFERRY#" + MMSI + "#1#3#first", null);
        WarningMessageDispatcher.getInstance().sendWarningMessage("TESTFERRY#" + MMSI + "#2#3#second", null);
        assertTrue(waitFor(() -> messagesFrom(m).size() == 2, 5000), messagesFrom(m).toString());
        // Compared as a set, because the two sends may arrive in either order. The dispatcher
        // replaces the leading name and MMSI with the full HEAD prefix.
        assertEquals(Set.of(HEAD + "1#3#first", HEAD + "2#3#second"), new HashSet<>(messagesFrom(m)));
    }
}
