/*
 * Checks how Context loads its start-up data from the home folder. Settings come from the settings
 * JSON, fall back to ferry/settings.txt and then to defaults. Area XML files fill the area lists
 * and maps, map objects fetched from a local ship-log server stub are turned into those area
 * files, and per-bay deviation and no-play text files are migrated into the JSON. SETTINGS is the
 * single table both settings formats are built from, so settingsJson() and txt() hold the same
 * values and assertTableValues() checks a sample of them.
 */
package no.callalia.departurenotify;

import static no.callalia.departurenotify.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

/** Start-up loading (settings, area files from the ship-log server, per-bay lists) and the settings file fallbacks. */
class StartupTest {

    /** One value per setting, in the line order of settings.txt; a quoted value stays a JSON string. */
    static final String[][] SETTINGS = { { "safety_speed_0", "4.5" }, { "safety_speed_1", "6.5" }, { "safety_speed_2", "9.5" },
            { "selected_pa_serial_port", "ttyS70" }, { "selected_video_serial_port", "ttyS71" }, { "selected_nmea_serial_port", "ttyS72" },
            { "initial_delay_pa", "1000" }, { "initial_delay_video", "2000" }, { "pa_start_hour", "7" }, { "pa_start_min", "15" },
            { "pa_end_hour", "20" }, { "pa_end_minute", "45" }, { "video_start_hour", "1" }, { "video_start_min", "2" },
            { "video_end_hour", "22" }, { "video_end_minute", "30" }, { "pre_audio_pa_string", "P1#" }, { "post_audio_pa_string", "P0#" },
            { "pre_audio_alarm_string", "A1#" }, { "post_audio_alarm_string", "A0#" }, { "pre_video_string", "V1#" },
            { "post_video_string", "V0#" }, { "video_close_ms", "7000" }, { "show_map", "true" }, { "dispatch_nmea", "true" },
            { "dispatch_ip", "127.0.0.1" }, { "dispatch_port", "\"2001\"" }, { "enable_zone_0", "false" }, { "enable_zone_1", "true" },
            { "enable_zone_2", "true" }, { "nm_limit_crew", "true" }, { "nm_limit_passengers", "true" }, { "user_name", "crew" },
            { "password", "secret" }, { "ping_activated", "false" }, { "inner_sone_multiplier", "1.5" },
            { "notification_limit_crew", "0.35" }, { "notification_limit_audience", "0.15" }, { "centralized_com", "false" },
            { "dispatch_all_nmea", "false" }, { "play_no_en", "true" }, { "send_warning_message_to_server", "false" },
            { "shiplog_audience_enabled", "true" }, { "shiplog_audience_ip", "localhost:3509" },
            { "warn_only_if_inside_triangle", "true" }, { "warn_length_meters", "300.0" }, { "warn_degrees", "20" },
            { "warn_only_if_inside_triangle_arrival", "true" }, { "warn_length_meters_arrival", "250.0" },
            { "warn_degrees_arrival", "25" }, { "enable_max_speed_warning", "true" }, { "max_speed_warning", "12.5" },
            { "play_crew_audio_on_different_s_card", "false" }, { "crew_audio_snd_card_index", "1" },
            { "automatic_gate_integration", "false" }, { "automatic_gate_com", "ttyS73" }, { "automatic_gate_signal_invert", "true" },
            { "automatic_gate_msg_send_interval", "4000" }, { "automatic_gate_min_not_rec_msg", "12000" },
            { "automatic_gate_baud_rate", "9600" } };


    static File jsonFile() {
        return new File(home(), "vesselsettings.json");
    }

    /**
     * Runs before every test so that files written by one test never reach the next; Context's
     * static fields are not reset here, which is why load() and loadAreas() clear what they
     * assert.
     */
    @BeforeEach
    void clean() throws Exception {
        cleanHome();
    }

