package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The state files events.txt, temp.txt and temp2.txt kept over a restart, and the state file age limit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StateFilesTest {

    static File EVENTS;
    static File TEMP;
    static File TEMP2;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        EVENTS = ferry("events.txt");
        TEMP = ferry("temp.txt");
        TEMP2 = ferry("temp2.txt");
        loadSettings();
        writeAreaFiles("", "", "");
        Context.loadAreaInformationFromFile();
        showWindow();
        for (String s : staticReport(true, MMSI, "TESTFERRY", 30, 25, 7, 9)) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
    }

    /** The own ship heading north at 5 kn, in the trase and within both notification limits of Alpha. */
    static void at(double north) {
        NMEAHandler.getInstance().setNMEAData(own(north, 0, 50, 0));
    }

    static Set<String> savedStates() throws Exception {
        NMEAHandler.getInstance().saveEventsInMemoryToFile();
        Set<String> lines = new TreeSet<>(Arrays.asList(read(EVENTS).split("[\n\r]+")));
        lines.remove("");
        return lines;
    }

    /** A new start of the program, the state files aged by the hours given. */
    static void restart(double ageHours) {
        long time = System.currentTimeMillis() - (long) (ageHours * 3600000);
        for (File f : new File[] { EVENTS, TEMP, TEMP2 }) {
            assertTrue(f.setLastModified(time));
        }
        NMEAHandler.theInstance = null;
        NMEAHandler.currentTrase = null;
        NMEAHandler.getInstance();
    }

    @Test
    @Order(1)
    void statesAreKeptOverARestart() throws Exception {
        at(-320);
        at(-300);
        assertEquals("Alpha Beta", NMEAHandler.currentTrase);
        assertEquals("Alpha\nAlpha Beta\n", read(TEMP));
        assertEquals("Alpha\n", read(TEMP2));
        Set<String> states = savedStates();
        // The trase and the two bays of its name.
        assertEquals(3, states.size(), states.toString());

        restart(0);
        assertEquals("Alpha Beta", NMEAHandler.currentTrase);
        assertEquals(states, savedStates());
        // The last bays are known: no new crew or passenger bay is recorded.
        TEMP.delete();
        TEMP2.delete();
        at(-290);
        assertFalse(TEMP.exists() || TEMP2.exists());
    }

    @Test
    @Order(2)
    void stateFilesOlderThan23HoursAreIgnored() throws Exception {
        write(TEMP, "Alpha\nAlpha Beta\n");
        write(TEMP2, "Alpha\n");
        int states = savedStates().size();
        restart(22);
        assertEquals("Alpha Beta", NMEAHandler.currentTrase);
        assertEquals(states, savedStates().size());

        restart(24);
        assertNull(NMEAHandler.currentTrase);
        assertEquals(Set.of(), savedStates());
        // States reset: one inside message does not confirm the trase again.
        at(-280);
        assertNull(NMEAHandler.currentTrase);
        // Last bays back to NA: Alpha is recorded anew.
        TEMP.delete();
        TEMP2.delete();
        at(-270);
        assertEquals("Alpha Beta", NMEAHandler.currentTrase);
        assertEquals("Alpha\nAlpha Beta\n", read(TEMP));
        assertEquals("Alpha\n", read(TEMP2));
    }
}
