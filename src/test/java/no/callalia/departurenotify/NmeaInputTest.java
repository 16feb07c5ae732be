/*
 * Feeds NMEA sentences in through a UDP DataListener on port 18280 and a serial DataListener on
 * the ttyS80 end of a pty, written from ttyS81. The effects are checked in NMEAHandler's own-ship
 * latitude, in vessel/data.txt and in the history file. UdpListeners on ports 18281 and 18282
 * capture what the forwarding sends on when it is switched on through Context's dispatch settings.
 * The tests run in order and share the own position, the history and those settings. The position
 * each test waits for is distinct from the earlier ones, so a match proves the new sentence was
 * handled.
 */
package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** NMEA in over UDP and a serial pty, forwarding by UDPNMEADispatcher, malformed lines, a busy UDP port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NmeaInputTest {

    static final int UDP_IN = 18280;
    static Process pty;
    static FileOutputStream serial;
    static UdpListener plain;
    static UdpListener star;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        loadSettings();
        Context.SELECTED_NMEA_SERIAL_PORT = "ttyS80";
        showWindow();
        NMEAHandler.getInstance();
        pty = ptyPair(80);
        serial = new FileOutputStream("/dev/ttyS81");
        // The listeners are not kept, since they run on their own until the JVM ends.
        new DataListener(DataListener.TYPE_UDP, UDP_IN);
        new DataListener(DataListener.TYPE_SERIAL, 0);
        plain = new UdpListener(18281);
        star = new UdpListener(18282);
    }

    @AfterAll
    static void stop() throws Exception {
        serial.close();
        pty.destroy();
        plain.close();
        star.close();
    }

    static void udp(String line) throws IOException {
        // Each line ends with CRLF so DataListener sees a complete sentence.
        byte[] b = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), UDP_IN));
        }
    }

    static void serial(String line) throws IOException {
        serial.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        serial.flush();
    }

    static long ownLat() {
        return NMEAHandler.getInstance().getOwnShip().getLatitude();
    }

    /**
     * Uses the same 600000-per-degree scaling as the handler's stored latitude, so north metres
     * can be compared directly with ownLat().
     */
    static long raw(double north) {
        return Math.round(lat(north) * 600000);
    }

    static int historyLines() throws IOException {
        File[] files = ferry("history").listFiles();
        // Counts the lines of the first file in history, and returns 0 while no file exists yet.
        return files == null || files.length == 0 ? 0 : read(files[0]).split("\n").length;
    }

    @Test
    @Order(1)
    void udpSentencesReachTheHandler() throws Exception {
        // The own static report, then an own position; resent until the socket is bound.
        String[] report = staticReport(true, MMSI, "TESTFERRY", 30, 25, 7, 9);
        // Both report sentences are resent on every poll until data.txt appears, since datagrams
        // sent before the socket is bound are lost.
        assertTrue(waitFor(() -> {
            udp(report[0]);
            udp(report[1]);
            return ferry("vessel/data.txt").exists();
        }, 5000));
        // data.txt holds the MMSI, the name and the four dimensions in report order, one per line.
        assertEquals(MMSI + "\nTESTFERRY\n30\n25\n7\n9", read(ferry("vessel/data.txt")));
        udp(own(100, 0, 50, 0));
        assertTrue(waitFor(() -> ownLat() == raw(100), 3000));
        assertTrue(historyLines() >= 1);

        // Two sentences in one datagram both arrive.
        udp(own(200, 0, 50, 0) + "\r\n" + own(300, 0, 50, 0));
        // Waiting for the 300 m latitude proves the second sentence of the datagram was handled
        // after the first.
        assertTrue(waitFor(() -> ownLat() == raw(300), 3000));
    }

    @Test
    @Order(2)
    void serialSentencesReachTheHandler() throws Exception {
        // Written once: the pty keeps it until the listener has opened ttyS80.
        serial(own(400, 0, 50, 0));
        assertTrue(waitFor(() -> ownLat() == raw(400), 5000), "own position over ttyS80");
    }

    @Test
    @Order(3)
    void forwardingSendsOwnSentencesOrAll() throws Exception {
        // Two targets separated by ';'. The one prefixed with '*' gets the wrapped form, which the
        // star listener on 18282 receives.
        Context.DISPATCH_IP = "127.0.0.1;*127.0.0.1";
        Context.DISPATCH_PORT = "18281;18282";
        Context.DISPATCH_ALL_NMEA = false;
        Context.DISPATCH_NMEA = true;
        String other = position(false, 257000002, lat(0), lon(0), 50, 0, 0);
        String mine = own(600, 0, 50, 0);
        long before = System.currentTimeMillis();
        udp(other);
        udp(mine);
        assertTrue(waitFor(() -> plain.received(mine) && star.received(mine), 3000));
        long after = System.currentTimeMillis();
        // The other ship's sentence is not forwarded while only own sentences are dispatched, so
        // each listener holds exactly one message.
        assertEquals(1, plain.messages.size());
        assertEquals(mine + "\r\n", plain.messages.get(0));
        assertEquals(1, star.messages.size());
        // The wrapped form has four '#' fields: the SHIPLOG-TIME tag, the send time in
        // milliseconds between before and after, the sentence, and the MMSI with CRLF.
        String[] f = star.messages.get(0).split("#");
        assertEquals(4, f.length, star.messages.get(0));
        assertEquals("SHIPLOG-TIME", f[0]);
        assertTrue(Long.parseLong(f[1]) >= before && Long.parseLong(f[1]) <= after);
        assertEquals(mine, f[2]);
        assertEquals(MMSI + "\r\n", f[3]);

        // With all NMEA on, the other ship's sentence goes too (here from the serial listener).
        Context.DISPATCH_ALL_NMEA = true;
        serial(other);
        assertTrue(waitFor(() -> plain.received(other) && star.received(other), 3000));
        assertEquals(other + "\r\n", plain.messages.get(1));

        // A host whose port is no number does not keep the sentence from the hosts after it.
        Context.DISPATCH_PORT = "x;18282";
        String next = own(650, 0, 50, 0);
        udp(next);
        assertTrue(waitFor(() -> star.received(next), 3000));
    }

    @Test
    @Order(4)
    void malformedLineChangesNothing() throws Exception {
        // Forwarding is switched off, so the malformed lines and the positions below send nothing
        // to the listeners.
        Context.DISPATCH_NMEA = false;
        String data = read(ferry("vessel/data.txt"));
        long lat = ownLat();
        int lines = historyLines();
        udp("garbage,*,!!");
        serial("garbage,*,!!");
        Thread.sleep(500);
        assertEquals(lat, ownLat());
        assertEquals(lines, historyLines());
        assertEquals(data, read(ferry("vessel/data.txt")));

        // Both listeners keep working.
        udp(own(700, 0, 50, 0));
        assertTrue(waitFor(() -> ownLat() == raw(700), 3000));
        serial(own(900, 0, 50, 0));
        assertTrue(waitFor(() -> ownLat() == raw(900), 3000));
        // Each of the two valid positions adds one history line, while the malformed ones added
        // none.
        assertEquals(lines + 2, historyLines());
    }

    @Test
    @Order(5)
    void sentenceSplitOverTwoDatagramsIsJoined() throws Exception {
        // DataListener keeps its line buffer across datagrams so that a split sentence is joined.
        String split = own(1000, 0, 50, 0);
        // The first 20 characters go alone without a line end. The rest follows in a second
        // datagram with CRLF, and only the joined sentence carries the 1000 m latitude.
        byte[] first = split.substring(0, 20).getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(first, first.length, InetAddress.getLoopbackAddress(), UDP_IN));
        }
        udp(split.substring(20));
        assertTrue(waitFor(() -> ownLat() == raw(1000), 3000), "split sentence not joined");
    }

    @Test
    @Order(6)
    void udpPortBusyAtStartIsTakenOnceFree() throws Exception {
        // Another socket holds the port: the listener cannot bind, waits ten seconds and binds again.
        DatagramSocket busy = new DatagramSocket(18283);
        new DataListener(DataListener.TYPE_UDP, 18283);
        Thread.sleep(500);
        busy.close();
        byte[] b = (own(1100, 0, 50, 0) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket s = new DatagramSocket()) {
            // The sentence is resent on each poll for up to 15 s, since the listener binds only
            // after its retry wait and drops anything sent before then.
            assertTrue(waitFor(() -> {
                s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 18283));
                return ownLat() == raw(1100);
            }, 15000), "no sentence read on the freed port");
        }
    }
}