    /**
     * Each table pair is written with a trailing comma, so extra must be one or more further pairs
     * that do not start with a comma.
     */
    static String settingsJson(String extra) {
        StringBuilder sb = new StringBuilder("{\"infosystem\":{");
        for (String[] kv : SETTINGS) {
            boolean raw = kv[1].matches("true|false|[0-9]+(\\.[0-9]+)?|\".*\"");
            sb.append('"').append(kv[0]).append("\":").append(raw ? kv[1] : "\"" + kv[1] + "\"").append(',');
        }
        return sb.append(extra).append("}}").toString();
    }

    static String txt() {
        StringBuilder sb = new StringBuilder();
        for (String[] kv : SETTINGS) {
            // Writes one line per setting in table order; quotes are stripped, so dispatch_port is
            // written as 2001.
            sb.append(kv[1].replace("\"", "")).append('\n');
        }
        return sb.toString();
    }

    static void load() {
        // Marks a few values so that a branch which leaves them untouched is seen.
        Context.SAFETY_SPEED.clear();
        Context.SELECTED_PA_SERIAL_PORT = Context.PRE_AUDIO_PA_STRING = Context.USER_NAME = null;
        Context.INITIAL_DELAY_VIDEO = Context.AUTOMATIC_GATE_BAUD_RATE = 0;
        // The boolean result is ignored here; the tests that need it call loadInformationFromFile
        // directly.
        Context.loadInformationFromFile();
    }

    static void assertTableValues() {
        // The values are compared in the map's iteration order, which is expected to follow
        // safety_speed_0 to safety_speed_2.
        assertEquals(List.of(4.5f, 6.5f, 9.5f), new ArrayList<>(Context.SAFETY_SPEED.values()));
        assertEquals("ttyS72", Context.SELECTED_NMEA_SERIAL_PORT);
        assertEquals(2000, Context.INITIAL_DELAY_VIDEO);
        assertEquals(45, Context.PA_END_MINUTE);
        assertEquals("V0#", Context.POST_VIDEO_STRING);
        assertEquals("2001", Context.DISPATCH_PORT);
        assertFalse(Context.ENABLE_ZONE_0);
        assertEquals("secret", Context.PASSWORD);
        assertEquals(0.15f, Context.NOTIFICATION_LIMIT_AUDIENCE);
        assertEquals("localhost:3509", Context.SHIPLOG_AUDIENCE_IP);
        assertEquals(25, Context.WARN_DEGREES_ARRIVAL);
        assertEquals(12.5f, Context.MAX_SPEED_WARNING);
        assertEquals("ttyS73", Context.AUTOMATIC_GATE_COM);
        assertEquals(9600, Context.AUTOMATIC_GATE_BAUD_RATE);
    }

    /**
     * Each field checked here is one that load() clears first, so a match shows the loader applied
     * the default rather than keeping an old value.
     */
    static void assertDefaults() {
        assertEquals(List.of(3f, 5f, 8f), new ArrayList<>(Context.SAFETY_SPEED.values()));
        assertEquals("COM3", Context.SELECTED_PA_SERIAL_PORT);
        assertEquals(30000, Context.INITIAL_DELAY_VIDEO);
        assertEquals("S2#", Context.PRE_AUDIO_PA_STRING);
        assertEquals("defaultuser", Context.USER_NAME);
        assertEquals(4800, Context.AUTOMATIC_GATE_BAUD_RATE);
    }

    @Test
    void settingsComeFromVesselSettingsJson() throws Exception {
        // The extra keys are not in SETTINGS and appear only in the JSON form, so they check the
        // keys that only the JSON file holds.
        write(jsonFile(), settingsJson("\"vesselmmsi\":" + MMSI + ",\"automatic_gate_dispatch_to_reg_system\":true,"
                + "\"play_audio_after_default_departure_audio\":true,\"audio_file_after_default_departure_audio\":\"extra.mp3\""));
        write(ferry("settings.txt"), "1.0\n"); // not read while the JSON has settings
        load();
        assertTableValues();
        assertEquals((Integer) MMSI, Context.MMSI);
        assertTrue(Context.AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM);
        assertEquals("extra.mp3", Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);

        // A key the file lacks, as in one of an older version, takes its default; the rest are read.
        write(jsonFile(), settingsJson("\"vesselmmsi\":" + MMSI).replace("\"safety_speed_0\":4.5,", ""));
        load();
        // Only safety_speed_0 is missing, so key 0 takes the default 3 while keys 1 and 2 keep 6.5
        // and 9.5 from the file.
        assertEquals(List.of(3f, 6.5f, 9.5f), new ArrayList<>(Context.SAFETY_SPEED.values()));
        assertEquals(9600, Context.AUTOMATIC_GATE_BAUD_RATE);

        // A file that cannot be read is no success.
        write(jsonFile(), "{\"infosystem\":");
        assertFalse(Context.loadInformationFromFile());
    }

