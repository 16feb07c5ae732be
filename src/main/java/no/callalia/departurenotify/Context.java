/*
 * Keeps the program's shared configuration and map zones in static fields and fills them from
 * files under the user's home directory, a configuration server and a web service for map
 * drawings. loadInformationFromFile takes settings from the infosystem block of
 * vesselsettings.json, else from the line-ordered ferry/settings.txt, else from built-in defaults.
 * saveSettingsLocalAndRemote merges the fields back into that JSON, uploads it and writes it to
 * disk. readCustomDrawingList fetches drawings, rewrites the five zone XML files and context.xml,
 * and loadAreaInformationFromFile then parses those files into the area lists and maps, so it only
 * sees fresh data when run after that call. The zone parsers pass USER_NAME into each zone, and
 * the generateTimePeriod methods read the hour and minute fields, so settings should be loaded
 * before both; the three bay loaders read lists from vesselsettings.json and copy older text files
 * into it when its infosystem block lacks the list.
 */
package no.callalia.departurenotify;

import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMLine;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.omGraphics.OMPoly;
import com.bbn.openmap.omGraphics.OMRect;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the class is a single process-wide store; the fields are plain and
 * unsynchronized, and the loaders fill or replace them in place while other code may already read
 * them.
 */
public class Context
{

    /**
     * Sent as the userName of the drawing request in readCustomDrawingList and as the Basic
     * authentication user in the settings upload; it is also the first argument of every zone
     * entity built from the zone XML files.
     */
    public static String USER_NAME;
    public static String PASSWORD;
    /**
     * Bays parsed from context.xml by loadAreaInformationFromFile; entries are appended and never
     * cleared there, so a second load adds its bays to those of the first.
     */
    public static ArrayList<AISAreaEntity> AREA_LIST = new ArrayList<AISAreaEntity>();
    /**
     * Polygons of type trase from trase.xml, with vertices converted to degrees; appended to on
     * each load like AREA_LIST.
     */
    public static ArrayList<AISAreaEntity> TRASE_LIST = new ArrayList<AISAreaEntity>();
    /**
     * Polygons of type dangerzone from dangerzones.xml, in degrees; appended to on each load.
     */
    public static ArrayList<AISAreaEntity> DANGER_LIST = new ArrayList<AISAreaEntity>();
    /**
     * Audio info zones keyed by name, so a later zone with the same name replaces an earlier one;
     * these are the only zones that carry their properties map.
     */
    public static HashMap<String, AISAreaEntity> AUDIO_INFO_ZONE_LIST = new HashMap<String, AISAreaEntity>();
    /**
     * Maneuver zones keyed by name; a repeated name keeps the last zone read.
     */
    public static HashMap<String, AISAreaEntity> MANUEVERZONE_MAP = new HashMap<String, AISAreaEntity>();
    /**
     * Passenger zones keyed by name; a repeated name keeps the last zone read.
     */
    public static HashMap<String, AISAreaEntity> PASSENGERZONE_MAP = new HashMap<String, AISAreaEntity>();
    /**
     * Keys 0, 1 and 2 hold one speed per zone index; the loaders, the defaults and
     * saveSettingsLocalAndRemote all use exactly these three keys.
     */
    public static HashMap<Integer, Float> SAFETY_SPEED = new HashMap<Integer, Float>();
    public static String SELECTED_PA_SERIAL_PORT;
    public static String SELECTED_VIDEO_SERIAL_PORT;
    public static String SELECTED_NMEA_SERIAL_PORT;
    public static long INITIAL_DELAY_PA;
    public static long INITIAL_DELAY_VIDEO;
    public static long VIDEO_CLOSE_MS;
    /**
     * Hour and minute of the daily PA window; generateTimePeriodPA turns these four values into
     * PA_START_DATE and PA_END_DATE for the day of the call.
     */
    public static int PA_START_HOUR;
    public static int PA_START_MIN;
    public static int PA_END_HOUR;
    public static int PA_END_MINUTE;
    /**
     * Hour and minute of the daily video window; generateTimePeriodVideo turns them into
     * VIDEO_START_DATE and VIDEO_END_DATE.
     */
    public static int VIDEO_START_HOUR;
    public static int VIDEO_START_MIN;
    public static int VIDEO_END_HOUR;
    public static int VIDEO_END_MINUTE;
    public static String PRE_AUDIO_PA_STRING;
    public static String POST_AUDIO_PA_STRING;
    public static String PRE_AUDIO_ALARM_STRING;
    public static String POST_AUDIO_ALARM_STRING;
    public static String PRE_VIDEO_STRING;
    public static String POST_VIDEO_STRING;
    public static String DISPATCH_IP;
    public static String DISPATCH_PORT;
    public static boolean PING_ACTIVATED;
    public static boolean SHOW_MAP;
    public static boolean DISPATCH_NMEA;
    public static boolean ENABLE_ZONE_0;
    public static boolean ENABLE_ZONE_1;
    public static boolean ENABLE_ZONE_2;
    public static boolean NM_LIMIT_CREW;
    public static boolean NM_LIMIT_PASSENGERS;
    public static boolean CENTRALIZED_COM;
    public static boolean PLAY_NO_EN;
    public static boolean SEND_WARNING_MESSAGE_TO_SERVER;
    public static boolean DISPATCH_ALL_NMEA = false;
    public static float INNER_SONE_MULTIPLIER = 1F;
    public static float NOTIFICATION_LIMIT_CREW = 0.45F;
    public static float NOTIFICATION_LIMIT_AUDIENCE = 0.2F;
    public static boolean WARN_ONLY_IF_INSIDE_TRIANGLE = false;
    public static boolean ENABLE_MAX_SPEED_WARNING = false;
    public static float MAX_SPEED_WARNING = 15F;
    public static Long LAST_MAX_SPEED_WARNING = null;
    public static Long MAX_SPEED_WARNING_PAUSE = 300000L; //1000*60*5, 5 minutes
    public static float WARN_LENGTH_METERS = 200F;
    public static int WARN_DEGREES = 15;
    /**
     * Set only from the vesselmmsi key of the JSON settings; while it is null,
     * saveSettingsLocalAndRemote writes no vesselmmsi key and upsertSettings returns false without
     * contacting the server.
     */
    public static Integer MMSI = null;
    public static boolean WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = false;
    public static float WARN_LENGTH_METERS_ARRIVAL = 200F;
    public static int WARN_DEGREES_ARRIVAL = 15;
    public static boolean SHIPLOG_AUDIENCE_ENABLED = false;
    public static String SHIPLOG_AUDIENCE_IP = "localhost:3501";
    public static boolean PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD = false;
    public static int CREW_AUDIO_SND_CARD_INDEX = 0;
    public static boolean AUTOMATIC_GATE_INTEGRATION = false;
    public static String AUTOMATIC_GATE_COM;
    public static boolean AUTOMATIC_GATE_SIGNAL_INVERT = false;
    public static long AUTOMATIC_GATE_MSG_SEND_INTERVAL = 3000;
    public static long AUTOMATIC_GATE_MIN_NOT_REC_MSG = 9000;
    public static long AUTOMATIC_GATE_BAUD_RATE = 4800L;
    public static boolean AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM = false;
    public static boolean PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = false;
    public static String AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = null;
    /**
     * Null until generateTimePeriodVideo and generateTimePeriodPA run; each call replaces them
     * with bounds fixed to the day of that call.
     */
    public static Date VIDEO_START_DATE;
    public static Date VIDEO_END_DATE;
    public static Date PA_START_DATE;
    public static Date PA_END_DATE;

