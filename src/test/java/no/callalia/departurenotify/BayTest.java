package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.util.Calendar;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Bay arrival announcements, departure from a bay, audio info zones; PA window rules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BayTest {

    private static Process paPair;
    private static Process videoPair;
    private static Collector pa;
    private static Collector video;
    private static UdpListener departures;
    private static UdpListener videoSystem;
    private static int paMark;
    private static int videoMark;
    private static int outMark;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        teeStdout();
        loadSettings();
        Context.SELECTED_PA_SERIAL_PORT = "ttyS60";
        Context.SELECTED_VIDEO_SERIAL_PORT = "ttyS62";
        Context.INITIAL_DELAY_VIDEO = 0;
        Context.VIDEO_CLOSE_MS = 200;
        Context.NM_LIMIT_CREW = true;
        Context.NM_LIMIT_PASSENGERS = true;
        Context.SHIPLOG_AUDIENCE_ENABLED = true;
        Context.SHIPLOG_AUDIENCE_IP = "localhost:18480";
        setPaWindow(0, 23 * 60 + 59);
        Context.generateTimePeriodVideo();
        writeAreaFiles("", "",
                zone("audioinfozone", "Info", "(1) audiofile#info.mp3#(2) vessels#123456789," + MMSI, rect(1400, -100, 1800, 100))
                        + zone("audioinfozone", "Other", "(1) audiofile#other.mp3#(2) vessels#123456789", rect(800, -100, 1200, 100)));
        assertTrue(Context.loadAreaInformationFromFile());
        for (String s : new String[] { "arrivalcrew.mp3", "arrival.mp3", "arrivaloffboarding.mp3", "bay_beta.mp3", "bay_beta_en.mp3",
                "announce.mp3", "audioinfozone/info.mp3", "audioinfozone/other.mp3" }) {
            sound(s);
        }
        showWindow();
        paPair = ptyPair(60);
        videoPair = ptyPair(62);
        pa = new Collector(new FileInputStream("/dev/ttyS61"));
        video = new Collector(new FileInputStream("/dev/ttyS63"));
        departures = new UdpListener(9999);
        videoSystem = new UdpListener(18480);
        for (String s : staticReport(true, MMSI, "TESTFERRY", 30, 30, 8, 8)) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
    }

    @AfterAll
    static void stop() {
        for (Process p : new Process[] { paPair, videoPair }) {
            if (p != null) {
                p.destroy();
            }
        }
        for (UdpListener l : new UdpListener[] { departures, videoSystem }) {
            if (l != null) {
                l.close();
            }
        }
    }

    @Test
    @Order(1)
    void departureFromBaySendsNoticePaAndVideo() throws Exception {
        at(-1500, 100, 0); // into the trase "Alpha Beta"
        at(-50, 0, 0); // stop in Alpha: the first stop since start
        mark();
        at(300, 100, 0); // leave Alpha northwards
        assertTrue(waitFor(() -> departures.received("DEPARTURE#Alpha"), 3000));
        assertTrue(waitFor(() -> videoSystem.received("FIRE_START_VIDEO"), 3000));
        awaitPa("S2", "C2");
        assertPlayed("res/announce.mp3");
    }

    @Test
    @Order(2)
    void audioInfoZonePlaysItsFileForListedVessels() throws Exception {
        mark();
        at(1000, 100, 0); // inside "Other", whose vessel list lacks the own MMSI
        at(1600, 100, 0); // inside "Info"
        awaitPa("S2", "C2");
        assertPlayed("audioinfozone/info.mp3");
        assertFalse(out().contains("other.mp3"), out());
    }

    @Test
    @Order(3)
    void bayArrivalAnnouncesToCrewThenPassengers() throws Exception {
        mark();
        at(2300, 100, 0); // bow 670 m from Beta: within 0.45 NM (crew), not 0.2 NM (passengers)
        awaitPa("S1", "C1");
        assertPlayed("res/arrivalcrew.mp3");
        Thread.sleep(2300); // the alarm holds the shared 'ready' flag for 2 s

        Context.PLAY_NO_EN = true;
        mark();
        at(2700, 100, 0); // bow 270 m from Beta
        awaitPa("S2", "C2");
        Context.PLAY_NO_EN = false;
        int bay = assertPlayed("res/bay_beta.mp3");
        int english = assertPlayed("res/bay_beta_en.mp3");
        int offBoarding = assertPlayed("res/arrivaloffboarding.mp3");
        assertTrue(bay < english && english < offBoarding, out());
        assertFalse(out().contains("res/arrival.mp3"), out());
    }

    @Test
    @Order(4)
    void paWindowAcrossMidnightAndNoDeparturePlayBays() throws Exception {
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        // A window across midnight holding now (from now+1 h to now+30 min): the departure PA plays.
        setPaWindow(now + 60, now + 30);
        mark();
        stopInBetaAndLeave(3300, 0);
        awaitPa("S2", "C2");
        assertPlayed("res/announce.mp3");

        // One across midnight without now (now+1 h to now-1 h): no PA, but the video, which has its
        // own window, still runs (here the serial variant).
        setPaWindow(now + 60, now - 60);
        Context.SHIPLOG_AUDIENCE_ENABLED = false;
        mark();
        stopInBetaAndLeave(2700, 180);
        assertTrue(waitFor(() -> videoSince().equals(relay("S3") + relay("C3")), 5000), videoSince());
        assertTrue(waitFor(() -> out().contains("Will not send signal to PA-system"), 3000));
        assertEquals("", paSince());

        // A bay in bayNoDeparturePlayMap gets the departure notice only.
        setPaWindow(0, 23 * 60 + 59);
        Context.SHIPLOG_AUDIENCE_ENABLED = true;
        Context.bayNoDeparturePlayMap.put("beta", "beta");
        mark();
        stopInBetaAndLeave(3300, 0);
        Thread.sleep(1500);
        Context.bayNoDeparturePlayMap.remove("beta");
        assertEquals("", paSince());
        assertFalse(videoSystem.received("FIRE_START_VIDEO"));
        assertFalse(out().contains("announce.mp3"));
    }

    // --- helpers ---

    /** Two own fixes in a row at north metres on the trase centre line. */
    private static void at(double north, int sogTenths, int heading) {
        for (int i = 0; i < 2; i++) {
            NMEAHandler.getInstance().setNMEAData(own(north, 0, sogTenths, heading));
        }
    }

    /** Stops in Beta, leaves it to north metres and waits for the departure notice. */
    private static void stopInBetaAndLeave(double north, int heading) throws Exception {
        at(3000, 0, heading);
        at(north, 100, heading);
        assertTrue(waitFor(() -> departures.received("DEPARTURE#Beta"), 3000));
    }

    private static void setPaWindow(int fromMinute, int toMinute) {
        int from = Math.floorMod(fromMinute, 1440);
        int to = Math.floorMod(toMinute, 1440);
        Context.PA_START_HOUR = from / 60;
        Context.PA_START_MIN = from % 60;
        Context.PA_END_HOUR = to / 60;
        Context.PA_END_MINUTE = to % 60;
        Context.generateTimePeriodPA();
    }

    /** Starts a step: later checks only see what arrives from now on. */
    private static void mark() {
        paMark = pa.text().length();
        videoMark = video.text().length();
        outMark = STDOUT.length();
        clear(departures);
        clear(videoSystem);
    }

    private static void clear(UdpListener listener) {
        synchronized (listener.messages) {
            listener.messages.clear();
        }
    }

    private static String paSince() {
        return pa.text().substring(paMark);
    }

    private static String videoSince() {
        return video.text().substring(videoMark);
    }

    private static String out() {
        return STDOUT.substring(outMark);
    }

    /** What SerialPortSender writes for one '#' piece. */
    private static String relay(String piece) {
        return ("\r" + piece).repeat(4);
    }

    /** Waits for the post relay string; the PA port got exactly pre then post since mark(). */
    private static void awaitPa(String pre, String post) throws Exception {
        waitFor(() -> paSince().contains(relay(post)), 15000);
        assertEquals(relay(pre) + relay(post), paSince());
    }

    /** Asserts the file under ~/ferry was played since mark() and returns where it was logged. */
    private static int assertPlayed(String path) {
        int at = out().indexOf("Playing audio file " + ferry(path).getPath());
        assertTrue(at >= 0, path + " not played:\n" + out());
        return at;
    }
}