    @Test
    void settingsFallBackToSettingsTxtThenDefaults() throws Exception {
        // With neither file present, every value takes its default.
        load();
        assertDefaults();

        // A JSON file without an infosystem section counts as having no settings, so settings.txt
        // is read instead.
        write(jsonFile(), "{\"other\":{}}");
        write(ferry("settings.txt"), txt());
        load();
        assertTableValues();

        // With the JSON file gone, settings.txt still supplies every value.
        jsonFile().delete();
        load();
        assertTableValues();

        // An older settings.txt that ends after show_map: the lines it lacks take their defaults.
        write(ferry("settings.txt"), String.join("\n", Arrays.copyOf(txt().split("\n"), 24)) + "\n");
        load();
        assertEquals("ttyS72", Context.SELECTED_NMEA_SERIAL_PORT);
        assertEquals("0.0.0.0", Context.DISPATCH_IP);
        assertTrue(Context.ENABLE_ZONE_0);
        assertEquals(4800, Context.AUTOMATIC_GATE_BAUD_RATE);

        // A JSON file without settings and no settings.txt leave only the defaults.
        write(jsonFile(), "{\"other\":{}}");
        ferry("settings.txt").delete();
        load();
        assertDefaults();
    }

    /**
     * Empties the six collections the loader fills, so nothing from an earlier load adds to what
     * is asserted; the load itself must report true.
     */
    static void loadAreas() {
        Context.AREA_LIST.clear();
        Context.TRASE_LIST.clear();
        Context.DANGER_LIST.clear();
        Context.MANUEVERZONE_MAP.clear();
        Context.PASSENGERZONE_MAP.clear();
        Context.AUDIO_INFO_ZONE_LIST.clear();
        assertTrue(Context.loadAreaInformationFromFile());
    }

    /**
     * Takes a point in metres from the reference point. The Coordinate is built as (longitude,
     * latitude), so the area polygons are expected to use x for longitude and y for latitude.
     */
    static boolean inside(AISAreaEntity area, double north, double east) {
        return area.getPolygonOfArea().contains(new GeometryFactory().createPoint(new Coordinate(lon(east), lat(north))));
    }

    static List<String> names(List<AISAreaEntity> areas) {
        return areas.stream().map(AISAreaEntity::getName).toList();
    }

