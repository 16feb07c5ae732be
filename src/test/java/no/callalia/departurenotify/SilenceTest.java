package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Silence sends the close-all relay string on the PA pty and refuses alarms meanwhile; a busy PA port refuses a signal. */
class SilenceTest {

    static Process pty;
    static Collector pa;

    @BeforeAll
    static void start() throws Exception {
        cleanHome();
        loadSettings();
        Context.SELECTED_PA_SERIAL_PORT = "ttyS86";
        showWindow();
        NMEAHandler.getInstance();
        pty = ptyPair(86);
        pa = new Collector(new FileInputStream("/dev/ttyS87"));
        sound("alarm.mp3");
    }

    @AfterAll
    static void stop() {
        pty.destroy();
    }

    static void alarm() {
        NMEAHandler.runAlarmProcedure(ferry("res/alarm.mp3").getPath(), "x", true, false, "", null);
    }

    @Test
    void silenceClosesAllRelaysAndRefusesAlarmsUntilItEnds() throws Exception {
        StringBuilder closeAll = new StringBuilder();
        for (int i = 0; i <= 8; i++) {
            closeAll.append(("\rC" + i).repeat(4));
        }
        assertTrue(SilenceSoundOutput.getInstance().start(1500));
        assertTrue(waitFor(() -> pa.text().equals(closeAll.toString()), 3000), pa.text());
        assertTrue(SilenceSoundOutput.getInstance().isInProcess());
        assertFalse(SilenceSoundOutput.getInstance().start(1500), "a second silence while one runs");

        // An alarm meanwhile plays nothing and switches no relay (the PA port is free by now).
        assertFalse(SerialPortSender.getInstance().isPortInUse());
        new File("/tmp/departurenotify-sound.raw").delete();
        long refused = System.currentTimeMillis();
        alarm();
        Thread.sleep(600);
        assertEquals(closeAll.toString(), pa.text());
        assertEquals(0, soundBytes());

        // After the silence, and the 2 s hold of the refused alarm, an alarm plays again.
        assertTrue(waitFor(() -> !SilenceSoundOutput.getInstance().isInProcess(), 3000));
        Thread.sleep(Math.max(0, refused + 2300 - System.currentTimeMillis()));
        alarm();
        assertTrue(waitFor(() -> soundBytes() > 0, 5000), "alarm played");
        assertTrue(waitFor(() -> pa.text().endsWith("\rC1\rC1\rC1\rC1") && pa.text().length() > closeAll.length() + 12, 5000));
        assertEquals("\rS1\rS1\rS1\rS1\rC1\rC1\rC1\rC1", pa.text().substring(closeAll.length()));

        // A second signal while the first one's thread is starting is refused, not sent in its place.
        assertTrue(waitFor(() -> !SerialPortSender.getInstance().isPortInUse(), 3000));
        int r = pa.text().length();
        SerialPortSender.getInstance().dispatchSignal(Context.SELECTED_PA_SERIAL_PORT, "S5#");
        SerialPortSender.getInstance().dispatchSignal(Context.SELECTED_PA_SERIAL_PORT, "S6#");
        assertTrue(waitFor(() -> pa.text().length() > r, 3000));
        Thread.sleep(2500);
        assertEquals("\rS5\rS5\rS5\rS5", pa.text().substring(r));
    }
}