    /**
     * Builds today's PA window on the default time zone calendar from PA_START_HOUR, PA_START_MIN,
     * PA_END_HOUR and PA_END_MINUTE, with seconds and milliseconds zeroed so both bounds fall on
     * whole minutes. The hour and minute fields must be set first, by loadInformationFromFile, and
     * since the dates are pinned to the day of the call, the window has to be rebuilt to follow
     * later days.
     */
    public static void generateTimePeriodPA() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, PA_START_HOUR);
        cal.set(Calendar.MINUTE, PA_START_MIN);
        PA_START_DATE = cal.getTime();

        cal.set(Calendar.HOUR_OF_DAY, PA_END_HOUR);
        cal.set(Calendar.MINUTE, PA_END_MINUTE);
        PA_END_DATE = cal.getTime();
        // With 22:00 to 02:00 the end falls before the start. At 01:00 the current time is before
        // 02:00 today, so the start moves back to 22:00 yesterday; at 23:00 it is not, so the end
        // moves on to 02:00 tomorrow. 24*60*60*1000 is 86,400,000 ms and fits in an int. Equal
        // start and end skip both branches and give a window of zero length.
        if (PA_END_DATE.before(PA_START_DATE)) {
            // A window across midnight: before today's end it began yesterday, else it ends tomorrow.
            if (new Date(System.currentTimeMillis()).before(PA_END_DATE)) {
                PA_START_DATE = new Date(PA_START_DATE.getTime() - (24 * 60 * 60 * 1000));
            } else {
                PA_END_DATE = new Date(PA_END_DATE.getTime() + (24 * 60 * 60 * 1000));
            }
        }

         System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Time period pa calculated");
    }

    /**
     * Same computation as generateTimePeriodPA for the video hours and minutes; here the
     * calendar's seconds and milliseconds are left at the current time's values.
     */
    public static void generateTimePeriodVideo() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        cal.set(Calendar.HOUR_OF_DAY, VIDEO_START_HOUR);
        cal.set(Calendar.MINUTE, VIDEO_START_MIN);
        VIDEO_START_DATE = new Date(cal.getTimeInMillis());
        cal.set(Calendar.HOUR_OF_DAY, VIDEO_END_HOUR);
        cal.set(Calendar.MINUTE, VIDEO_END_MINUTE);
        VIDEO_END_DATE = new Date(cal.getTimeInMillis());
        // With the defaults 00:00 to 23:59 the end is after the start, so neither adjustment runs
        // and the window covers today.
        if (VIDEO_END_DATE.before(VIDEO_START_DATE)) {
            // A window across midnight: before today's end it began yesterday, else it ends tomorrow.
            if (new Date(System.currentTimeMillis()).before(VIDEO_END_DATE)) {
                VIDEO_START_DATE = new Date(VIDEO_START_DATE.getTime() - (24 * 60 * 60 * 1000));
            } else {
                VIDEO_END_DATE = new Date(VIDEO_END_DATE.getTime() + (24 * 60 * 60 * 1000));
            }
        }

         System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Time period video calculated");
    }
    /**
     * Trase name to the value of its property whose key contains Line number; cleared at the start
     * of loadAreaInformationFromFile and refilled from trase.xml.
     */
    public static HashMap<String, String> TRASE_MAP = new HashMap();
    /**
     * Lowercased bay name to its zone speeds and warning limits; loadDeviationFiles puts a new map
     * here on each call, so code holding the old map keeps the old data.
     */
    public static HashMap<String, BayDeviationObject> bayDevMap;
    /**
     * Used as a set: each bay name maps to itself; rebuilt by loadNoPlayBayFile.
     */
    public static HashMap<String, String> bayNoPlayMap;
    /**
     * Used as a set like bayNoPlayMap; rebuilt by loadNoDeparturePlayBayFile.
     */
    public static HashMap<String, String> bayNoDeparturePlayMap;

    /**
     * Parses, in this order, context.xml, trase.xml, dangerzones.xml, maneuverzones.xml,
     * passengerzones.xml and audioinfozones.xml from the ferry folder of the home directory. It
     * returns false at the first file that is missing or fails to parse, leaving filled whatever
     * the earlier files added; true means all six were read. These files are produced by
     * readCustomDrawingList, so run that first to load current drawings.
     */
    public static boolean loadAreaInformationFromFile() {

        boolean fileIsRead = false;
        File contextFile = new File(System.getProperty("user.home") + "/ferry/context.xml");

        if (contextFile.exists()) {
            // Cleared before any parsing so trase numbers from an earlier load don't linger; the
            // area lists and zone maps are not cleared here.
            TRASE_MAP.clear();
            try {
                SAXBuilder builder = new SAXBuilder(false);
                // Read as ISO-8859-1, the encoding the writers in this class use; lines are joined
                // with no separator, so text an element spreads over several lines runs together.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                // Each location is one bay in the layout readCustomDrawingList writes: a name,
                // comma-separated coordinates in degrees, a center point and an optional list of
                // split points.
                List def_list = root.getChildren("location");
                for (int i = 0; i < def_list.size(); i++) {
                    String name = ((Element) def_list.get(i)).getChildText("name");
                    String[] coordinatesAsStringArray = ((Element) def_list.get(i)).getChildText("coordinates").split(",");
                    double[] latLon = new double[coordinatesAsStringArray.length];
                    for (int j = 0; j < coordinatesAsStringArray.length; j++) {
                        // Each value is parsed as float and widened to double, so precision is
                        // that of a float; the list interleaves latitude and longitude in the
                        // order they were written from the bay polygon.
                        latLon[j] = Float.parseFloat(coordinatesAsStringArray[j].trim());
                    }
                    // Bays are built with the literal user as first argument and a translucent red
                    // at alpha 140, while the zone files below use their own RGB at alpha 100.
                    AISAreaEntity area = new AISAreaEntity("user", name, latLon, new Color(255, 0, 0, 140));
                    // A missing centerlat or centerlon makes parseFloat throw; the catch below
                    // only logs it, and the bay is still added, without center or split data.
                    try {
                        float centerLat = Float.parseFloat(((Element) def_list.get(i)).getChildText("centerlat"));
                        float centerLon = Float.parseFloat(((Element) def_list.get(i)).getChildText("centerlon"));
                        boolean split = Boolean.parseBoolean(((Element) def_list.get(i)).getChildText("splitbay"));
                        // Boolean.parseBoolean gives false for a missing element or any text other
                        // than true, so a bay without a splitbay tag is treated as unsplit.
                        if (split) {
                            Element splitList = ((Element) def_list.get(i)).getChild("splitlist");
                            ArrayList<LatLonPoint> theList = new ArrayList();
                            List sList = splitList.getChildren("asplit");
                            for (int j = 0; j < sList.size(); j++) {
                                Element aSplit = (Element) sList.get(j);
                                float lat = Float.parseFloat(aSplit.getChildText("lat"));
                                float lon = Float.parseFloat(aSplit.getChildText("lon"));
                                LatLonPoint llp = new LatLonPoint.Double(lat, lon);
                                theList.add(llp);
                            }
                            area.setIsMultipleBay(split);
                            area.setMultipleBayList(theList);
                        }

                        // The center is set after the split list, so a malformed split entry
                        // throws before this point and the bay ends up with neither split data nor
                        // a center.
                        LatLonPoint center = new LatLonPoint.Double(centerLat, centerLon);
                        area.setBayCenterPoint(center);
                    } catch (Exception e) {
                        System.err.println("Centerpoint missing in context");
                    }
                    Context.AREA_LIST.add(area);
                }
            } catch (Exception e) {
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }
            fileIsRead = true;

            //Reading trase
            contextFile = new File(System.getProperty("user.home") + "/ferry/trase.xml");
            // From here on, each missing zone file returns false at once and the files after it
            // are not read, while the bays above stay loaded.
            if (contextFile.exists()) {

            } else {
                fileIsRead = false;
                return fileIsRead;
            }
            try {
                SAXBuilder builder = new SAXBuilder(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                String traseType = "trase";
                List def_list = root.getChildren(traseType);
                for (int i = 0; i < def_list.size(); i++) {
                    Element trase = (Element) def_list.get(i);
                    // id and stroke are parsed even though the entity does not take them, so a
                    // non-numeric value in either still throws and aborts the whole file.
                    long theId = Long.parseLong(trase.getChildText("id"));
                    String nameOfObject = trase.getChildText("name");
                    String typeOfObject = trase.getChildText("type");
                    String properties = trase.getChildText("properties");
                    HashMap<String, String> propertiesMap = new HashMap<String, String>();
                    // Properties alternate key and value, separated by #. For Line number#12#Dir#N
                    // the map gets Line number=12 and Dir=N, and TRASE_MAP gets this trase's name
                    // mapped to 12. A string without # splits into one element and yields no
                    // properties.
                    String[] propertiesAsArray = properties.split("#");
                    if (propertiesAsArray.length > 1) {
                        for (int j = 0; j < propertiesAsArray.length; j++) {
                            String field = propertiesAsArray[j];
                            j++;
                            // split drops a trailing empty value, so a last key may have none.
                            String value = j < propertiesAsArray.length ? propertiesAsArray[j] : "";
                            propertiesMap.put(field, value);
                            // Matches any key that contains Line number, not only an exact one; a
                            // later match overwrites an earlier value for the same trase name.
                            if (field.contains("Line number")) {
                                TRASE_MAP.put(nameOfObject, value);
                            }
                        }
                    }

                    int stroke = Integer.parseInt(trase.getChildText("stroke"));
                    int r = Integer.parseInt(trase.getChildText("r"));
                    int g = Integer.parseInt(trase.getChildText("g"));
                    int b = Integer.parseInt(trase.getChildText("b"));
                    // RGB comes from the file and alpha is fixed at 100, because the writer stores
                    // no alpha.
                    Color color = new Color(r, g, b, 100);
                    String latLon = trase.getChildText("latlon");
                    // latlon holds #-separated values in radians, stored unchanged by
                    // saveCustomDrawingMapToFileUpdated from what the service sent for polygons.
                    String[] latLonAsArray = latLon.split("#");
                    String graphicsType = trase.getChildText("graphicstype");

                    // Only polygons whose type tag reads trase are kept; the writer always writes
                    // the plain word as the type tag, even in HSV mode, so this check matches
                    // files from either mode.
                    if (graphicsType.equalsIgnoreCase("polygon")) {
                        if (typeOfObject.equalsIgnoreCase(traseType)) {
                            double[] latLonList = new double[latLonAsArray.length];
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                // Each radian value becomes degrees and is then rounded to float:
                                // 1.0471976 rad gives 60.0 degrees.
                                latLonList[k] = (float) Math.toDegrees(Float.parseFloat(latLonAsArray[k]));
                            }
                            AISAreaEntity area = new AISAreaEntity(USER_NAME, nameOfObject, latLonList, color);

                            TRASE_LIST.add(area);
                        }
                    }
                }

            } catch (Exception e) {
                // A failure here returns false after the bays are loaded, so AREA_LIST can be full
                // while the zone collections are empty or partly filled.
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }

            //Reading danger
            contextFile = new File(System.getProperty("user.home") + "/ferry/dangerzones.xml");
            if (contextFile.exists()) {

            } else {
                fileIsRead = false;
                return fileIsRead;
            }
            try {
                SAXBuilder builder = new SAXBuilder(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                // Same layout and parsing as trase.xml, without the Line number lookup; kept zones
                // must be polygons typed dangerzone.
                List def_list = root.getChildren("dangerzone");
                for (int i = 0; i < def_list.size(); i++) {
                    Element zone = (Element) def_list.get(i);
                    long theId = Long.parseLong(zone.getChildText("id"));
                    String nameOfObject = zone.getChildText("name");
                    String typeOfObject = zone.getChildText("type");
                    String properties = zone.getChildText("properties");
                    HashMap<String, String> propertiesMap = new HashMap<String, String>();
                    String[] propertiesAsArray = properties.split("#");
                    if (propertiesAsArray.length > 1) {
                        for (int j = 0; j < propertiesAsArray.length; j++) {
                            String field = propertiesAsArray[j];
                            j++;
                            // split drops a trailing empty value, so a last key may have none.
                            String value = j < propertiesAsArray.length ? propertiesAsArray[j] : "";
                            propertiesMap.put(field, value);
                        }
                    }

                    int stroke = Integer.parseInt(zone.getChildText("stroke"));
                    int r = Integer.parseInt(zone.getChildText("r"));
                    int g = Integer.parseInt(zone.getChildText("g"));
                    int b = Integer.parseInt(zone.getChildText("b"));
                    Color color = new Color(r, g, b, 100);
                    String latLon = zone.getChildText("latlon");
                    String[] latLonAsArray = latLon.split("#");
                    String graphicsType = zone.getChildText("graphicstype");

                    if (graphicsType.equalsIgnoreCase("polygon")) {
                        if (typeOfObject.equalsIgnoreCase("dangerzone")) {
                            double[] latLonList = new double[latLonAsArray.length];
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Float.parseFloat(latLonAsArray[k]));
                            }
                            AISAreaEntity area = new AISAreaEntity(USER_NAME, nameOfObject, latLonList, color);

                            DANGER_LIST.add(area);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }

            //Reading maneuver
            contextFile = new File(System.getProperty("user.home") + "/ferry/maneuverzones.xml");
            if (contextFile.exists()) {

            } else {
                fileIsRead = false;
                return fileIsRead;
            }
            try {
                SAXBuilder builder = new SAXBuilder(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                // Same parsing as the other zone files; zones go into MANUEVERZONE_MAP under their
                // name, so a repeated name keeps the last one.
                List def_list = root.getChildren("maneuverzone");
                for (int i = 0; i < def_list.size(); i++) {
                    Element zone = (Element) def_list.get(i);
                    long theId = Long.parseLong(zone.getChildText("id"));
                    String nameOfObject = zone.getChildText("name");
                    String typeOfObject = zone.getChildText("type");
                    String properties = zone.getChildText("properties");
                    HashMap<String, String> propertiesMap = new HashMap<String, String>();
                    String[] propertiesAsArray = properties.split("#");
                    if (propertiesAsArray.length > 1) {
                        for (int j = 0; j < propertiesAsArray.length; j++) {
                            String field = propertiesAsArray[j];
                            j++;
                            // split drops a trailing empty value, so a last key may have none.
                            String value = j < propertiesAsArray.length ? propertiesAsArray[j] : "";
                            propertiesMap.put(field, value);
                        }
                    }

                    int stroke = Integer.parseInt(zone.getChildText("stroke"));
                    int r = Integer.parseInt(zone.getChildText("r"));
                    int g = Integer.parseInt(zone.getChildText("g"));
                    int b = Integer.parseInt(zone.getChildText("b"));
                    Color color = new Color(r, g, b, 100);
                    String latLon = zone.getChildText("latlon");
                    String[] latLonAsArray = latLon.split("#");
                    String graphicsType = zone.getChildText("graphicstype");

                    if (graphicsType.equalsIgnoreCase("polygon")) {
                        if (typeOfObject.equalsIgnoreCase("maneuverzone")) {
                            double[] latLonList = new double[latLonAsArray.length];
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Float.parseFloat(latLonAsArray[k]));
                            }
                            AISAreaEntity area = new AISAreaEntity(USER_NAME, nameOfObject, latLonList, color);

                            MANUEVERZONE_MAP.put(area.getName(), area);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }

            //Reading passenger
            contextFile = new File(System.getProperty("user.home") + "/ferry/passengerzones.xml");
            if (contextFile.exists()) {

            } else {
                fileIsRead = false;
                return fileIsRead;
            }
            try {
                SAXBuilder builder = new SAXBuilder(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                // Same parsing as the other zone files; zones go into PASSENGERZONE_MAP under
                // their name, so a repeated name keeps the last one.
                List def_list = root.getChildren("passengerzone");
                for (int i = 0; i < def_list.size(); i++) {
                    Element zone = (Element) def_list.get(i);
                    long theId = Long.parseLong(zone.getChildText("id"));
                    String nameOfObject = zone.getChildText("name");
                    String typeOfObject = zone.getChildText("type");
                    String properties = zone.getChildText("properties");
                    HashMap<String, String> propertiesMap = new HashMap<String, String>();
                    String[] propertiesAsArray = properties.split("#");
                    if (propertiesAsArray.length > 1) {
                        for (int j = 0; j < propertiesAsArray.length; j++) {
                            String field = propertiesAsArray[j];
                            j++;
                            // split drops a trailing empty value, so a last key may have none.
                            String value = j < propertiesAsArray.length ? propertiesAsArray[j] : "";
                            propertiesMap.put(field, value);
                        }
                    }

                    int stroke = Integer.parseInt(zone.getChildText("stroke"));
                    int r = Integer.parseInt(zone.getChildText("r"));
                    int g = Integer.parseInt(zone.getChildText("g"));
                    int b = Integer.parseInt(zone.getChildText("b"));
                    Color color = new Color(r, g, b, 100);
                    String latLon = zone.getChildText("latlon");
                    String[] latLonAsArray = latLon.split("#");
                    String graphicsType = zone.getChildText("graphicstype");

                    if (graphicsType.equalsIgnoreCase("polygon")) {
                        if (typeOfObject.equalsIgnoreCase("passengerzone")) {
                            double[] latLonList = new double[latLonAsArray.length];
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Float.parseFloat(latLonAsArray[k]));
                            }
                            AISAreaEntity area = new AISAreaEntity(USER_NAME, nameOfObject, latLonList, color);

                            PASSENGERZONE_MAP.put(area.getName(), area);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }

            //Reading info
            contextFile = new File(System.getProperty("user.home") + "/ferry/audioinfozones.xml");
            if (contextFile.exists()) {

            } else {
                fileIsRead = false;
                return fileIsRead;
            }
            try {
                SAXBuilder builder = new SAXBuilder(false);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contextFile), "ISO-8859-1"));
                String line, longStringFile;
                line = reader.readLine();
                StringBuffer sb = new StringBuffer();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                reader.close();
                longStringFile = sb.toString();
                Document doc = builder.build(new StringReader(longStringFile));
                Element root = doc.getRootElement();
                // Same parsing as the other zone files, except that property keys are trimmed and
                // the properties map is attached to each zone.
                List def_list = root.getChildren("audioinfozone");
                for (int i = 0; i < def_list.size(); i++) {
                    Element zone = (Element) def_list.get(i);
                    long theId = Long.parseLong(zone.getChildText("id"));
                    String nameOfObject = zone.getChildText("name");
                    String typeOfObject = zone.getChildText("type");
                    String properties = zone.getChildText("properties");
                    HashMap<String, String> propertiesMap = new HashMap<String, String>();
                    String[] propertiesAsArray = properties.split("#");
                    if (propertiesAsArray.length > 1) {
                        for (int j = 0; j < propertiesAsArray.length; j++) {
                            String field = propertiesAsArray[j];
                            // Drops everything up to the first closing parenthesis and the
                            // character after it: (2) Audio file becomes Audio file. A key without
                            // ) loses its first character, because indexOf gives -1 and the cut
                            // starts at index 1.
                            field = field.substring(field.indexOf(")") + 2);
                            j++;
                            // split drops a trailing empty value, so a last key may have none.
                            String value = j < propertiesAsArray.length ? propertiesAsArray[j] : "";
                            propertiesMap.put(field, value);
                        }
                    }

                    int stroke = Integer.parseInt(zone.getChildText("stroke"));
                    int r = Integer.parseInt(zone.getChildText("r"));
                    int g = Integer.parseInt(zone.getChildText("g"));
                    int b = Integer.parseInt(zone.getChildText("b"));
                    Color color = new Color(r, g, b, 100);
                    String latLon = zone.getChildText("latlon");
                    String[] latLonAsArray = latLon.split("#");
                    String graphicsType = zone.getChildText("graphicstype");
                    if (graphicsType.equalsIgnoreCase("polygon")) {
                        if (typeOfObject.equalsIgnoreCase("audioinfozone")) {
                            double[] latLonList = new double[latLonAsArray.length];
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Float.parseFloat(latLonAsArray[k]));
                            }
                            AISAreaEntity area = new AISAreaEntity(USER_NAME, nameOfObject, latLonList, color);
                            // The properties map reaches the zone only here; the other zone types
                            // parse it and leave it behind.
                            area.setProperties(propertiesMap);
                            AUDIO_INFO_ZONE_LIST.put(area.getName(), area);

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                fileIsRead = false;
                return fileIsRead;
            }

        } else {
            // Without context.xml nothing has been touched, not even TRASE_MAP, and the result is
            // false.
            return false;
        }
        return fileIsRead;
    }

    /**
     * Fills bayNoPlayMap from the noplaybaylist array of vesselsettings.json. When the infosystem
     * block exists but lacks that array, it reads ferry/noplay/baydev.txt, one bay per line,
     * lowercases each, and writes the list into the JSON so later calls take the first path.
     * Without an infosystem block the text file is read but nothing is written; without
     * vesselsettings.json the map stays empty. Errors are only printed, and the map keeps whatever
     * was added before the failure.
     */
    public static void loadNoPlayBayFile() {
        // A fresh map on each call, so code holding the previous map keeps its old entries.
        bayNoPlayMap = new HashMap();
        try {
            File settingsFile = new File(System.getProperty("user.home") + "/vesselsettings.json");
            if (settingsFile.exists()) {
                JSONParser jsonParser = new JSONParser();
                InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsFile), "UTF-8");

                Object obj = jsonParser.parse(reader);
                reader.close();
                JSONObject top = (JSONObject) obj;
                if(top.containsKey("infosystem")){
                    JSONObject root = (JSONObject) top.get("infosystem");
                    if(root.containsKey("noplaybaylist")){
                        // Entries from the JSON are used as stored, with no lowercasing; the
                        // migration below writes them lowercased, so a hand-edited list keeps
                        // whatever case it has.
                        JSONArray array = (JSONArray) root.get("noplaybaylist");
                        for (int i = 0; i < array.size(); i++) {
                            String data = (String) array.get(i);
                            bayNoPlayMap.put(data, data);
                        }
                    }else{
                        String filename = System.getProperty("user.home") + "/ferry/noplay/baydev.txt";
                        File f = new File(filename);
                        if (f.exists()) {
                            JSONArray array = new JSONArray();
                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
                            String line = br.readLine();

                            while (line != null) {
                                // Blank lines are kept as empty entries, and each line is
                                // lowercased before it goes into both the array and the map.
                                array.add(line.toLowerCase());
                                bayNoPlayMap.put(line.toLowerCase(), line.toLowerCase());
                                line = br.readLine();
                            }
                            br.close();
                            // The whole top object is written back, so every other key of
                            // vesselsettings.json stays beside the new list.
                            root.put("noplaybaylist",array);
                            // write it into file
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(System.getProperty("user.home") + "/vesselsettings.json"), false), "UTF-8");
                            writer.write(top.toJSONString());
                            writer.flush();
                            writer.close();
                        }
                    }
                }else{
                    // No infosystem block: the text file is read, but there is no block to store
                    // the list in, so the file is left as it was.
                    String filename = System.getProperty("user.home") + "/ferry/noplay/baydev.txt";
                    File f = new File(filename);
                    if (f.exists()) {
                        JSONArray array = new JSONArray();
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
                        String line = br.readLine();

                        while (line != null) {
                            array.add(line.toLowerCase());
                            bayNoPlayMap.put(line.toLowerCase(), line.toLowerCase());
                            line = br.readLine();
                        }
                        br.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same three-way logic as loadNoPlayBayFile, with the nodepartureplaybaylist key and
     * ferry/noplay/nodepartureplay.txt, filling bayNoDeparturePlayMap. The list moves into the
     * JSON only when the infosystem block exists; without vesselsettings.json the map stays empty.
     */
    public static void loadNoDeparturePlayBayFile() {
        bayNoDeparturePlayMap = new HashMap();
        try {
            File settingsFile = new File(System.getProperty("user.home") + "/vesselsettings.json");
            if (settingsFile.exists()) {
                JSONParser jsonParser = new JSONParser();
                InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsFile), "UTF-8");

                Object obj = jsonParser.parse(reader);
                reader.close();
                JSONObject top = (JSONObject) obj;
                if(top.containsKey("infosystem")){
                    JSONObject root = (JSONObject) top.get("infosystem");
                    if(root.containsKey("nodepartureplaybaylist")){
                        JSONArray array = (JSONArray) root.get("nodepartureplaybaylist");
                        for (int i = 0; i < array.size(); i++) {
                            String data = (String) array.get(i);
                            // Stored entries are used as they are, with no lowercasing.
                            bayNoDeparturePlayMap.put(data, data);
                        }
                    }else{
                        String filename = System.getProperty("user.home") + "/ferry/noplay/nodepartureplay.txt";
                        File f = new File(filename);
                        if (f.exists()) {
                            JSONArray array = new JSONArray();
                            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
                            String line = br.readLine();

                            while (line != null) {
                                array.add(line.toLowerCase());
                                // Each line is lowercased before it goes into both the array and
                                // the map.
                                bayNoDeparturePlayMap.put(line.toLowerCase(), line.toLowerCase());
                                line = br.readLine();
                            }
                            br.close();
                            // Storing the list under infosystem means the next call reads it from
                            // the JSON and no longer opens the text file.
                            root.put("nodepartureplaybaylist",array);
                            // write it into file
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(System.getProperty("user.home") + "/vesselsettings.json"), false), "UTF-8");
                            writer.write(top.toJSONString());
                            writer.flush();
                            writer.close();
                        }
                    }
                }else{
                    // No infosystem block: the text file is read only, and nothing is written
                    // back.
                    String filename = System.getProperty("user.home") + "/ferry/noplay/nodepartureplay.txt";
                    File f = new File(filename);
                    if (f.exists()) {
                        JSONArray array = new JSONArray();
                        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
                        String line = br.readLine();

                        while (line != null) {
                            array.add(line.toLowerCase());
                            bayNoDeparturePlayMap.put(line.toLowerCase(), line.toLowerCase());
                            line = br.readLine();
                        }
                        br.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills bayDevMap with per-bay zone speeds and warning limits, taken from the speeddeviation
     * array of vesselsettings.json. When the infosystem block lacks that array, it reads one file
     * per bay from ferry/deviation and writes the parsed entries into the JSON; without an
     * infosystem block the directory is read but nothing is saved, and without vesselsettings.json
     * the map stays empty.
     */
    public static void loadDeviationFiles() {

        // A new map on each call; readers that hold the previous one keep the old values.
        bayDevMap = new HashMap();
        try {
            File settingsFile = new File(System.getProperty("user.home") + "/vesselsettings.json");
            if (settingsFile.exists()) {
                JSONParser jsonParser = new JSONParser();
                InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsFile), "UTF-8");

                Object obj = jsonParser.parse(reader);
                reader.close();
                JSONObject top = (JSONObject) obj;
                if(top.containsKey("infosystem")){
                    JSONObject root = (JSONObject) top.get("infosystem");
                    if(root.containsKey("speeddeviation")){
                        JSONArray array = (JSONArray) root.get("speeddeviation");
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject obj2 = (JSONObject) array.get(i);
                            String bay = (String) obj2.get("bay");
                            // json-simple gives a Double for a number written with a decimal point
                            // and a Long for one without, so each of these five values must carry
                            // a point; the migration below stores floats such as 3.0, which read
                            // back as Double.
                            float zone0Speed = ((Double) obj2.get("zone0Speed")).floatValue();
                            float zone1Speed = ((Double) obj2.get("zone1Speed")).floatValue();
                            float zone2Speed = ((Double) obj2.get("zone2Speed")).floatValue();
                            float passWarning = ((Double) obj2.get("passWarning")).floatValue();
                            float crewWarning = ((Double) obj2.get("crewWarning")).floatValue();
                            BayDeviationObject dObj = new BayDeviationObject(zone0Speed, zone1Speed, zone2Speed, passWarning, crewWarning);
                            // Keys are lowercased while the bay field keeps its case, so lookups
                            // must lowercase the bay name.
                            bayDevMap.put(bay.toLowerCase(), dObj);
                        }
                    }
                    else{
                        // Reached when the infosystem block has no speeddeviation array; the
                        // directory is read once and then stored in the JSON.
                        File directory = new File(System.getProperty("user.home") + "/ferry/deviation");

                        if (directory.exists()) {
                            JSONArray array = new JSONArray();
                            // Files are taken in whatever order listFiles returns. Each file's
                            // first line must split on # into exactly five numbers: zone 0, 1 and
                            // 2 speeds, then the passenger and crew warning values.
                            File[] files = directory.listFiles();
                            for (File aFile : files) {
                                // A file that fails to read or parse is logged and skipped, and
                                // the other files still load.
                                try {
                                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "ISO-8859-1"));
                                    String data = br.readLine();
                                    String[] dataAsArray = data.split("#");
                                    // Lines with a different field count are skipped without a
                                    // message; 3#5#8#0.2 has four parts and is ignored.
                                    if (dataAsArray.length == 5) {
                                        JSONObject dev = new JSONObject();
                                        float zone0Speed = Float.parseFloat(dataAsArray[0]);
                                        float zone1Speed = Float.parseFloat(dataAsArray[1]);
                                        float zone2Speed = Float.parseFloat(dataAsArray[2]);
                                        float passWarning = Float.parseFloat(dataAsArray[3]);
                                        float crewWarning = Float.parseFloat(dataAsArray[4]);
                                        BayDeviationObject dObj = new BayDeviationObject(zone0Speed, zone1Speed, zone2Speed, passWarning, crewWarning);
                                        String bay = aFile.getName();
                                        // The bay name is the file name minus its last four
                                        // characters: Bay7.txt becomes Bay7, stored under the key
                                        // bay7.
                                        bay = bay.substring(0, bay.length() - 4);
                                        bayDevMap.put(bay.toLowerCase(), dObj);
                                        dev.put("bay", bay);
                                        dev.put("zone0Speed", zone0Speed);
                                        dev.put("zone1Speed", zone1Speed);
                                        dev.put("zone2Speed", zone2Speed);
                                        dev.put("passWarning", passWarning);
                                        dev.put("crewWarning", crewWarning);
                                        array.add(dev);
                                    }
                                    br.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only files that parsed go into the array; the whole settings file is
                            // then rewritten, so the next call reads the array instead of the
                            // directory.
                            root.put("speeddeviation",array);
                            // write it into file
                            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(System.getProperty("user.home") + "/vesselsettings.json"), false), "UTF-8");
                            writer.write(top.toJSONString());
                            writer.flush();
                            writer.close();
                        }
                    }
                }else{
                    // No infosystem block: the directory is read into bayDevMap and the array
                    // built alongside is not saved.
                    File directory = new File(System.getProperty("user.home") + "/ferry/deviation");

                    if (directory.exists()) {
                        JSONArray array = new JSONArray();
                        File[] files = directory.listFiles();
                        for (File aFile : files) {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(aFile), "ISO-8859-1"));
                                String data = br.readLine();
                                String[] dataAsArray = data.split("#");
                                if (dataAsArray.length == 5) {
                                    JSONObject dev = new JSONObject();
                                    float zone0Speed = Float.parseFloat(dataAsArray[0]);
                                    float zone1Speed = Float.parseFloat(dataAsArray[1]);
                                    float zone2Speed = Float.parseFloat(dataAsArray[2]);
                                    float passWarning = Float.parseFloat(dataAsArray[3]);
                                    float crewWarning = Float.parseFloat(dataAsArray[4]);
                                    BayDeviationObject dObj = new BayDeviationObject(zone0Speed, zone1Speed, zone2Speed, passWarning, crewWarning);
                                    String bay = aFile.getName();
                                    bay = bay.substring(0, bay.length() - 4);
                                    bayDevMap.put(bay.toLowerCase(), dObj);
                                    dev.put("bay", bay);
                                    dev.put("zone0Speed", zone0Speed);
                                    dev.put("zone1Speed", zone1Speed);
                                    dev.put("zone2Speed", zone2Speed);
                                    dev.put("passWarning", passWarning);
                                    dev.put("crewWarning", crewWarning);
                                    array.add(dev);
                                }
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Path of the JSON settings file read by loadInformationFromFile and written by
     * saveSettingsLocalAndRemote; the bay loaders build the same path on their own.
     */
    private static String settingsFileAsString = System.getProperty("user.home") + "/vesselsettings.json";

    /**
     * Reads settings.txt line by line. Its end throws instead of giving null, so that the lines a
     * shorter, older file lacks take the defaults of their catch blocks.
     */
    private static BufferedReader openSettingsText(final File file) throws IOException {
        return new BufferedReader(new FileReader(file)) {
            @Override
            public String readLine() throws IOException {
                String line = super.readLine();
                if (line == null) {
                    // Every later call throws again, so once one group of settings reaches the
                    // end, each group after it also falls back to its defaults.
                    throw new EOFException("No more lines in " + file);
                }
                return line;
            }
        };
    }

    /**
     * Picks one source, in order: the infosystem block of vesselsettings.json, else
     * ferry/settings.txt, else built-in defaults. It returns false only when the JSON file exists
     * and opening, parsing or casting its values throws; a settings.txt read that fails partway is
     * printed and still gives true. Fields a source does not set keep their previous values.
     */
    public static boolean loadInformationFromFile() {

        File settingsFile = new File(settingsFileAsString);
        if (settingsFile.exists()) {
             // Used only when the JSON file exists but has no infosystem block.
             File contextFile = new File(System.getProperty("user.home") + "/ferry/settings.txt");
            JSONParser jsonParser = new JSONParser();
            // The try-with-resources covers all three sources in this branch, and its catch makes
            // the method return false.
            try (FileReader reader = new FileReader(settingsFile)) {
              Object obj = jsonParser.parse(reader);
              JSONObject root = (JSONObject) obj;
              if(root.containsKey("infosystem")){
                  JSONObject s = (JSONObject) root.get("infosystem");
                  // A number or switch that the file lacks, as in one written by an older version,
                  // takes the default the program uses without settings, so the keys after it are
                  // still read; a text that it lacks is null.
                  SAFETY_SPEED.put(0, ((Double)s.getOrDefault("SAFETY_SPEED_0".toLowerCase(), 3.0)).floatValue());
                  SAFETY_SPEED.put(1, ((Double)s.getOrDefault("SAFETY_SPEED_1".toLowerCase(), 5.0)).floatValue());
                  SAFETY_SPEED.put(2, ((Double)s.getOrDefault("SAFETY_SPEED_2".toLowerCase(), 8.0)).floatValue());
                  // Keys are the field names in lower case, matching what
                  // saveSettingsLocalAndRemote writes.
                  SELECTED_PA_SERIAL_PORT = ((String)s.get("SELECTED_PA_SERIAL_PORT".toLowerCase()));
                  SELECTED_VIDEO_SERIAL_PORT = ((String) s.get("SELECTED_VIDEO_SERIAL_PORT".toLowerCase()));
                  SELECTED_NMEA_SERIAL_PORT = ((String) s.get("SELECTED_NMEA_SERIAL_PORT".toLowerCase()));
                  INITIAL_DELAY_PA = ((Long)s.getOrDefault("INITIAL_DELAY_PA".toLowerCase(), 0L));
                  INITIAL_DELAY_VIDEO = ((Long)s.getOrDefault("INITIAL_DELAY_VIDEO".toLowerCase(), 30000L));
                  PA_START_HOUR = ((Long)s.getOrDefault("PA_START_HOUR".toLowerCase(), 6L)).intValue();
                  PA_START_MIN = ((Long)s.getOrDefault("PA_START_MIN".toLowerCase(), 0L)).intValue();
                  PA_END_HOUR = ((Long)s.getOrDefault("PA_END_HOUR".toLowerCase(), 21L)).intValue();
                  PA_END_MINUTE = ((Long)s.getOrDefault("PA_END_MINUTE".toLowerCase(), 0L)).intValue();
                  VIDEO_START_HOUR = ((Long)s.getOrDefault("VIDEO_START_HOUR".toLowerCase(), 0L)).intValue();
                  VIDEO_START_MIN = ((Long)s.getOrDefault("VIDEO_START_MIN".toLowerCase(), 0L)).intValue();
                  VIDEO_END_HOUR = ((Long)s.getOrDefault("VIDEO_END_HOUR".toLowerCase(), 23L)).intValue();
                  VIDEO_END_MINUTE = ((Long)s.getOrDefault("VIDEO_END_MINUTE".toLowerCase(), 59L)).intValue();
                  PRE_AUDIO_PA_STRING =((String)s.get("PRE_AUDIO_PA_STRING".toLowerCase()));
                  POST_AUDIO_PA_STRING = ((String)s.get("POST_AUDIO_PA_STRING".toLowerCase()));
                  PRE_AUDIO_ALARM_STRING = ((String) s.get("PRE_AUDIO_ALARM_STRING".toLowerCase()));
                  POST_AUDIO_ALARM_STRING = ((String) s.get("POST_AUDIO_ALARM_STRING".toLowerCase()));
                  PRE_VIDEO_STRING = ((String)s.get("PRE_VIDEO_STRING".toLowerCase()));
                  POST_VIDEO_STRING = ((String) s.get("POST_VIDEO_STRING".toLowerCase()));
                  VIDEO_CLOSE_MS = ((Long)s.getOrDefault("VIDEO_CLOSE_MS".toLowerCase(), 5000L));
                  SHOW_MAP =(Boolean)s.getOrDefault("SHOW_MAP".toLowerCase(), false);
                  DISPATCH_NMEA =(Boolean)s.getOrDefault("DISPATCH_NMEA".toLowerCase(), false);
                  DISPATCH_IP =(String)s.get("DISPATCH_IP".toLowerCase());
                  DISPATCH_PORT =(String)s.get("DISPATCH_PORT".toLowerCase());
                  ENABLE_ZONE_0 =(Boolean)s.getOrDefault("ENABLE_ZONE_0".toLowerCase(), true);
                  ENABLE_ZONE_1 =(Boolean)s.getOrDefault("ENABLE_ZONE_1".toLowerCase(), true);
                  ENABLE_ZONE_2 =(Boolean)s.getOrDefault("ENABLE_ZONE_2".toLowerCase(), true);
                  NM_LIMIT_CREW =(Boolean)s.getOrDefault("NM_LIMIT_CREW".toLowerCase(), false);
                  NM_LIMIT_PASSENGERS =(Boolean)s.getOrDefault("NM_LIMIT_PASSENGERS".toLowerCase(), false);
                  USER_NAME = (String) s.get("USER_NAME".toLowerCase());
                  PASSWORD = (String) s.get("PASSWORD".toLowerCase());
                  PING_ACTIVATED =(Boolean)s.getOrDefault("PING_ACTIVATED".toLowerCase(), false);
                  INNER_SONE_MULTIPLIER =(( Double)s.getOrDefault("INNER_SONE_MULTIPLIER".toLowerCase(), 1.0)).floatValue();
                  NOTIFICATION_LIMIT_CREW =(( Double)s.getOrDefault("NOTIFICATION_LIMIT_CREW".toLowerCase(), 0.45)).floatValue();
                  NOTIFICATION_LIMIT_AUDIENCE =(( Double)s.getOrDefault("NOTIFICATION_LIMIT_AUDIENCE".toLowerCase(), 0.2)).floatValue();
                  CENTRALIZED_COM = (Boolean)s.getOrDefault("CENTRALIZED_COM".toLowerCase(), false);
                  DISPATCH_ALL_NMEA =(Boolean)s.getOrDefault("DISPATCH_ALL_NMEA".toLowerCase(), false);
                  PLAY_NO_EN =(Boolean)s.getOrDefault("PLAY_NO_EN".toLowerCase(), false);
                  SEND_WARNING_MESSAGE_TO_SERVER = (Boolean)s.getOrDefault("SEND_WARNING_MESSAGE_TO_SERVER".toLowerCase(), false);
                  SHIPLOG_AUDIENCE_ENABLED = (Boolean)s.getOrDefault("SHIPLOG_AUDIENCE_ENABLED".toLowerCase(), false);
                  SHIPLOG_AUDIENCE_IP = (String)s.get("SHIPLOG_AUDIENCE_IP".toLowerCase());
                  WARN_ONLY_IF_INSIDE_TRIANGLE = (Boolean)s.getOrDefault("WARN_ONLY_IF_INSIDE_TRIANGLE".toLowerCase(), false);
                  WARN_LENGTH_METERS = (( Double)s.getOrDefault("WARN_LENGTH_METERS".toLowerCase(), 200.0)).floatValue();
                  WARN_DEGREES = ((Long)s.getOrDefault("WARN_DEGREES".toLowerCase(), 15L)).intValue();
                  WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = (Boolean)s.getOrDefault("WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL".toLowerCase(), false);
                  WARN_LENGTH_METERS_ARRIVAL = (( Double)s.getOrDefault("WARN_LENGTH_METERS_ARRIVAL".toLowerCase(), 200.0)).floatValue();
                  WARN_DEGREES_ARRIVAL = ((Long)s.getOrDefault("WARN_DEGREES_ARRIVAL".toLowerCase(), 15L)).intValue();
                  ENABLE_MAX_SPEED_WARNING = (Boolean)s.getOrDefault("ENABLE_MAX_SPEED_WARNING".toLowerCase(), false);
                  MAX_SPEED_WARNING = (( Double)s.getOrDefault("MAX_SPEED_WARNING".toLowerCase(), 15.0)).floatValue();
                  PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD=(Boolean)s.getOrDefault("PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD".toLowerCase(), false);
                  CREW_AUDIO_SND_CARD_INDEX=((Long)s.getOrDefault("CREW_AUDIO_SND_CARD_INDEX".toLowerCase(), 0L)).intValue();
                  AUTOMATIC_GATE_INTEGRATION = (Boolean)s.getOrDefault("AUTOMATIC_GATE_INTEGRATION".toLowerCase(), false);
                  AUTOMATIC_GATE_COM = (String)s.get("AUTOMATIC_GATE_COM".toLowerCase());
                  AUTOMATIC_GATE_SIGNAL_INVERT = (Boolean)s.getOrDefault("AUTOMATIC_GATE_SIGNAL_INVERT".toLowerCase(), false);
                  AUTOMATIC_GATE_MSG_SEND_INTERVAL = ((Long)s.getOrDefault("AUTOMATIC_GATE_MSG_SEND_INTERVAL".toLowerCase(), 3000L));
                  AUTOMATIC_GATE_MIN_NOT_REC_MSG = ((Long)s.getOrDefault("AUTOMATIC_GATE_MIN_NOT_REC_MSG".toLowerCase(), 9000L));
                  AUTOMATIC_GATE_BAUD_RATE  = ((Long)s.getOrDefault("AUTOMATIC_GATE_BAUD_RATE".toLowerCase(), 4800L));

                  // vesselmmsi is a fixed lower-case key; without it MMSI keeps its previous
                  // value, null at start, and upsertSettings then refuses to upload.
                  if(s.containsKey("vesselmmsi"))
                  {
                       MMSI=((Long)s.get("vesselmmsi")).intValue();
                  }
                  else
                  {
                       System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " mmsi is missing in settings");
                  }

                  // Read only when present; a missing key sets false.
                  if(s.containsKey("AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM".toLowerCase()))
                  {
                       AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM = (Boolean)s.get("AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM".toLowerCase());
                  }
                  else
                  {
                       AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM = false;
                  }
                  // Both audio fields change only when the flag key is present and otherwise keep
                  // their prior values; the file name can be null even when the flag is true, if
                  // its own key is missing.
                  if(s.containsKey("PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO".toLowerCase())){
                      PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO = (Boolean)s.get("PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO".toLowerCase());
                      AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO = (String)s.get("AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO".toLowerCase());

                }
            }
              else if(contextFile.exists()){

                // Reached when vesselsettings.json exists but has no infosystem block; the text
                // file is read by position, one value per line.
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is in directory, reading file...");
                try (BufferedReader br = openSettingsText(contextFile)) {
                    // The first 24 lines are required: three speeds, three ports, two delays,
                    // eight times, six command strings, the close time and the map switch. A
                    // missing line or bad number here jumps to the outer catch, skips every later
                    // line, and leaves fields already assigned in place.
                    SAFETY_SPEED.put(0, Float.parseFloat(br.readLine()));
                    SAFETY_SPEED.put(1, Float.parseFloat(br.readLine()));
                    SAFETY_SPEED.put(2, Float.parseFloat(br.readLine()));
                    SELECTED_PA_SERIAL_PORT = br.readLine();
                    SELECTED_VIDEO_SERIAL_PORT = br.readLine();
                    SELECTED_NMEA_SERIAL_PORT = br.readLine();
                    INITIAL_DELAY_PA = Integer.parseInt(br.readLine());
                    INITIAL_DELAY_VIDEO = Long.parseLong(br.readLine());
                    PA_START_HOUR = Integer.parseInt(br.readLine());
                    PA_START_MIN = Integer.parseInt(br.readLine());
                    PA_END_HOUR = Integer.parseInt(br.readLine());
                    PA_END_MINUTE = Integer.parseInt(br.readLine());
                    VIDEO_START_HOUR = Integer.parseInt(br.readLine());
                    VIDEO_START_MIN = Integer.parseInt(br.readLine());
                    VIDEO_END_HOUR = Integer.parseInt(br.readLine());
                    VIDEO_END_MINUTE = Integer.parseInt(br.readLine());
                    PRE_AUDIO_PA_STRING = br.readLine();
                    POST_AUDIO_PA_STRING = br.readLine();
                    PRE_AUDIO_ALARM_STRING = br.readLine();
                    POST_AUDIO_ALARM_STRING = br.readLine();
                    PRE_VIDEO_STRING = br.readLine();
                    POST_VIDEO_STRING = br.readLine();
                    VIDEO_CLOSE_MS = Long.parseLong(br.readLine());
                    SHOW_MAP = Boolean.parseBoolean(br.readLine());
                    // From here each group sits in its own try, so a shorter file ends early and
                    // that group and every later one take defaults; in a 27-line file the three
                    // dispatch lines are read and everything after them takes defaults.
                    try {
                        // Boolean.parseBoolean never throws: any text other than true, in any
                        // case, gives false, so a present but misspelt switch reads as false
                        // rather than as its default.
                        DISPATCH_NMEA = Boolean.parseBoolean(br.readLine());
                        DISPATCH_IP = br.readLine();
                        DISPATCH_PORT = br.readLine();
                    } catch (Exception e) {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Dispatch values not found in settings.txt, using default values");
                        DISPATCH_NMEA = false;
                        DISPATCH_IP = "0.0.0.0";
                        DISPATCH_PORT = "2000";

                    }
                    try {
                        ENABLE_ZONE_0 = Boolean.parseBoolean(br.readLine());
                        ENABLE_ZONE_1 = Boolean.parseBoolean(br.readLine());
                        ENABLE_ZONE_2 = Boolean.parseBoolean(br.readLine());
                        NM_LIMIT_CREW = Boolean.parseBoolean(br.readLine());
                        NM_LIMIT_PASSENGERS = Boolean.parseBoolean(br.readLine());
                        USER_NAME = br.readLine();
                        PASSWORD = br.readLine();
                    } catch (Exception e) {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Enable/Disable values not found in settings.txt, using default values");
                        ENABLE_ZONE_0 = true;
                        ENABLE_ZONE_1 = true;
                        ENABLE_ZONE_2 = true;
                        NM_LIMIT_CREW = false;
                        NM_LIMIT_PASSENGERS = false;
                    }
                    try {
                        PING_ACTIVATED = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        PING_ACTIVATED = false;
                    }
                    try {
                        INNER_SONE_MULTIPLIER = Float.parseFloat(br.readLine());
                        NOTIFICATION_LIMIT_CREW = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        INNER_SONE_MULTIPLIER = 1F;
                        NOTIFICATION_LIMIT_CREW = 0.45F;

                    }
                    try {
                        NOTIFICATION_LIMIT_AUDIENCE = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        NOTIFICATION_LIMIT_AUDIENCE = 0.2F;
                    }
                    try {
                        CENTRALIZED_COM = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        CENTRALIZED_COM = false;
                    }
                    try {
                        DISPATCH_ALL_NMEA = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        DISPATCH_ALL_NMEA = false;
                    }
                    try {
                        PLAY_NO_EN = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        PLAY_NO_EN = false;
                    }
                    try {
                        SEND_WARNING_MESSAGE_TO_SERVER = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        SEND_WARNING_MESSAGE_TO_SERVER = false;
                    }
                    try {
                        SHIPLOG_AUDIENCE_ENABLED = Boolean.parseBoolean(br.readLine());
                        SHIPLOG_AUDIENCE_IP = br.readLine();
                    } catch (Exception e) {
                        SHIPLOG_AUDIENCE_ENABLED = false;
                        SHIPLOG_AUDIENCE_IP = "0.0.0.0:3500";
                    }

                    try {
                        WARN_ONLY_IF_INSIDE_TRIANGLE = Boolean.parseBoolean(br.readLine());
                        WARN_LENGTH_METERS = Float.parseFloat(br.readLine());
                        WARN_DEGREES = Integer.parseInt(br.readLine());
                    } catch (Exception e) {
                        WARN_ONLY_IF_INSIDE_TRIANGLE = false;
                        WARN_LENGTH_METERS = 200F;
                        WARN_DEGREES = 15;
                    }
                    try {
                        WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = Boolean.parseBoolean(br.readLine());
                        WARN_LENGTH_METERS_ARRIVAL = Float.parseFloat(br.readLine());
                        WARN_DEGREES_ARRIVAL = Integer.parseInt(br.readLine());
                    } catch (Exception e) {
                        WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = false;
                        WARN_LENGTH_METERS_ARRIVAL = 200F;
                        WARN_DEGREES_ARRIVAL = 15;
                    }
                    try {
                        ENABLE_MAX_SPEED_WARNING = Boolean.parseBoolean(br.readLine());
                        MAX_SPEED_WARNING = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        ENABLE_MAX_SPEED_WARNING = false;
                        MAX_SPEED_WARNING = 15F;
                    }

                    try{
                         PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD = Boolean.parseBoolean(br.readLine());
                         CREW_AUDIO_SND_CARD_INDEX = Integer.parseInt(br.readLine());
                    }catch(Exception e){
                         PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD = false;
                         CREW_AUDIO_SND_CARD_INDEX = 0;
                    }

                    try{
                         AUTOMATIC_GATE_INTEGRATION = Boolean.parseBoolean(br.readLine());
                         AUTOMATIC_GATE_COM = br.readLine();
                    }catch(Exception e){
                         AUTOMATIC_GATE_INTEGRATION = false;
                         AUTOMATIC_GATE_COM = null;
                    }
                    try{
                         AUTOMATIC_GATE_SIGNAL_INVERT = Boolean.parseBoolean(br.readLine());
                    }catch(Exception e){
                         AUTOMATIC_GATE_SIGNAL_INVERT = false;
                    }
                    try{
                         AUTOMATIC_GATE_MSG_SEND_INTERVAL = Long.parseLong(br.readLine());
                         AUTOMATIC_GATE_MIN_NOT_REC_MSG = Long.parseLong(br.readLine());
                    }catch(Exception e){
                         e.printStackTrace();
                         AUTOMATIC_GATE_MSG_SEND_INTERVAL = 3000;
                         AUTOMATIC_GATE_MIN_NOT_REC_MSG = 9000;
                    }
                    try{
                         AUTOMATIC_GATE_BAUD_RATE  = Long.parseLong(br.readLine());
                    }catch(Exception e){
                         AUTOMATIC_GATE_BAUD_RATE = 4800L;
                    }


                    // The try-with-resources closes the reader again; a second close on a
                    // BufferedReader has no effect.
                    br.close();
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is read, all values are loaded into system.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }else
            {
                // Neither an infosystem block nor settings.txt, so hard defaults are used. Fields
                // not listed here, such as INNER_SONE_MULTIPLIER, the notification limits, the
                // warning geometry and SHIPLOG_AUDIENCE_IP, keep their current values.
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is not in directory, all values are set to default.");
                SAFETY_SPEED.put(0, 3F);
                SAFETY_SPEED.put(1, 5F);
                SAFETY_SPEED.put(2, 8F);
                SELECTED_PA_SERIAL_PORT = "COM3";
                SELECTED_VIDEO_SERIAL_PORT = "COM3";
                SELECTED_NMEA_SERIAL_PORT = "COM1";
                INITIAL_DELAY_PA = 0;
                INITIAL_DELAY_VIDEO = 30000L;
                PA_START_HOUR = 6;
                PA_START_MIN = 0;
                PA_END_HOUR = 21;
                PA_END_MINUTE = 0;
                VIDEO_START_HOUR = 0;
                VIDEO_START_MIN = 0;
                VIDEO_END_HOUR = 23;
                VIDEO_END_MINUTE = 59;
                PRE_AUDIO_PA_STRING = "S2#";
                POST_AUDIO_PA_STRING = "C2#";
                PRE_AUDIO_ALARM_STRING = "S1#";
                POST_AUDIO_ALARM_STRING = "C1#";
                PRE_VIDEO_STRING = "S3#";
                POST_VIDEO_STRING = "C3#";
                VIDEO_CLOSE_MS = 5000L;
                SHOW_MAP = false;
                DISPATCH_NMEA = false;
                DISPATCH_IP = "0.0.0.0";
                DISPATCH_PORT = "2000";
                ENABLE_ZONE_0 = true;
                ENABLE_ZONE_1 = true;
                ENABLE_ZONE_2 = true;
                NM_LIMIT_CREW = false;
                NM_LIMIT_PASSENGERS = false;
                USER_NAME = "defaultuser";
                PASSWORD = "PASSWORD_PLACEHOLDER";
                PING_ACTIVATED = false;
                CENTRALIZED_COM = false;
                DISPATCH_ALL_NMEA = false;
                PLAY_NO_EN = false;
                SEND_WARNING_MESSAGE_TO_SERVER = false;
                AUTOMATIC_GATE_INTEGRATION = false;
                AUTOMATIC_GATE_SIGNAL_INVERT = false;
                AUTOMATIC_GATE_COM = null;
                AUTOMATIC_GATE_MSG_SEND_INTERVAL = 3000;
                AUTOMATIC_GATE_MIN_NOT_REC_MSG = 9000;
                AUTOMATIC_GATE_BAUD_RATE = 4800L;

            }
        }
        catch (Exception e) {
            // Any failure in this branch, including the JSON parse and a value of an unexpected
            // type, ends with false.
            e.printStackTrace();
            return false;
        }

        }
        else{
            // No JSON file: the same text-file and default handling as in the branch above, kept
            // as a second copy, so both must be changed together.
            File contextFile = new File(System.getProperty("user.home") + "/ferry/settings.txt");
            if (contextFile.exists()) {

                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is in directory, reading file...");
                // Same 24 required lines and optional groups as above, with the same fallback on a
                // short file.
                try (BufferedReader br = openSettingsText(contextFile)) {
                    SAFETY_SPEED.put(0, Float.parseFloat(br.readLine()));
                    SAFETY_SPEED.put(1, Float.parseFloat(br.readLine()));
                    SAFETY_SPEED.put(2, Float.parseFloat(br.readLine()));
                    SELECTED_PA_SERIAL_PORT = br.readLine();
                    SELECTED_VIDEO_SERIAL_PORT = br.readLine();
                    SELECTED_NMEA_SERIAL_PORT = br.readLine();
                    INITIAL_DELAY_PA = Integer.parseInt(br.readLine());
                    INITIAL_DELAY_VIDEO = Long.parseLong(br.readLine());
                    PA_START_HOUR = Integer.parseInt(br.readLine());
                    PA_START_MIN = Integer.parseInt(br.readLine());
                    PA_END_HOUR = Integer.parseInt(br.readLine());
                    PA_END_MINUTE = Integer.parseInt(br.readLine());
                    VIDEO_START_HOUR = Integer.parseInt(br.readLine());
                    VIDEO_START_MIN = Integer.parseInt(br.readLine());
                    VIDEO_END_HOUR = Integer.parseInt(br.readLine());
                    VIDEO_END_MINUTE = Integer.parseInt(br.readLine());
                    PRE_AUDIO_PA_STRING = br.readLine();
                    POST_AUDIO_PA_STRING = br.readLine();
                    PRE_AUDIO_ALARM_STRING = br.readLine();
                    POST_AUDIO_ALARM_STRING = br.readLine();
                    PRE_VIDEO_STRING = br.readLine();
                    POST_VIDEO_STRING = br.readLine();
                    VIDEO_CLOSE_MS = Long.parseLong(br.readLine());
                    SHOW_MAP = Boolean.parseBoolean(br.readLine());
                    try {
                        DISPATCH_NMEA = Boolean.parseBoolean(br.readLine());
                        DISPATCH_IP = br.readLine();
                        DISPATCH_PORT = br.readLine();
                    } catch (Exception e) {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Dispatch values not found in settings.txt, using default values");
                        DISPATCH_NMEA = false;
                        DISPATCH_IP = "0.0.0.0";
                        DISPATCH_PORT = "2000";

                    }
                    try {
                        ENABLE_ZONE_0 = Boolean.parseBoolean(br.readLine());
                        ENABLE_ZONE_1 = Boolean.parseBoolean(br.readLine());
                        ENABLE_ZONE_2 = Boolean.parseBoolean(br.readLine());
                        NM_LIMIT_CREW = Boolean.parseBoolean(br.readLine());
                        NM_LIMIT_PASSENGERS = Boolean.parseBoolean(br.readLine());
                        USER_NAME = br.readLine();
                        PASSWORD = br.readLine();
                    } catch (Exception e) {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Enable/Disable values not found in settings.txt, using default values");
                        ENABLE_ZONE_0 = true;
                        ENABLE_ZONE_1 = true;
                        ENABLE_ZONE_2 = true;
                        NM_LIMIT_CREW = false;
                        NM_LIMIT_PASSENGERS = false;
                    }
                    try {
                        PING_ACTIVATED = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        PING_ACTIVATED = false;
                    }
                    try {
                        INNER_SONE_MULTIPLIER = Float.parseFloat(br.readLine());
                        NOTIFICATION_LIMIT_CREW = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        INNER_SONE_MULTIPLIER = 1F;
                        NOTIFICATION_LIMIT_CREW = 0.45F;

                    }
                    try {
                        NOTIFICATION_LIMIT_AUDIENCE = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        NOTIFICATION_LIMIT_AUDIENCE = 0.2F;
                    }
                    try {
                        CENTRALIZED_COM = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        CENTRALIZED_COM = false;
                    }
                    try {
                        DISPATCH_ALL_NMEA = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        DISPATCH_ALL_NMEA = false;
                    }
                    try {
                        PLAY_NO_EN = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        PLAY_NO_EN = false;
                    }
                    try {
                        SEND_WARNING_MESSAGE_TO_SERVER = Boolean.parseBoolean(br.readLine());
                    } catch (Exception e) {
                        SEND_WARNING_MESSAGE_TO_SERVER = false;
                    }
                    try {
                        SHIPLOG_AUDIENCE_ENABLED = Boolean.parseBoolean(br.readLine());
                        SHIPLOG_AUDIENCE_IP = br.readLine();
                    } catch (Exception e) {
                        SHIPLOG_AUDIENCE_ENABLED = false;
                        SHIPLOG_AUDIENCE_IP = "0.0.0.0:3500";
                    }

                    try {
                        WARN_ONLY_IF_INSIDE_TRIANGLE = Boolean.parseBoolean(br.readLine());
                        WARN_LENGTH_METERS = Float.parseFloat(br.readLine());
                        WARN_DEGREES = Integer.parseInt(br.readLine());
                    } catch (Exception e) {
                        WARN_ONLY_IF_INSIDE_TRIANGLE = false;
                        WARN_LENGTH_METERS = 200F;
                        WARN_DEGREES = 15;
                    }
                    try {
                        WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = Boolean.parseBoolean(br.readLine());
                        WARN_LENGTH_METERS_ARRIVAL = Float.parseFloat(br.readLine());
                        WARN_DEGREES_ARRIVAL = Integer.parseInt(br.readLine());
                    } catch (Exception e) {
                        WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL = false;
                        WARN_LENGTH_METERS_ARRIVAL = 200F;
                        WARN_DEGREES_ARRIVAL = 15;
                    }
                    try {
                        ENABLE_MAX_SPEED_WARNING = Boolean.parseBoolean(br.readLine());
                        MAX_SPEED_WARNING = Float.parseFloat(br.readLine());
                    } catch (Exception e) {
                        ENABLE_MAX_SPEED_WARNING = false;
                        MAX_SPEED_WARNING = 15F;
                    }

                    try{
                         PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD = Boolean.parseBoolean(br.readLine());
                         CREW_AUDIO_SND_CARD_INDEX = Integer.parseInt(br.readLine());
                    }catch(Exception e){
                         PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD = false;
                         CREW_AUDIO_SND_CARD_INDEX = 0;
                    }

                    try{
                         AUTOMATIC_GATE_INTEGRATION = Boolean.parseBoolean(br.readLine());
                         AUTOMATIC_GATE_COM = br.readLine();
                    }catch(Exception e){
                         AUTOMATIC_GATE_INTEGRATION = false;
                         AUTOMATIC_GATE_COM = null;
                    }

                    try{
                         AUTOMATIC_GATE_SIGNAL_INVERT = Boolean.parseBoolean(br.readLine());
                    }catch(Exception e){
                         AUTOMATIC_GATE_SIGNAL_INVERT = false;
                    }

                    try{
                         AUTOMATIC_GATE_MSG_SEND_INTERVAL = Long.parseLong(br.readLine());
                         AUTOMATIC_GATE_MIN_NOT_REC_MSG = Long.parseLong(br.readLine());
                    }catch(Exception e){
                         e.printStackTrace();
                         AUTOMATIC_GATE_MSG_SEND_INTERVAL = 3000;
                         AUTOMATIC_GATE_MIN_NOT_REC_MSG = 9000;
                    }
                    try{
                         AUTOMATIC_GATE_BAUD_RATE  = Long.parseLong(br.readLine());
                    }catch(Exception e){
                         AUTOMATIC_GATE_BAUD_RATE = 4800L;
                    }


                    br.close();
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is read, all values are loaded into system.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                // Same hard defaults as in the branch above; fields not listed keep their current
                // values.
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Settings.txt is not in directory, all values are set to default.");
                SAFETY_SPEED.put(0, 3F);
                SAFETY_SPEED.put(1, 5F);
                SAFETY_SPEED.put(2, 8F);
                SELECTED_PA_SERIAL_PORT = "COM3";
                SELECTED_VIDEO_SERIAL_PORT = "COM3";
                SELECTED_NMEA_SERIAL_PORT = "COM1";
                INITIAL_DELAY_PA = 0;
                INITIAL_DELAY_VIDEO = 30000;
                PA_START_HOUR = 6;
                PA_START_MIN = 0;
                PA_END_HOUR = 21;
                PA_END_MINUTE = 0;
                VIDEO_START_HOUR = 0;
                VIDEO_START_MIN = 0;
                VIDEO_END_HOUR = 23;
                VIDEO_END_MINUTE = 59;
                PRE_AUDIO_PA_STRING = "S2#";
                POST_AUDIO_PA_STRING = "C2#";
                PRE_AUDIO_ALARM_STRING = "S1#";
                POST_AUDIO_ALARM_STRING = "C1#";
                PRE_VIDEO_STRING = "S3#";
                POST_VIDEO_STRING = "C3#";
                VIDEO_CLOSE_MS = 5000L;
                SHOW_MAP = false;
                DISPATCH_NMEA = false;
                DISPATCH_IP = "0.0.0.0";
                DISPATCH_PORT = "2000";
                ENABLE_ZONE_0 = true;
                ENABLE_ZONE_1 = true;
                ENABLE_ZONE_2 = true;
                NM_LIMIT_CREW = false;
                NM_LIMIT_PASSENGERS = false;
                USER_NAME = "defaultuser";
                PASSWORD = "PASSWORD_PLACEHOLDER";
                PING_ACTIVATED = false;
                CENTRALIZED_COM = false;
                DISPATCH_ALL_NMEA = false;
                PLAY_NO_EN = false;
                SEND_WARNING_MESSAGE_TO_SERVER = false;
                AUTOMATIC_GATE_INTEGRATION = false;
                AUTOMATIC_GATE_SIGNAL_INVERT = false;
                AUTOMATIC_GATE_COM = null;
                AUTOMATIC_GATE_MSG_SEND_INTERVAL = 3000;
                AUTOMATIC_GATE_MIN_NOT_REC_MSG = 9000;
                AUTOMATIC_GATE_BAUD_RATE = 4800L;
            }
        }
        // Reached after the text or default path, including a text file that failed partway.
        return true;
    }

    /**
     * Merges the current fields into the infosystem block of vesselsettings.json, uploads the
     * whole document with upsertSettings and then writes it to disk. The result reflects only the
     * upload: true for HTTP 200, false otherwise, even when the local write succeeds. An exception
     * before the write leaves the file untouched and gives false; one from the write after a
     * successful upload still gives true.
     */
    public static boolean saveSettingsLocalAndRemote() {
        boolean success = false;
        try {
            JSONObject root, node;
            node = new JSONObject();
            root = new JSONObject();
            File settingsFile = new File(settingsFileAsString);
            // Starting from the existing document keeps keys this method does not write, such as
            // the bay lists and any other top-level blocks.
            if (settingsFile.exists()) {
                JSONParser jsonParser = new JSONParser();
                InputStreamReader reader = new InputStreamReader(new FileInputStream(settingsFile), "UTF-8");
                 Object obj = jsonParser.parse(reader);
                 reader.close();
                 root = (JSONObject) obj;
                if(root.containsKey("infosystem")){
                     node = (JSONObject) root.get("infosystem");
                }
            }
            // The node is put into root before it is filled; it is the same object, so the puts
            // below appear in root.
            root.put("infosystem", node);
            // Records Main.VERSION in the stored settings on each save.
            node.put("infosystemversion", Main.VERSION);
            // Float values serialize with a decimal point, such as 3.0, matching the Double casts
            // in loadInformationFromFile, while the int and long fields serialize without one and
            // read back as Long.
            node.put("SAFETY_SPEED_0".toLowerCase(), SAFETY_SPEED.get(0));
            node.put("SAFETY_SPEED_1".toLowerCase(), SAFETY_SPEED.get(1));
            node.put("SAFETY_SPEED_2".toLowerCase(), SAFETY_SPEED.get(2));
            node.put("SELECTED_PA_SERIAL_PORT".toLowerCase(), SELECTED_PA_SERIAL_PORT);
            node.put("SELECTED_VIDEO_SERIAL_PORT".toLowerCase(), SELECTED_VIDEO_SERIAL_PORT);
            node.put("SELECTED_NMEA_SERIAL_PORT".toLowerCase(), SELECTED_NMEA_SERIAL_PORT);
            node.put("INITIAL_DELAY_PA".toLowerCase(), INITIAL_DELAY_PA);
            node.put("INITIAL_DELAY_VIDEO".toLowerCase(), INITIAL_DELAY_VIDEO);
            node.put("PA_START_HOUR".toLowerCase(), PA_START_HOUR);
            node.put("PA_START_MIN".toLowerCase(), PA_START_MIN);
            node.put("PA_END_HOUR".toLowerCase(), PA_END_HOUR);
            node.put("PA_END_MINUTE".toLowerCase(), PA_END_MINUTE);
            node.put("VIDEO_START_HOUR".toLowerCase(), VIDEO_START_HOUR);
            node.put("VIDEO_START_MIN".toLowerCase(), VIDEO_START_MIN);
            node.put("VIDEO_END_HOUR".toLowerCase(), VIDEO_END_HOUR);
            node.put("VIDEO_END_MINUTE".toLowerCase(), VIDEO_END_MINUTE);
            node.put("PRE_AUDIO_PA_STRING".toLowerCase(), PRE_AUDIO_PA_STRING);
            node.put("POST_AUDIO_PA_STRING".toLowerCase(), POST_AUDIO_PA_STRING);
            node.put("PRE_AUDIO_ALARM_STRING".toLowerCase(), PRE_AUDIO_ALARM_STRING);
            node.put("POST_AUDIO_ALARM_STRING".toLowerCase(), POST_AUDIO_ALARM_STRING);
            node.put("PRE_VIDEO_STRING".toLowerCase(), PRE_VIDEO_STRING);
            node.put("POST_VIDEO_STRING".toLowerCase(), POST_VIDEO_STRING);
            node.put("VIDEO_CLOSE_MS".toLowerCase(), VIDEO_CLOSE_MS);
            node.put("SHOW_MAP".toLowerCase(), SHOW_MAP);
            node.put("DISPATCH_NMEA".toLowerCase(), DISPATCH_NMEA);
            node.put("DISPATCH_IP".toLowerCase(), DISPATCH_IP);
            node.put("DISPATCH_PORT".toLowerCase(), DISPATCH_PORT);
            node.put("ENABLE_ZONE_0".toLowerCase(), ENABLE_ZONE_0);
            node.put("ENABLE_ZONE_1".toLowerCase(), ENABLE_ZONE_1);
            node.put("ENABLE_ZONE_2".toLowerCase(), ENABLE_ZONE_2);
            node.put("NM_LIMIT_CREW".toLowerCase(), NM_LIMIT_CREW);
            node.put("NM_LIMIT_PASSENGERS".toLowerCase(), NM_LIMIT_PASSENGERS);
            node.put("USER_NAME".toLowerCase(), USER_NAME);
            node.put("PASSWORD".toLowerCase(), PASSWORD);
            node.put("PING_ACTIVATED".toLowerCase(), PING_ACTIVATED);
            node.put("INNER_SONE_MULTIPLIER".toLowerCase(), INNER_SONE_MULTIPLIER);
            node.put("NOTIFICATION_LIMIT_CREW".toLowerCase(), NOTIFICATION_LIMIT_CREW);
            node.put("NOTIFICATION_LIMIT_AUDIENCE".toLowerCase(), NOTIFICATION_LIMIT_AUDIENCE);
            node.put("CENTRALIZED_COM".toLowerCase(), CENTRALIZED_COM);
            node.put("DISPATCH_ALL_NMEA".toLowerCase(), DISPATCH_ALL_NMEA);
            node.put("PLAY_NO_EN".toLowerCase(), PLAY_NO_EN);
            node.put("SEND_WARNING_MESSAGE_TO_SERVER".toLowerCase(), SEND_WARNING_MESSAGE_TO_SERVER);
            node.put("SHIPLOG_AUDIENCE_ENABLED".toLowerCase(), SHIPLOG_AUDIENCE_ENABLED);
            node.put("SHIPLOG_AUDIENCE_IP".toLowerCase(), SHIPLOG_AUDIENCE_IP);
            node.put("WARN_ONLY_IF_INSIDE_TRIANGLE".toLowerCase(), WARN_ONLY_IF_INSIDE_TRIANGLE);
            node.put("WARN_LENGTH_METERS".toLowerCase(), WARN_LENGTH_METERS);
            node.put("WARN_DEGREES".toLowerCase(), WARN_DEGREES);
            node.put("WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL".toLowerCase(), WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL);
            node.put("WARN_LENGTH_METERS_ARRIVAL".toLowerCase(), WARN_LENGTH_METERS_ARRIVAL);
            node.put("WARN_DEGREES_ARRIVAL".toLowerCase(), WARN_DEGREES_ARRIVAL);
            node.put("ENABLE_MAX_SPEED_WARNING".toLowerCase(), ENABLE_MAX_SPEED_WARNING);
            node.put("MAX_SPEED_WARNING".toLowerCase(), MAX_SPEED_WARNING);
            node.put("PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD".toLowerCase(), PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD);
            node.put("CREW_AUDIO_SND_CARD_INDEX".toLowerCase(), CREW_AUDIO_SND_CARD_INDEX);
            node.put("AUTOMATIC_GATE_INTEGRATION".toLowerCase(), AUTOMATIC_GATE_INTEGRATION);
            node.put("AUTOMATIC_GATE_COM".toLowerCase(), AUTOMATIC_GATE_COM);
            node.put("AUTOMATIC_GATE_SIGNAL_INVERT".toLowerCase(), AUTOMATIC_GATE_SIGNAL_INVERT);
            node.put("AUTOMATIC_GATE_MSG_SEND_INTERVAL".toLowerCase(), AUTOMATIC_GATE_MSG_SEND_INTERVAL);
            node.put("AUTOMATIC_GATE_MIN_NOT_REC_MSG".toLowerCase(), AUTOMATIC_GATE_MIN_NOT_REC_MSG);
            node.put("AUTOMATIC_GATE_BAUD_RATE".toLowerCase(), AUTOMATIC_GATE_BAUD_RATE);
            node.put("AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM".toLowerCase(), AUTOMATIC_GATE_DISPATCH_TO_REG_SYSTEM);
            node.put("PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO".toLowerCase(), PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO);
            // The file key is written only while the flag is true; when it is false, any value
            // already loaded into the node from the file stays.
            if(PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO){
                node.put("AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO".toLowerCase(), AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO);
            }


             // Empty arrays are added only when the file existed before this save. On a first save
             // the keys stay out, so the bay loaders still find them missing and copy their text
             // files in; once present, even empty, the loaders use the JSON lists and ignore the
             // text files.
             if(settingsFile.exists() ){
                  if(!node.containsKey("nodepartureplaybaylist")){
                       node.put("nodepartureplaybaylist", new JSONArray());
                  }
                  if(!node.containsKey("noplaybaylist")){
                        node.put("noplaybaylist", new JSONArray());
                  }
                  if(!node.containsKey("speeddeviation")){
                        node.put("speeddeviation", new JSONArray());
                  }
             }




            // vesselmmsi stays out of the document while MMSI is null.
            if(MMSI!=null){
                 node.put("vesselmmsi", MMSI);
            }
            // The upload runs before the local write, so a slow server delays the save to disk,
            // and a failed upload still lets the write go ahead.
            if(upsertSettings(root.toJSONString(), USER_NAME, PASSWORD, MMSI)){
                 success=true;
            }
            //write it into file
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(settingsFileAsString), false), "UTF-8");
            writer.write(root.toJSONString());
            writer.flush();
            writer.close();
           System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " New values are written to " + settingsFileAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * PUTs the JSON to the configuration server under the vessel's MMSI with Basic authentication
     * built from userName:password by Base64Encoder. It returns false without a request when mmsi
     * is null, and true only for status 200, so other success codes such as 204 count as failure.
     * Errors are printed and give false.
     */
    private static boolean upsertSettings(String json, String userName, String password, Integer mmsi) {
        if (mmsi == null) {
            return false;
        }
        try {
            String server = "configserver.example";
            // Main.PROD_ENV selects the production host; otherwise the test host is used.
            if (!Main.PROD_ENV) {
                server = "test.configserver.example";
            }
            URL url = new URL("https://" + server + "/api/traffic/rawconf/configurations/" + mmsi);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Asks the server to close the connection after this one exchange.
            connection.setRequestProperty("Connection", "Close");

            Base64Encoder enc = new Base64Encoder(userName + ":" + password);

            String sAuthHeader = "Basic " + enc.processString();
            connection.setRequestProperty("Authorization", sAuthHeader);

            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.connect();

            try (OutputStream os = connection.getOutputStream()) {
                // The body is sent as UTF-8 bytes, matching how the settings file itself is
                // written.
                byte[] input = json.getBytes("UTF-8");
                os.write(input, 0, input.length);
            }

            // getResponseCode waits for the server's answer to the body written above.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the five XML special characters with entities, so names and raw strings can sit
     * inside the hand-built elements: A&B <1> becomes A&amp;B &lt;1&gt;. A null passes through as
     * null, and StringBuilder.append then writes the text null into the document.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes five XML files in the ferry folder, one per drawing type (trase, dangerzones,
     * maneuverzones, passengerzones, audioinfozones), in the layout loadAreaInformationFromFile
     * parses. Each file is overwritten even when no drawing matches, leaving just an empty list
     * element. A failure stops at that file, and the files written before it keep their new
     * content.
     */
    private static void saveCustomDrawingMapToFileUpdated(List<FreeDrawingEntity> graphicsList) throws Exception {

        //Save trase map to disk
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        sb.append("<traselist>");
        for (int i = 0; i < graphicsList.size(); i++) {
            FreeDrawingEntity drawing = graphicsList.get(i);
            String traseType = "trase";
            // In HSV mode only drawings typed trase hsv match; the type tag written below is plain
            // trase in both modes, which is what the reader checks.
            if (Main.IS_HSV) {
                traseType = "trase hsv";
            }
            if (drawing.getType().equalsIgnoreCase(traseType)) {
                sb.append("<trase>");
                sb.append("<id>");
                sb.append(drawing.getId());
                sb.append("</id>");
                sb.append("<name>");
                sb.append(escapeXml(drawing.getName()));
                sb.append("</name>");
                sb.append("<type>");
                sb.append("trase");
                sb.append("</type>");
                sb.append("<properties>");
                sb.append(escapeXml(drawing.getRawProperties()));
                sb.append("</properties>");
                sb.append("<graphicstype>");
                sb.append(escapeXml(drawing.getGraphicsType()));
                sb.append("</graphicstype>");
                sb.append("<stroke>");
                // Stroke is always written as 1, whatever the drawing had.
                sb.append("1");
                sb.append("</stroke>");
                sb.append("<r>");
                // The fill paint must be a Color, or the cast throws and aborts the save; only RGB
                // is written, and the reader adds a fixed alpha of 100.
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getRed());
                sb.append("</r>");
                sb.append("<g>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getGreen());
                sb.append("</g>");
                sb.append("<b>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getBlue());
                sb.append("</b>");
                sb.append("<latlon>");
                // The raw string from the service is stored unchanged; for polygons it holds
                // #-separated radians, which the reader turns into degrees.
                sb.append(escapeXml(drawing.getRawLatLon()));
                sb.append("</latlon>");
                sb.append("<image>");
                sb.append("</image>");
                sb.append("</trase>");
            }

        }
        sb.append("</traselist>");
        File pathToContextFile = new File(System.getProperty("user.home") + "/ferry/trase.xml");
        FileOutputStream fos = new FileOutputStream(pathToContextFile, false);
        fos.write(sb.toString().getBytes("ISO-8859-1"));
        fos.close();
        //Save danger map to disk
        sb = new StringBuilder();
        // Same layout as trase.xml, for drawings of the dangerzone type.
        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        sb.append("<dangerzonelist>");
        for (int i = 0; i < graphicsList.size(); i++) {
            FreeDrawingEntity drawing = graphicsList.get(i);
            String zoneType = "dangerzone";
            if (Main.IS_HSV) {
                zoneType = "dangerzone hsv";
            }
            if (drawing.getType().equalsIgnoreCase(zoneType)) {
                sb.append("<dangerzone>");
                sb.append("<id>");
                sb.append(drawing.getId());
                sb.append("</id>");
                sb.append("<name>");
                sb.append(escapeXml(drawing.getName()));
                sb.append("</name>");
                sb.append("<type>");
                sb.append("dangerzone");
                sb.append("</type>");
                sb.append("<properties>");
                sb.append(escapeXml(drawing.getRawProperties()));
                sb.append("</properties>");
                sb.append("<graphicstype>");
                sb.append(escapeXml(drawing.getGraphicsType()));
                sb.append("</graphicstype>");
                sb.append("<stroke>");
                sb.append("1");
                sb.append("</stroke>");
                sb.append("<r>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getRed());
                sb.append("</r>");
                sb.append("<g>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getGreen());
                sb.append("</g>");
                sb.append("<b>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getBlue());
                sb.append("</b>");
                sb.append("<latlon>");
                sb.append(escapeXml(drawing.getRawLatLon()));
                sb.append("</latlon>");
                sb.append("<image>");
                sb.append("</image>");
                sb.append("</dangerzone>");
            }

        }
        sb.append("</dangerzonelist>");
        pathToContextFile = new File(System.getProperty("user.home") + "/ferry/dangerzones.xml");
        fos = new FileOutputStream(pathToContextFile, false);
        fos.write(sb.toString().getBytes("ISO-8859-1"));
        fos.close();
        //Save maneuverzone map to disk
        sb = new StringBuilder();
        // Same layout as trase.xml, for drawings of the maneuverzone type.
        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        sb.append("<maneuverzonelist>");
        for (int i = 0; i < graphicsList.size(); i++) {
            FreeDrawingEntity drawing = graphicsList.get(i);
            String zoneType = "maneuverzone";
            if (Main.IS_HSV) {
                zoneType = "maneuverzone hsv";
            }
            if (drawing.getType().equalsIgnoreCase(zoneType)) {
                sb.append("<maneuverzone>");
                sb.append("<id>");
                sb.append(drawing.getId());
                sb.append("</id>");
                sb.append("<name>");
                sb.append(escapeXml(drawing.getName()));
                sb.append("</name>");
                sb.append("<type>");
                sb.append("maneuverzone");
                sb.append("</type>");
                sb.append("<properties>");
                sb.append(escapeXml(drawing.getRawProperties()));
                sb.append("</properties>");
                sb.append("<graphicstype>");
                sb.append(escapeXml(drawing.getGraphicsType()));
                sb.append("</graphicstype>");
                sb.append("<stroke>");
                sb.append("1");
                sb.append("</stroke>");
                sb.append("<r>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getRed());
                sb.append("</r>");
                sb.append("<g>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getGreen());
                sb.append("</g>");
                sb.append("<b>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getBlue());
                sb.append("</b>");
                sb.append("<latlon>");
                sb.append(escapeXml(drawing.getRawLatLon()));
                sb.append("</latlon>");
                sb.append("<image>");
                sb.append("</image>");
                sb.append("</maneuverzone>");
            }

        }
        sb.append("</maneuverzonelist>");
        pathToContextFile = new File(System.getProperty("user.home") + "/ferry/maneuverzones.xml");
        fos = new FileOutputStream(pathToContextFile, false);
        fos.write(sb.toString().getBytes("ISO-8859-1"));
        fos.close();
        //Save passengerzone map to disk
        sb = new StringBuilder();
        // Same layout as trase.xml, for drawings of the passengerzone type.
        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        sb.append("<passengerzonelist>");
        for (int i = 0; i < graphicsList.size(); i++) {
            FreeDrawingEntity drawing = graphicsList.get(i);
            String zoneType = "passengerzone";
            if (Main.IS_HSV) {
                zoneType = "passengerzone hsv";
            }
            if (drawing.getType().equalsIgnoreCase(zoneType)) {
                sb.append("<passengerzone>");
                sb.append("<id>");
                sb.append(drawing.getId());
                sb.append("</id>");
                sb.append("<name>");
                sb.append(escapeXml(drawing.getName()));
                sb.append("</name>");
                sb.append("<type>");
                sb.append("passengerzone");
                sb.append("</type>");
                sb.append("<properties>");
                sb.append(escapeXml(drawing.getRawProperties()));
                sb.append("</properties>");
                sb.append("<graphicstype>");
                sb.append(escapeXml(drawing.getGraphicsType()));
                sb.append("</graphicstype>");
                sb.append("<stroke>");
                sb.append("1");
                sb.append("</stroke>");
                sb.append("<r>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getRed());
                sb.append("</r>");
                sb.append("<g>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getGreen());
                sb.append("</g>");
                sb.append("<b>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getBlue());
                sb.append("</b>");
                sb.append("<latlon>");
                sb.append(escapeXml(drawing.getRawLatLon()));
                sb.append("</latlon>");
                sb.append("<image>");
                sb.append("</image>");
                sb.append("</passengerzone>");
            }

        }
        sb.append("</passengerzonelist>");
        pathToContextFile = new File(System.getProperty("user.home") + "/ferry/passengerzones.xml");
        fos = new FileOutputStream(pathToContextFile, false);
        fos.write(sb.toString().getBytes("ISO-8859-1"));
        fos.close();
        //Save audioinfozone map to disk
        sb = new StringBuilder();
        // Same layout as trase.xml, for drawings of the audioinfozone type; the reader trims their
        // property keys.
        sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        sb.append("<audioinfozonelist>");
        for (int i = 0; i < graphicsList.size(); i++) {
            FreeDrawingEntity drawing = graphicsList.get(i);
            String zoneType = "audioinfozone";
            if (Main.IS_HSV) {
                zoneType = "audioinfozone hsv";
            }
            if (drawing.getType().equalsIgnoreCase(zoneType)) {
                sb.append("<audioinfozone>");
                sb.append("<id>");
                sb.append(drawing.getId());
                sb.append("</id>");
                sb.append("<name>");
                sb.append(escapeXml(drawing.getName()));
                sb.append("</name>");
                sb.append("<type>");
                sb.append("audioinfozone");
                sb.append("</type>");
                sb.append("<properties>");
                sb.append(escapeXml(drawing.getRawProperties()));
                sb.append("</properties>");
                sb.append("<graphicstype>");
                sb.append(escapeXml(drawing.getGraphicsType()));
                sb.append("</graphicstype>");
                sb.append("<stroke>");
                sb.append("1");
                sb.append("</stroke>");
                sb.append("<r>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getRed());
                sb.append("</r>");
                sb.append("<g>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getGreen());
                sb.append("</g>");
                sb.append("<b>");
                sb.append(((Color) drawing.getGraphic().getFillPaint()).getBlue());
                sb.append("</b>");
                sb.append("<latlon>");
                sb.append(escapeXml(drawing.getRawLatLon()));
                sb.append("</latlon>");
                sb.append("<image>");

                sb.append("</image>");
                sb.append("</audioinfozone>");
            }

        }
        sb.append("</audioinfozonelist>");
        pathToContextFile = new File(System.getProperty("user.home") + "/ferry/audioinfozones.xml");
        fos = new FileOutputStream(pathToContextFile, false);
        fos.write(sb.toString().getBytes("ISO-8859-1"));
        fos.close();
    }

    /**
     * Requests all custom map objects of USER_NAME from a SOAP web service, turns each into a
     * FreeDrawingEntity with an OpenMap graphic, writes the five zone files through
     * saveCustomDrawingMapToFileUpdated, then pairs bay areas with bay points and writes
     * context.xml. Returns true once context.xml is written; any exception is printed and gives
     * false, possibly after some files were already replaced. It only writes files, so
     * loadAreaInformationFromFile must run afterwards for the static collections to see the new
     * data.
     */
    public static boolean readCustomDrawingList() {
        try {
            HashMap<Long, FreeDrawingEntity> customGraphicsList = new HashMap();
            // userName is escaped so characters such as & keep the envelope well-formed.
            String xmlH = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:ws=\"http://ws.shiplog.callalia.no/\">"
                    + "<soapenv:Header/>"
                    + "<soapenv:Body>"
                    + "<ws:getAllCustomMapObjects>"
                    + "<userName>" + escapeXml(USER_NAME) + "</userName>"
                    + "</ws:getAllCustomMapObjects>"
                    + "</soapenv:Body>"
                    + "</soapenv:Envelope>";
           // Plain HTTP to Main.SERVER_URL.
           String urlAsString = "http://" + Main.SERVER_URL + "/ShiplogWS/PublicInterfaceService";

            URL url = new URL(urlAsString);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // String.length counts characters, so it equals the bytes sent only when each
            // character takes one byte in the platform default charset the PrintWriter uses.
            connection.setRequestProperty("Content-Length",
                    String.valueOf(xmlH.length()));
            connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            connection.setRequestProperty("Content-Encoding", "deflate");
            connection.setRequestProperty("Connection", "Keep-Alive");

            connection.setDoOutput(true);
            PrintWriter pw = new PrintWriter(connection.getOutputStream());
            pw.write(xmlH);
            pw.flush();
            pw.close();
            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            connection.connect();
            boolean usGZip = false;
            Map<String, List<String>> map = connection.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                if (entry.getKey() != null) {
                    // Gzip is detected when a header name contains Content-Encoding and one of its
                    // values is exactly gzip; the body is then unwrapped before parsing.
                    if (entry.getKey().contains("Content-Encoding") && entry.getValue().contains("gzip")) {
                        usGZip = true;
                    }
                    if (entry.getKey().contains("Content-Length")) {
                        try {
                            double kb = Double.parseDouble(entry.getValue().toString().replace("[", "").replace("]", "").trim());
                            kb = kb / 1000;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // A response containing a DOCTYPE makes the parser throw, which ends the method with
            // false.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            org.w3c.dom.Document doc;
            if (usGZip) {
                doc = dBuilder.parse(new GZIPInputStream(connection.getInputStream()));
            } else {
                doc = dBuilder.parse(connection.getInputStream());
            }
            // Each return element is one map object, and its item descendants hold the fields by
            // position.
            NodeList aList = doc.getElementsByTagName("return");
            for (int l = 0; l < aList.getLength(); l++) {
                Node aNode = aList.item(l);
                if (aNode.getNodeType() == Node.ELEMENT_NODE) {
                    org.w3c.dom.Element xmlElement = (org.w3c.dom.Element) aNode;
                    NodeList elementList = xmlElement.getElementsByTagName("item");
                    // Only objects with exactly 11 items are read: 0 id, 1 name, 2 type, 3
                    // properties, 4 graphics type, 5 stroke, 6 to 8 red, green and blue, 9
                    // coordinates; item 10 is not used. Objects of any other size are skipped
                    // silently.
                    if (elementList.getLength() == 11) {
                        long id = Long.parseLong(elementList.item(0).getTextContent());
                        String nameOfObject = elementList.item(1).getTextContent();
                        String typeOfObject = elementList.item(2).getTextContent();
                        String properties = elementList.item(3).getTextContent();
                        HashMap<String, String> propertiesMap = new HashMap<String, String>();
                        String[] propertiesAsArray = properties.split("#");
                        // Same key#value pairing as in the file readers, but an odd count throws
                        // on the missing value, and the catch drops that last key instead of
                        // storing an empty value: a#b#c keeps only a=b.
                        if (propertiesAsArray.length > 1) {

                            for (int j = 0; j < propertiesAsArray.length; j++) {
                                try {
                                    String field = propertiesAsArray[j];
                                    j++;
                                    String value = propertiesAsArray[j];
                                    propertiesMap.put(field, value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        int stroke = Integer.parseInt(elementList.item(5).getTextContent());
                        int r = Integer.parseInt(elementList.item(6).getTextContent());
                        int g = Integer.parseInt(elementList.item(7).getTextContent());
                        int b = Integer.parseInt(elementList.item(8).getTextContent());
                        Color color = new Color(r, g, b, 100);
                        String latLon = elementList.item(9).getTextContent();
                        // A value without # becomes 0#0, two zeros, so the shapes below still get
                        // coordinates to parse.
                        if (!latLon.contains("#")) {
                            latLon = "0#0";
                        }
                        String[] latLonAsArray = latLon.split("#");
                        double[] latLonList = new double[latLonAsArray.length];
                        OMGraphic tempGraphics = null;
                        String graphicsType = elementList.item(4).getTextContent();
                        // Line and polygon coordinates arrive in radians and are turned into
                        // degrees, rounded to float, before the OMPoly is built; the 0 and 1
                        // arguments select its units and line type.
                        if (graphicsType.equalsIgnoreCase("line")) {
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Double.parseDouble(latLonAsArray[k]));
                            }
                            tempGraphics = new OMPoly(latLonList, 0, 1);
                            // A line gets a line paint, while every other shape gets a fill paint,
                            // which saveCustomDrawingMapToFileUpdated later reads back as the
                            // drawing's colour.
                            tempGraphics.setLinePaint(color);
                            tempGraphics.setStroke(new BasicStroke(stroke));
                            ((OMPoly) tempGraphics).setIsPolygon(false);
                        } else if (graphicsType.equalsIgnoreCase("polygon")) {
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = (float) Math.toDegrees(Double.parseDouble(latLonAsArray[k]));
                            }
                            tempGraphics = new OMPoly(latLonList, 0, 1);
                            tempGraphics.setFillPaint(color);
                            tempGraphics.setStroke(new BasicStroke(stroke));
                            ((OMPoly) tempGraphics).setIsPolygon(true);
                        } else if (graphicsType.equalsIgnoreCase("distance")) {
                            // Distance, point and rectangle values are used as they arrive, with
                            // no radian conversion; distance and rectangle take the first four
                            // values as two points.
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = Double.parseDouble(latLonAsArray[k]);
                            }
                            tempGraphics = new OMLine(latLonList[0], latLonList[1], latLonList[2], latLonList[3], 1);
                            tempGraphics.setFillPaint(color);
                            tempGraphics.setStroke(new BasicStroke(stroke));
                        } else if (graphicsType.equalsIgnoreCase("point")) {
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = Double.parseDouble(latLonAsArray[k]);
                            }
                            tempGraphics = new OMPoint(latLonList[0], latLonList[1]);
                            tempGraphics.setFillPaint(color);
                            tempGraphics.setStroke(new BasicStroke(stroke));
                        } else if (graphicsType.equalsIgnoreCase("rectangle")) {
                            for (int k = 0; k < latLonAsArray.length; k++) {
                                latLonList[k] = Double.parseDouble(latLonAsArray[k]);
                            }
                            tempGraphics = new OMRect(latLonList[0], latLonList[1], latLonList[2], latLonList[3], 1);
                            tempGraphics.setFillPaint(color);
                            tempGraphics.setStroke(new BasicStroke(stroke));
                        }
                        // An unknown graphics type leaves the graphic null and the entity is still
                        // stored; keying by id keeps only the last object for a repeated id.
                        FreeDrawingEntity fde = new FreeDrawingEntity(id, tempGraphics, nameOfObject, typeOfObject, propertiesMap);
                        // The raw coordinate and property strings are kept so the XML writer can
                        // store them unchanged.
                        fde.setRawLatLon(latLon);
                        fde.setRawProperties(properties);
                        fde.setGraphicsType(graphicsType);
                        customGraphicsList.put(id, fde);

                    }

                }
            }

            // The connection is released before any file is written.
            connection.disconnect();

            // The zone files are rewritten from all fetched objects, in the map's iteration order.
            saveCustomDrawingMapToFileUpdated(new ArrayList<FreeDrawingEntity>(customGraphicsList.values()));

            Iterator it = customGraphicsList.keySet().iterator();

            HashMap<String, FreeDrawingEntity> bayAreas = new HashMap();
            HashMap<String, FreeDrawingEntity> bayPoints = new HashMap();
            StringBuilder sb = new StringBuilder();
            String bayAreaType = "Bay Area";
            String bayPointType = "Bay Point";
            // HSV mode looks for the HSV variants of both bay types.
            if (Main.IS_HSV) {
                bayAreaType = "Bay Area HSV";
                bayPointType = "Bay Point HSV";
            }
            sb.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
            sb.append("<realtimelist>");
            // Sorts the objects into bay areas and bay points by type, each keyed by name, so a
            // bay needs an area and a point with the same name; a repeated name keeps the last one
            // seen.
            while (it.hasNext()) {
                FreeDrawingEntity fde = customGraphicsList.get((Long) it.next());
                if (fde.getType().equalsIgnoreCase(bayAreaType)) {
                    bayAreas.put(fde.getName(), fde);
                } else if (fde.getType().equalsIgnoreCase(bayPointType)) {
                    bayPoints.put(fde.getName(), fde);
                }
            }

            it = bayAreas.keySet().iterator();
            while (it.hasNext()) {
                String bay = (String) it.next();
                // Areas without a matching point, or whose point or area has another graphic
                // class, are left out of context.xml.
                if (bayPoints.containsKey(bay)) {
                    FreeDrawingEntity bayPoint = bayPoints.get(bay);
                    FreeDrawingEntity bayArea = bayAreas.get(bay);
                    if (bayPoint.getGraphic() instanceof OMPoint && bayArea.getGraphic() instanceof OMPoly) {
                        OMPoint bp = (OMPoint) bayPoint.getGraphic();
                        Iterator<String> pIt = bayPoint.getProperties().keySet().iterator();
                        ArrayList<LatLonPoint> sbl = new ArrayList();
                        while (pIt.hasNext()) {
                            String key = pIt.next();
                            // Split points come from property keys containing Baysplit, with pairs
                            // joined by &, or Splitbay, with pairs joined by !; each pair is
                            // lat-lon, so 59.91-10.75&59.92-10.76 gives two points. A single pair
                            // without its joiner is ignored, because the contains check fails.
                            if (key.contains("Baysplit")) {
                                String value = bayPoint.getProperties().get(key);
                                if (value.contains("&")) {
                                    String[] bays = value.split("&");
                                    for (int i = 0; i < bays.length; i++) {
                                        String[] latLons = bays[i].split("-");
                                        double lat = Double.parseDouble(latLons[0]);
                                        double lon = Double.parseDouble(latLons[1]);
                                        LatLonPoint llp = new LatLonPoint.Double(lat, lon);
                                        sbl.add(llp);
                                    }
                                }
                            }
                            if (key.contains("Splitbay")) {
                                String value = bayPoint.getProperties().get(key);
                                if (value.contains("!")) {
                                    String[] bays = value.split("!");
                                    for (int i = 0; i < bays.length; i++) {
                                        String[] latLons = bays[i].split("-");
                                        double lat = Double.parseDouble(latLons[0]);
                                        double lon = Double.parseDouble(latLons[1]);
                                        LatLonPoint llp = new LatLonPoint.Double(lat, lon);
                                        sbl.add(llp);
                                    }
                                }
                            }
                        }
                        OMPoly ba = (OMPoly) bayArea.getGraphic();

                        sb.append("<location>");
                        sb.append("<centerlat>");
                        // The center is written as the point holds it, and the point was built
                        // from unconverted values.
                        sb.append(bp.getLat());
                        sb.append("</centerlat>");
                        sb.append("<centerlon>");
                        sb.append(bp.getLon());
                        sb.append("</centerlon>");

                        // Writes splitbay true with the list only when at least one split point
                        // was found, and otherwise false, which the reader checks with
                        // parseBoolean.
                        if (sbl.size() != 0) {
                            sb.append("<splitbay>");
                            sb.append("true");
                            sb.append("</splitbay>");
                            sb.append("<splitlist>");
                            for (int i = 0; i < sbl.size(); i++) {
                                sb.append("<asplit>");
                                sb.append("<lat>");
                                sb.append(sbl.get(i).getLatitude());
                                sb.append("</lat>");
                                sb.append("<lon>");
                                sb.append(sbl.get(i).getLongitude());
                                sb.append("</lon>");
                                sb.append("</asplit>");
                            }
                            sb.append("</splitlist>");
                        } else {
                            sb.append("<splitbay>");
                            sb.append("false");
                            sb.append("</splitbay>");
                        }
                        sb.append("<name>");
                        sb.append(escapeXml(bay));
                        sb.append("</name>");
                        sb.append("<coordinates>");
                        // getLatLonArray returns the polygon's stored radians, so each value goes
                        // back to degrees, comma separated in the lat, lon order that
                        // loadAreaInformationFromFile reads.
                        for (int i = 0; i < ba.getLatLonArray().length; i++) {
                            sb.append(Math.toDegrees(ba.getLatLonArray()[i]));
                            if (i != ba.getLatLonArray().length - 1) {
                                sb.append(",");
                            }
                        }
                        sb.append("</coordinates>");
                        sb.append("</location>");
                    }

                }
            }
            sb.append("</realtimelist>");
            // context.xml is written last, so an earlier failure leaves the previous one in place.
            File pathToContextFile = new File(System.getProperty("user.home") + "/ferry/context.xml");
            FileOutputStream fos = new FileOutputStream(pathToContextFile, false);
            fos.write(sb.toString().getBytes("ISO-8859-1"));
            fos.close();
            return true;
        } catch (Exception ex) {
            // Any failure, whether network, parsing or file writing, ends here with false.
            System.err.println("Unable to read custom drawingslist!");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns a BufferedImage holding the image's pixels: the same object when it already is one,
     * otherwise a new image drawn from it. The ImageIcon step waits until the image is loaded so
     * its size is known. It prefers an image compatible with the default screen and falls back to
     * a plain RGB or ARGB image when there is none; it returns null when the size is still
     * unknown.
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        image = new ImageIcon(image).getImage();
        boolean hasAlpha = true;
        try {
            // If the alpha check throws, the image is treated as having alpha, so transparency is
            // kept rather than lost.
            hasAlpha = hasAlpha(image);
        } catch (Exception e) {
        }
        BufferedImage bimage = null;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

        try {
            int transparency = Transparency.OPAQUE;
            if (hasAlpha) {
                // BITMASK allows pixels that are fully opaque or fully transparent.
                transparency = Transparency.BITMASK;
            }

            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            bimage = gc.createCompatibleImage(
                    image.getWidth(null), image.getHeight(null), transparency);
        } catch (Exception e) {
            //The system does not have a screen
        }
        // Reached in headless mode or when the screen path threw, for example on a negative width.
        if (bimage == null) {
            int type = BufferedImage.TYPE_INT_RGB;
            if (hasAlpha) {
                type = BufferedImage.TYPE_INT_ARGB;
            }
            // getWidth and getHeight give -1 while the size is unknown, so no image can be made
            // and the result is null.
            if (image.getWidth(null) < 0 || image.getHeight(null) < 0) {
                return null;
            }
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }
        Graphics g = bimage.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bimage;
    }

    /**
     * Tells whether the image's colour model has alpha. A BufferedImage answers directly;
     * otherwise a PixelGrabber on one pixel, with forceRGB false, reports the image's own colour
     * model. An interrupt is swallowed, and a grabber left without a colour model makes the call
     * throw, which toBufferedImage treats as alpha.
     */
    public static boolean hasAlpha(Image image) throws Exception {
        if (image instanceof BufferedImage) {
            BufferedImage bimage = (BufferedImage) image;
            return bimage.getColorModel().hasAlpha();
        }
        PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
        }
        ColorModel cm = pg.getColorModel();
        return cm.hasAlpha();
    }

}