    @Test
    void areaFilesFillTheContextLists() throws Exception {
        // Adds a maneuver zone south of Alpha, a passenger zone north of Beta and an audio info
        // zone between them. writeAreaFiles always writes the bays, the trase and the danger zone
        // as well.
        writeAreaFiles(zone("maneuverzone", "Alpha", "", rect(-400, -300, 100, 300)),
                zone("passengerzone", "Beta", "", rect(2500, -300, 3100, 300)),
                zone("audioinfozone", "Info", "(1) audiofile#info.mp3#(2) vessels#" + MMSI, rect(1000, -300, 1500, 300)));
        Context.USER_NAME = "crew";
        loadAreas();

        assertEquals(List.of("Alpha", "Beta"), names(Context.AREA_LIST));
        AISAreaEntity alpha = Context.AREA_LIST.get(0);
        // Alpha's centre comes from its centerlat and centerlon, which bay() sets to offset 0,0.
        assertEquals(lat(0), alpha.getBayCenterPoint().getLatitude(), 1e-5);
        assertEquals(lon(0), alpha.getBayCenterPoint().getLongitude(), 1e-5);
        // Alpha is a square with a 100 m half side, so the point at (90, 90) lies inside and a
        // point 110 m north lies outside.
        assertTrue(inside(alpha, 90, 90) && !inside(alpha, 110, 0));
        assertEquals(List.of("Alpha Beta"), names(Context.TRASE_LIST));
        assertTrue(inside(Context.TRASE_LIST.get(0), 4900, 0) && !inside(Context.TRASE_LIST.get(0), 0, 400));
        // The trase's "Line number#12" property gives 12 as its entry in TRASE_MAP.
        assertEquals(Map.of("Alpha Beta", "12"), Context.TRASE_MAP);
        assertEquals(List.of("Rock"), names(Context.DANGER_LIST));
        assertTrue(inside(Context.DANGER_LIST.get(0), 250, 1250));
        assertTrue(inside(Context.MANUEVERZONE_MAP.get("Alpha"), -350, 0));
        assertTrue(inside(Context.PASSENGERZONE_MAP.get("Beta"), 2600, 0));
        // The properties text is parsed into key/value pairs, and the numbered prefixes are
        // dropped, as the expected map shows.
        assertEquals(Map.of("audiofile", "info.mp3", "vessels", "" + MMSI), Context.AUDIO_INFO_ZONE_LIST.get("Info").getProperties());
    }

    /**
     * Joins the degrees, converted to radians, with '#'. This is the latlon form of the map object
     * lines, and zone() builds the same form inline.
     */
    static String radians(double[] degrees) {
        StringBuilder sb = new StringBuilder();
        for (double d : degrees) {
            sb.append(sb.length() == 0 ? "" : "#").append(Math.toRadians(d));
        }
        return sb.toString();
    }

    @Test
    void mapObjectsFromTheServerBecomeTheAreaFiles() throws Exception {
        writeAreaFiles(zone("maneuverzone", "Alpha", "", rect(-400, -300, 100, 300)), "", "");
        // Keeps a copy of three area files so that a failed fetch can be shown to leave them
        // unchanged.
        String before = read(ferry("context.xml")) + read(ferry("trase.xml")) + read(ferry("maneuverzones.xml"));

        // Nothing listens yet: false, and the area files are left as they were.
        Main.SERVER_URL = "localhost:18180";
        assertFalse(Context.readCustomDrawingList());
        assertEquals(before, read(ferry("context.xml")) + read(ferry("trase.xml")) + read(ferry("maneuverzones.xml")));

        File objects = new File(home(), "mapobjects-startup.txt");
        // Each line is one object with '|'-separated fields in the same order as the XML tags
        // zone() writes. Objects 1 and 2 make the bay Harbour from a Bay Area polygon and a Bay
        // Point, whose latlon is given in degrees. Object 3 is a Bay Area named Pier with no
        // point. Object 4 is a trase, and objects 5 and 6 are danger objects, a polygon and a
        // line.
        write(objects, String.join("\n",
                "1|Harbour|Bay Area||polygon|1|0|0|255|" + radians(rect(-100, -100, 100, 100)) + "|",
                "2|Harbour|Bay Point||point|1|0|0|255|" + lat(20) + "#" + lon(10) + "|",
                "3|Pier|Bay Area||polygon|1|0|0|255|" + radians(rect(900, -100, 1100, 100)) + "|",
                "4|Harbour Pier|trase|Line number#7#Remark#|polygon|1|0|200|0|" + radians(rect(-1000, -300, 1500, 300)) + "|",
                "5|Reef|dangerzone||polygon|1|255|0|0|" + radians(rect(0, 1000, 500, 1500)) + "|",
                "6|Cable|dangerzone||line|1|255|0|0|" + radians(new double[] { lat(0), lon(0), lat(500), lon(500) }) + "|"));
        // Starts the ship-log server stub with the port that SERVER_URL names and the objects
        // file; after that, readCustomDrawingList must succeed.
        stubs.ShiplogServer.main(new String[] { "http.port=18180", "mapobjects=" + objects });
        assertTrue(Context.readCustomDrawingList());

        // The trase's last property has an empty value; the files are read all the same.
        loadAreas();
        // "Pier" has no Bay Point, so it is no bay.
        assertEquals(List.of("Harbour"), names(Context.AREA_LIST));
        // The centre is the Bay Point at (20, 10), not the middle of the polygon, which lies at
        // offset 0,0.
        assertEquals(lat(20), Context.AREA_LIST.get(0).getBayCenterPoint().getLatitude(), 1e-5);
        assertEquals(lon(10), Context.AREA_LIST.get(0).getBayCenterPoint().getLongitude(), 1e-5);
        // Harbour's square spans -100 to 100 m, so (90, -90) lies inside and 110 m east lies
        // outside.
        assertTrue(inside(Context.AREA_LIST.get(0), 90, -90) && !inside(Context.AREA_LIST.get(0), 0, 110));
        assertEquals(List.of("Harbour Pier"), names(Context.TRASE_LIST));
        assertTrue(inside(Context.TRASE_LIST.get(0), 1400, 250));
        // The properties "Line number#7#Remark#" give 7 as the trase's line number.
        assertEquals(Map.of("Harbour Pier", "7"), Context.TRASE_MAP);
        // A line is written to its area file, but only polygons are read back as zones.
        assertTrue(read(ferry("dangerzones.xml")).contains("<name>Cable</name>"));
        assertEquals(List.of("Reef"), names(Context.DANGER_LIST));
        // No maneuver zone came from the server, so the Alpha maneuver zone written at the start
        // no longer loads.
        assertTrue(Context.MANUEVERZONE_MAP.isEmpty());
    }

