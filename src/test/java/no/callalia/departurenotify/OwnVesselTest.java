package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The own static report and the own position, with the jump and SOG filters. */
class OwnVesselTest {

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        loadSettings();
        showWindow();
    }

    @Test
    void staticReportStoresDimensionsAndPositionsGoToHistory() throws Exception {
        for (String s : staticReport(true, MMSI, "TESTFERRY", 30, 25, 7, 9)) {
            NMEAHandler.getInstance().setNMEAData(s);
        }
        assertEquals(MMSI + "\nTESTFERRY\n30\n25\n7\n9", read(ferry("vessel/data.txt")));
        assertEquals(30, NMEAHandler.getInstance().getOwnShip().getA());

        NMEAHandler.getInstance().setNMEAData(own(0, 0, 100, 45));
        File[] history = ferry("history").listFiles();
        assertEquals(1, history.length);
        String line = read(history[0]).trim();
        assertTrue(line.endsWith("#" + MMSI + "#" + Math.round(lat(0) * 600000) + "#" + Math.round(lon(0) * 600000) + "#45#100#true#450"), line);
        assertEquals(Math.round(lat(0) * 600000), NMEAHandler.getInstance().getOwnShip().getLatitude());

        // A jump of 6 km within two minutes is dropped before the history; an unavailable SOG is
        // written but not applied.
        NMEAHandler.getInstance().setNMEAData(own(6000, 0, 100, 0));
        NMEAHandler.getInstance().setNMEAData(own(100, 0, 1023, 0));
        String[] lines = read(history[0]).trim().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].contains("#1023#"));
        assertEquals(Math.round(lat(0) * 600000), NMEAHandler.getInstance().getOwnShip().getLatitude());
    }
}
