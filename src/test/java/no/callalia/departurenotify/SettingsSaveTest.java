/*
 * Checks a round trip of the settings. values() either sets a group of Context fields away from
 * their defaults or asserts them, so one list drives both the writing and the checking. The test
 * saves with Context.saveSettingsLocalAndRemote, overwrites every checked field, reloads from the
 * settings JSON in the home folder and expects the saved values back. It also checks that the
 * per-bay no-play list and a foreign top-level section already in the file survive the save.
 */
package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Save settings to ~/vesselsettings.json (and the configuration server) and read them back. */
class SettingsSaveTest {

    /** Sets or checks the values this test changes from the defaults. */
    static void values(boolean set) {
        // The set branch returns before the assertions, so the flag chooses between writing and
        // checking.
        if (set) {
            // Only the speed at key 1 changes, so the check expects the defaults 3 and 8 on either
            // side of 6.5.
            Context.SAFETY_SPEED.put(1, 6.5f);
            Context.SELECTED_PA_SERIAL_PORT = "ttyS70";
            Context.INITIAL_DELAY_VIDEO = 0;
            Context.PA_END_HOUR = 23;
            Context.PRE_AUDIO_ALARM_STRING = "A1#";
            Context.NM_LIMIT_PASSENGERS = true;
            Context.NOTIFICATION_LIMIT_AUDIENCE = 0.25f;
            Context.WARN_DEGREES = 20;
            Context.AUTOMATIC_GATE_COM = "ttyS73";
            Context.AUTOMATIC_GATE_BAUD_RATE = 9600;
            Context.MMSI = MMSI;
            Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = true;
            Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = "extra.mp3";
            return;
        }
        // The map's values are compared in its iteration order, which the expected list takes to
        // be keys 0, 1, 2.
        assertEquals(List.of(3f, 6.5f, 8f), List.copyOf(Context.SAFETY_SPEED.values()));
        assertEquals("ttyS70", Context.SELECTED_PA_SERIAL_PORT);
        assertEquals(0, Context.INITIAL_DELAY_VIDEO);
        assertEquals(23, Context.PA_END_HOUR);
        assertEquals("A1#", Context.PRE_AUDIO_ALARM_STRING);
        assertTrue(Context.NM_LIMIT_PASSENGERS);
        assertEquals(0.25f, Context.NOTIFICATION_LIMIT_AUDIENCE);
        assertEquals(20, Context.WARN_DEGREES);
        assertEquals("ttyS73", Context.AUTOMATIC_GATE_COM);
        assertEquals(9600, Context.AUTOMATIC_GATE_BAUD_RATE);
        // The cast compares two Integer objects, since Context.MMSI is an Integer that the test
        // also sets to null.
        assertEquals((Integer) MMSI, Context.MMSI);
        assertEquals("extra.mp3", Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);
    }

    @Test
    void savedSettingsAreReadBackAndTheFileKeepsItsBayLists() throws Exception {
        cleanHome();
        Context.loadInformationFromFile();
        // A file with per-bay lists and another program's part, which the save keeps.
        File json = new File(home(), "vesselsettings.json");
        write(json, "{\"infosystem\":{\"noplaybaylist\":[\"beta\"]},\"other\":{\"x\":1}}");
        values(true);

        // Nothing answers for the configuration server (https://test.configserver.example) here.
        Main.PROD_ENV = false;
        // False comes from the remote part. The reload below reads the values back from the local
        // file, so that file must still be written.
        assertFalse(Context.saveSettingsLocalAndRemote());

        // Every field values() checks is changed here, so the check passes only if the reload
        // restores each one.
        Context.SAFETY_SPEED.clear();
        Context.SELECTED_PA_SERIAL_PORT = Context.PRE_AUDIO_ALARM_STRING = Context.AUTOMATIC_GATE_COM = null;
        Context.INITIAL_DELAY_VIDEO = Context.PA_END_HOUR = Context.WARN_DEGREES = 1;
        Context.NM_LIMIT_PASSENGERS = false;
        Context.NOTIFICATION_LIMIT_AUDIENCE = 0.2f;
        Context.AUTOMATIC_GATE_BAUD_RATE = 4800;
        Context.MMSI = null;
        Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = null;
        Context.loadInformationFromFile();
        values(false);

        // The no-play list written before the save loads as {beta=beta}, so it is still in the
        // file after the save.
        Context.loadNoPlayBayFile();
        assertEquals(Map.of("beta", "beta"), Context.bayNoPlayMap);
        // The foreign "other" section must appear unchanged in the saved text.
        assertTrue(read(json).contains("\"other\":{\"x\":1}"), read(json));
    }
}