    /**
     * Parses the settings JSON and returns its infosystem section; the casts require both levels
     * to be JSON objects.
     */
    static JSONObject infosystem() throws Exception {
        return (JSONObject) ((JSONObject) new JSONParser().parse(read(jsonFile()))).get("infosystem");
    }

    static void loadBayLists() {
        Context.loadDeviationFiles();
        Context.loadNoPlayBayFile();
    }

    static void assertBayLists() {
        // Keys are lower case: Alpha.txt is stored under "alpha", and the no-play entry Beta is
        // stored as "beta".
        BayDeviationObject alpha = Context.bayDevMap.get("alpha");
        // The five '#'-separated fields are, in file order, zone 0, zone 1, zone 2, the passenger
        // warning and the crew warning.
        assertEquals(List.of(1.5f, 2.5f, 3.5f, 0.1f, 0.4f),
                List.of(alpha.getZone0(), alpha.getZone1(), alpha.getZone2(), alpha.getPassWarning(), alpha.getCrewWarning()));
        assertEquals(Map.of("alpha", alpha), Context.bayDevMap); // Beta.txt has 4 fields: skipped
        assertEquals(Map.of("beta", "beta"), Context.bayNoPlayMap);
    }

    @Test
    void perBayListsAreReadAndOldFilesMigrated() throws Exception {
        write(ferry("deviation/Alpha.txt"), "1.5#2.5#3.5#0.1#0.4\n");
        write(ferry("deviation/Beta.txt"), "1#2#3#4\n");
        write(ferry("noplay/baydev.txt"), "Beta\n");
        // The infosystem section starts empty, so the loaders read the text files and write what
        // they read into the JSON.
        write(jsonFile(), "{\"infosystem\":{}}");
        loadBayLists();
        assertBayLists();
        JSONObject s = infosystem();
        // The migrated no-play list is stored in lower case, while the deviation entry keeps the
        // bay name as the file name spelled it.
        assertEquals("[\"beta\"]", s.get("noplaybaylist").toString());
        assertEquals("Alpha", ((JSONObject) ((List<?>) s.get("speeddeviation")).get(0)).get("bay"));

        // From vesselsettings.json alone.
        deleteTree(ferry("deviation").toPath());
        deleteTree(ferry("noplay").toPath());
        loadBayLists();
        assertBayLists();
    }
}
