/*
 * Turns raw NMEA sentences into AIS reports and drives crew alarms, passenger-address
 * announcements and video signals from where the own ship is relative to configured areas. Text
 * enters through setNMEAData and goes to the ReportFactory, which calls back reportReceived.
 * Own-ship positions become a hull polygon, which is tested against safe-passage, info, maneuver,
 * passenger, danger and bay areas. Each test goes to AISStateContext.analyzeMessage, which calls
 * back vesselArrived, vesselDepartured and vesselInsideArea. State that must survive a restart is
 * kept in files under the home "ferry" directory, and playback runs on Timer threads that share
 * one busy flag.
 */
package no.callalia.departurenotify;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.coords.LatLonPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.callalia.aiseventanalyzer.AISEventReceiver;
import no.callalia.aiseventanalyzer.AISStateContext;
import no.callalia.aiseventanalyzer.AISStateEntity;
import no.callalia.javaais.ReportFactory;
import no.callalia.javaais.ReportListener;
import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StaticVoyageReport;

/**
 * Lazily created singleton that both listens for parsed reports and receives arrival, departure
 * and inside events from its own AISStateContext. Instance fields hold the current bay and zone
 * memory, and static fields hold the own ship and the selected safe passage, so the static alarm
 * methods and other classes can read them.
 */
public class NMEAHandler implements ReportListener, AISEventReceiver
{

    /**
     * Parser fed by setNMEAData; this handler registers itself as its listener, so each finished
     * report arrives in reportReceived.
     */
    private ReportFactory factory;
    /**
     * Holds every area state, keyed by mmsi, event name, owner and area concatenated. The
     * constructor replaces it when loading from file, so any reference taken before the load is
     * stale.
     */
    private AISStateContext context;
    /**
     * Written only by getInstance; public so other classes can reach the handler directly once it
     * exists.
     */
    public static NMEAHandler theInstance;
    /**
     * Becomes true when the vessel file is read or the first own static report arrives. Until then
     * own positions are logged but never analysed against areas.
     */
    private boolean ownDataIsSet = false;
    /**
     * Own ship shared by all instances. It is a placeholder AISEntity(0) with zero dimensions when
     * no vessel file was readable, until an own static report replaces it.
     */
    private static AISEntity ais;
    /**
     * Bay for which the crew arrival notice was last handled, with "NA" meaning none. It is
     * written to temp.txt whenever it changes, so a restart next to the same bay does not repeat
     * the notice.
     */
    private String lastBayArea = "NA";
    /**
     * Passenger-audience counterpart of lastBayArea, persisted in temp2.txt and compared the same
     * way before a passenger announcement.
     */
    private String lastBayAreaAudience = "NA";
    /**
     * Saved files older than this are treated as lost state. For example, an events.txt last
     * modified 24 hours ago gives a delta of 86,400,000 ms, which is above 82,800,000, so all
     * states reset.
     */
    private long maxFileTimeStampDifference = 82800000L;    // Compare millis -> 23 hours span
    /**
     * Name of the danger zone already alarmed. It goes back to "NA" once the hull touches no
     * danger zone, so leaving and re-entering the same zone alarms again.
     */
    private String lastDangerZone = "NA";
    /**
     * Created and started at the end of the constructor and returned by getPing.
     */
    private PingThread ping;

    /**
     * May return the AISEntity(0) placeholder, with zero dimensions and no name, before any own
     * vessel data is known.
     */
    public AISEntity getOwnShip()
    {
        return ais;
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot build two handlers,
     * each of which would start its own save thread and ping thread.
     */
    public static synchronized NMEAHandler getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new NMEAHandler();
        }
        return theInstance;
    }

    /**
     * Order matters here. Vessel data is read first so ownDataIsSet is right before any report
     * arrives. States are loaded before the event receiver is registered, and the bay files are
     * read last, which also restores currentTrase.
     */
    private NMEAHandler()
    {
        ais = readVesselDataFromFile();
        factory = new ReportFactory();
        factory.setReportListener(this);
        context = new AISStateContext();
        // Both branches of loadStatesFromFile assign a new context, so the one created just above
        // is always discarded here.
        loadStatesFromFile();
        // Registered only after the reload, so that callbacks from the context actually in use
        // reach this handler.
        context.setEventReceiver(this);
        // Besides the bay name, this call sets the static currentTrase from the second line of
        // temp.txt, which is why the log line can print it.
        lastBayArea = readLastBayAreaNameFromFile();
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Crew File: lastBayArea=" + lastBayArea + ", currentTrase=" + currentTrase);
        lastBayAreaAudience = readLastBayAreaAudienceNameFromFile();
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Audience File: lastBayAreaAudience=" + lastBayAreaAudience);

        // Endless loop that rewrites events.txt about once a minute. An interrupt only prints a
        // stack trace and leads straight to the next save, so the thread never ends on its own.
        Thread stateSaveThread = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(1000 * 60);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    // Runs after the sleep, so the first save happens about a minute after
                    // construction, not at start.
                    saveEventsInMemoryToFile();
                }
            }
        });
        stateSaveThread.start();
        // Ping thread started last, after all saved state has been restored.
        ping = new PingThread();
        ping.startThread();
    }

    /**
     * Overwrites events.txt (append is false) with one line per state: 21 fields joined by '#', in
     * exactly the order loadStatesFromFile parses them. Any exception is printed and swallowed,
     * and the method returns normally.
     */
    public void saveEventsInMemoryToFile()
    {
        try
        {
            // Reads the live state map of the current context while analyzeMessage may still be
            // updating it from report callbacks.
            Iterator<String> it = context.getStateMap().keySet().iterator();
            File fileToSaveEvents = new File(System.getProperty("user.home") + "/ferry/events.txt");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileToSaveEvents, false), "iso-8859-1"));
            while (it.hasNext())
            {
                AISStateEntity state = context.getStateMap().get(it.next());

                int currentSpeed = state.getCurrentSpeed();
                long end = state.getEnd();
                int maxSpeed = state.getMaxSpeed();
                int minSpeed = state.getMinSpeed();
                String nameOfArea = state.getNameOfArea();
                String nameOfEvent = state.getNameOfEvent();
                String nameOfOwner = state.getNameOfOwner();
                long start = state.getStart();
                long timeStamp = state.getTimeStamp();
                int mmsiOfVessel = state.getMmsiOfVessel();
                String nameOfVessel = state.getNameOfVessel();
                boolean inside = state.isInside();
                boolean confirmInside = state.isConfirmInside();
                boolean lastPosInside = state.isLastPositionInside();
                boolean isInsideSet = state.isIsInsideSet();
                boolean outside = state.isOutside();
                boolean confirmOutside = state.isConfirmOutside();
                boolean isOutsideSet = state.isIsOutsideSet();
                boolean isSignalLoss = state.isSignalLoss();

                // Field positions must match the indices in loadStatesFromFile: speed at 0, end at
                // 1, up to arrivalID at 20. A '#' inside a name would add fields, and that line
                // would then be skipped on load because it no longer has 21 parts.
                String toFile = "";

                toFile += currentSpeed + "#";
                toFile += end + "#";
                toFile += maxSpeed + "#";
                toFile += minSpeed + "#";
                toFile += nameOfArea + "#";
                toFile += nameOfEvent + "#";
                toFile += nameOfOwner + "#";
                toFile += start + "#";
                toFile += timeStamp + "#";
                toFile += mmsiOfVessel + "#";
                toFile += nameOfVessel + "#";
                toFile += inside + "#";
                toFile += confirmInside + "#";
                toFile += lastPosInside + "#";
                toFile += isInsideSet + "#";
                toFile += outside + "#";
                toFile += confirmOutside + "#";
                toFile += isOutsideSet + "#";
                toFile += isSignalLoss + "#";
                toFile += state.isVesselHasArrivedAtBay() + "#";
                // The last field has no trailing '#', so split yields exactly 21 parts on reload.
                toFile += state.getArrivalID();

                // readLine treats both "\n" and "\r" as terminators, so on reload each record is
                // followed by an empty line, which fails the 21-field check and is skipped.
                bw.write(toFile + "\n\r");
            }
            bw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the state map from events.txt. Any failure, whether a stale file, an unreadable
     * file or a bad number in a 21-field line, drops everything and starts from an empty context.
     */
    private void loadStatesFromFile()
    {
        try
        {
            ConcurrentHashMap<String, AISStateEntity> stateMap = new ConcurrentHashMap<String, AISStateEntity>();
            File f = new File(System.getProperty("user.home") + "/ferry/events.txt");
            // A missing file is created empty, so the read below finds no lines and logs that 0
            // events were loaded.
            if (f.exists() == false)
            {
                f.createNewFile();
            }
            else
            {
                // Check if state file is updated recently
                long lm = f.lastModified();
                long delta = System.currentTimeMillis() - lm;
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " State File Timestamp (ms): " + delta);
                // The exception thrown here lands in the catch below, which resets every state,
                // not just the old ones.
                if (delta > maxFileTimeStampDifference)
                {
                    throw new Exception("Timestamp set on file is to old (State)");
                }
            }
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            int i = 0;
            while (line != null)
            {
                String[] data = line.split("#");
                // Lines with any other field count, such as the empty lines left by the "\n\r"
                // endings, are skipped and not counted in i.
                if (data.length == 21)
                {
                    int speed = Integer.parseInt(data[0]);
                    long end = Long.parseLong(data[1]);
                    int maxSpeed = Integer.parseInt(data[2]);
                    int minSpeed = Integer.parseInt(data[3]);
                    String nameOfArea = data[4];
                    String nameOfEvent = data[5];
                    String nameOfOwner = data[6];
                    long start = Long.parseLong(data[7]);
                    long timeStamp = Long.parseLong(data[8]);
                    int mmsiOfVessel = Integer.parseInt(data[9]);
                    String nameOfVessel = data[10];
                    boolean inside = Boolean.parseBoolean(data[11]);
                    boolean confirmInside = Boolean.parseBoolean(data[12]);
                    boolean lastPosInside = Boolean.parseBoolean(data[13]);
                    boolean isInsideSet = Boolean.parseBoolean(data[14]);
                    boolean outside = Boolean.parseBoolean(data[15]);
                    boolean confirmOutside = Boolean.parseBoolean(data[16]);
                    boolean isOutsideSet = Boolean.parseBoolean(data[17]);
                    boolean isSignalLoss = Boolean.parseBoolean(data[18]);
                    boolean isZeroSet = Boolean.parseBoolean(data[19]);
                    long arrivalID = Long.parseLong(data[20]);

                    // Same concatenation as the Trafikk key built in reportReceived. For example,
                    // mmsi 123, event "TRASE A", owner "user" and area "A" give "123TRASE AuserA".
                    String key = mmsiOfVessel + "" + nameOfEvent + "" + nameOfOwner + "" + nameOfArea;
                    AISStateEntity state = new AISStateEntity(mmsiOfVessel, nameOfVessel, nameOfArea, nameOfOwner, nameOfEvent);
                    state.setArrivalID(arrivalID);
                    state.setVesselHasArrivedAtBay(isZeroSet);
                    state.setCurrentSpeed(speed);
                    state.setMaxSpeed(maxSpeed);
                    state.setMinSpeed(minSpeed);
                    state.setStart(start);
                    state.setEnd(end);
                    state.setTimeStamp(timeStamp);
                    state.setInside(inside);
                    state.setConfirmInside(confirmInside);
                    state.setLastPositionInside(lastPosInside);
                    state.setIsInsideSet(isInsideSet);
                    state.setOutside(outside);
                    state.setConfirmOutside(confirmOutside);
                    state.setIsOutsideSet(isOutsideSet);
                    state.setSignalLoss(isSignalLoss);
                    // A later line with the same key replaces the earlier state.
                    stateMap.put(key, state);
                    i++;
                }
                line = br.readLine();
            }
            br.close();
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Loaded " + i + " events in memory");
            // This context has no event receiver yet; the constructor sets it right after this
            // method returns.
            context = new AISStateContext(stateMap);
        }
        catch (Exception e)
        {
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Resetting all states in memory");
            // Die, all state information are lost, reset all
            context = new AISStateContext();
        }
    }

    /**
     * Reads temp.txt: line one is the bay name and line two is the trase or "NA". It sets the
     * static currentTrase as a side effect, and any failure resets both the bay and the trase.
     */
    private String readLastBayAreaNameFromFile()
    {
        String bayArea = "NA";
        try
        {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp.txt");
            // Check if context is updated recently
            long lm = contextFile.lastModified();
            // File.lastModified returns 0 for a file that does not exist, so the delta becomes the
            // whole current time, exceeds the limit and reaches the catch. The result is "NA"
            // either way.
            long delta = System.currentTimeMillis() - lm;
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Crew File Timestamp (ms): " + delta);
            if (delta > maxFileTimeStampDifference)
            {
                throw new Exception("Timestamp set on file is to old (AreaCrewFile)");
            }
            // Reached only when the modification time was recent, which in practice means the file
            // exists.
            if (contextFile.exists() == true)
            {
                BufferedReader br = new BufferedReader(new FileReader(contextFile));
                bayArea = br.readLine();
                // A file with a single line makes readLine return null here, and the
                // NullPointerException from equals lands in the catch, which also resets the bay
                // name read on the line before.
                currentTrase = br.readLine();
                if (currentTrase.equals("NA"))
                {
                    currentTrase = null;
                }
                br.close();
            }
        }
        catch (Exception e)
        {
            bayArea = "NA";
            currentTrase = null;
        }
        return bayArea;
    }

    /**
     * Reads temp2.txt, one line holding the last audience bay. It uses the same 23-hour freshness
     * rule and falls back to "NA" on any failure, including a missing file.
     */
    private String readLastBayAreaAudienceNameFromFile()
    {
        String bayArea = "NA";
        try
        {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp2.txt");
            // Check if context is updated recently
            long lm = contextFile.lastModified();
            long delta = System.currentTimeMillis() - lm;
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Area Audience File Timestamp (ms): " + delta);
            if (delta > maxFileTimeStampDifference)
            {
                throw new Exception("Timestamp set on file is to old (AreaAudienceFile)");
            }
            if (contextFile.exists() == true)
            {
                BufferedReader br = new BufferedReader(new FileReader(contextFile));
                bayArea = br.readLine();
                br.close();
            }
        }
        catch (Exception e)
        {
            bayArea = "NA";
        }
        return bayArea;
    }

    /**
     * Truncates temp.txt and writes the bay name and the current trase. The file's new
     * modification time also keeps it inside the 23-hour window on the next start. Callers ignore
     * the boolean result.
     */
    private boolean writeLastBayAreaToFile(String areaName)
    {
        try
        {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp.txt");
            if (contextFile.exists() == false)
            {
                if (contextFile.createNewFile() == false)
                {
                    return false;
                }
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, false));
            bw.write(areaName + "\n");
            if (currentTrase == null)
            {
                // "NA" is what readLastBayAreaNameFromFile maps back to a null trase. The missing
                // newline is fine, because readLine returns the last line at end of file.
                bw.write("NA");
            }
            else
            {
                bw.write(currentTrase + "\n");
            }
            bw.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Truncates temp2.txt and writes the audience bay name, returning false on any failure;
     * callers ignore the result.
     */
    private boolean writeLastBayAreaAudienceToFile(String areaName)
    {
        try
        {
            File contextFile = new File(System.getProperty("user.home") + "/ferry/temp2.txt");
            if (contextFile.exists() == false)
            {
                if (contextFile.createNewFile() == false)
                {
                    return false;
                }
            }
            BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, false));
            bw.write(areaName + "\n");
            bw.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Appends one line per position report, from any vessel, to a history file named after the
     * current day. The file is opened and closed on every call.
     */
    private void writePositionToFile(int mmsi, int latitude, int longitude, int heading, int cog, int speed, boolean own)
    {
        try
        {
            // One file per local calendar day, so a report just after midnight starts a new .hlf
            // file.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy.MM.dd");
            String fileName = dateFormatter.format(new Date(System.currentTimeMillis()));
            File contextDirectory = new File(System.getProperty("user.home") + "/ferry/history/");
            if (contextDirectory.exists() == false)
            {
                contextDirectory.mkdirs();
            }
            File contextFile = new File(System.getProperty("user.home") + "/ferry/history/" + fileName + ".hlf");
            if (contextFile.exists() == false)
            {
                contextFile.createNewFile();
            }
            // The stored order differs from the parameter order: time, mmsi, latitude, longitude,
            // heading, speed, own flag, then COG last. Positions, heading, COG and speed stay in
            // raw AIS units.
            String toFile = System.currentTimeMillis() + "#" + mmsi + "#" + latitude + "#" + longitude + "#" + heading + "#" + speed + "#" + own + "#" + cog;
            BufferedWriter bw = new BufferedWriter(new FileWriter(contextFile, true));
            bw.write(toFile + "\n");
            bw.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for incoming sentences; the factory parses them and calls reportReceived for
     * each finished report.
     */
    public void setNMEAData(String nmea)
    {
        factory.setNMEAData(nmea);
    }

    /**
     * Set from the own ship's name when an own static report changes the stored dimensions.
     */
    String name = "NA";

    /**
     * Reads vessel/data.txt: mmsi, name and the A, B, C, D dimensions, one per line. A missing
     * file or any parse error returns an AISEntity(0) placeholder and leaves ownDataIsSet false,
     * so own analysis waits for an own static report.
     */
    private AISEntity readVesselDataFromFile()
    {
        File vesselDataFile = new File(System.getProperty("user.home") + "/ferry/vessel/data.txt");
        try
        {
            if (vesselDataFile.exists())
            {
                BufferedReader reader = new BufferedReader(new FileReader(vesselDataFile));
                int mmsi = Integer.parseInt(reader.readLine());
                // This shadows the field 'name', so the assignment further down from the vessel
                // sets this local, not the field.
                String name = reader.readLine();
                int a = Integer.parseInt(reader.readLine());
                int b = Integer.parseInt(reader.readLine());
                int c = Integer.parseInt(reader.readLine());
                int d = Integer.parseInt(reader.readLine());
                reader.close();
                // Set before the entity is built, so the first own static report afterwards
                // creates no new entity and only updates this one when its dimensions differ.
                ownDataIsSet = true;
                final AISEntity vessel = new AISEntity(mmsi);
                vessel.setIsOwnVessel(true);
                vessel.setName(name);

                // The title change is queued to the Swing event thread and appends the stored name
                // to the frame's current title.
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        SettingsFrame.getInstance().setTitle(SettingsFrame.getInstance().getTitle() + " " + vessel.getName() + "");
                    }
                });
                name = vessel.getName();
                // A to D are the AIS distances from the position reference point to bow, stern,
                // port and starboard in metres. getPolygonOfVessel and the bay checks build the
                // hull from them.
                vessel.setABCD(a, b, c, d);
                return vessel;
            }
            else
            {
                return new AISEntity(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new AISEntity(0);
        }
    }

    /**
     * Writes six lines: mmsi, name, A, B, C, D. There is no trailing newline after D. The format
     * must match readVesselDataFromFile.
     */
    private void writeVesselDataToFile(int mmsi, String name, int a, int b, int c, int d)
    {
        try
        {
            File vesselDataDir = new File(System.getProperty("user.home") + "/ferry/vessel");
            File vesselDataFile = new File(System.getProperty("user.home") + "/ferry/vessel/data.txt");
            if (vesselDataDir.exists() == false)
            {
                vesselDataDir.mkdirs();
            }
            // FileWriter without append truncates, so the file always holds only the latest six
            // values.
            BufferedWriter writer = new BufferedWriter(new FileWriter(vesselDataFile));
            writer.write("" + mmsi);
            writer.newLine();
            writer.write(name);
            writer.newLine();
            writer.write("" + a);
            writer.newLine();
            writer.write("" + b);
            writer.newLine();
            writer.write("" + c);
            writer.newLine();
            // No newLine after D; readVesselDataFromFile still gets it, because readLine returns
            // the final unterminated line.
            writer.write("" + d);
            writer.flush();
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a closed hull outline in longitude/latitude (JTS x is longitude). It moves from the
     * antenna to the centreline, then reaches A metres toward the bow and B metres toward the
     * stern along the heading. Finally it adds stern corners half a beam out and two bow
     * shoulders.
     */
    private Coordinate[] getPolygonOfVessel(AISEntity ais)
    {
        // Dividing by 10000 and then by 60 turns AIS 1/10000-minute units into degrees. For
        // example, 36,000,000 gives 3600 minutes, which is 60.0 degrees.
        float lat = ais.getLatitude() / 10000f / 60f;
        float lon = ais.getLongitude() / 10000f / 60f;
        int A = ais.getA();
        int B = ais.getB();
        int C = ais.getC();
        int D = ais.getD();
        // With no dimensions known, a default hull is used: 20 m long (A+B) and 6 m wide (C+D).
        if ((A == 0) && (B == 0) && (C == 0) && (D == 0))
        {
            A = 10;
            B = 10;
            C = 3;
            D = 3;
        }

        int lenght = A + B;
        int beam = C + D;

        // Catches partial data. For example, A=0, B=0, C=4, D=4 gives a length of 0, so all four
        // values, including the known beam, are replaced by the defaults.
        if ((lenght == 0) || (beam == 0))
        {
            A = 10;
            B = 10;
            C = 3;
            D = 3;
        }

        Length lengde = Length.METER;
        LatLonPoint gps = new LatLonPoint.Double(lat, lon);
        LatLonPoint gps_center = null;
        // Shifts the antenna point sideways onto the centreline using the raw reported heading.
        // With C=2 and D=8: width=5, delta=3, a move of 3 m toward heading+90. With C=8 and D=2
        // the move is 3 m toward heading-90. With equal values the delta is 0.
        if (C < D)
        {
            // Integer division, so an odd beam rounds down: C+D=7 gives width 3.
            int width = (C + D) / 2;
            float delta = width - C;
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() + 90));
        }
        else
        {
            int width = (C + D) / 2;
            float delta = width - D;
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() - 90));
        }
        // Get all locations
        int heading = ais.getHeading();
        // 511 is the AIS value for heading not available. COG comes in tenths of a degree, so 1234
        // becomes 123 after integer division.
        if (heading == 511)
        {
            heading = ais.getCOG() / 10;
        }
        // Do not use compass data from B/n
        if (ais.getAISClassType() != 1)
        {
            heading = ais.getCOG() / 10;
        }
        LatLonPoint front = gps_center.getPoint(lengde.toRadians(A), (float) Math.toRadians(heading));
        LatLonPoint back = gps_center.getPoint(lengde.toRadians(B), (float) Math.toRadians(heading - 180));
        // Stern corners sit half the beam each side of the stern point, also with integer
        // division: beam 7 gives 3 m.
        LatLonPoint rearRight = back.getPoint(lengde.toRadians((C + D) / 2), (float) Math.toRadians(heading + 90));
        LatLonPoint rearLeft = back.getPoint(lengde.toRadians((C + D) / 2), (float) Math.toRadians(heading - 90));

        double width = C + D;
        // With a 6 m beam the side is about 4.24 m. Placed at heading±135 from the bow, each
        // shoulder lies about 3 m back and 3 m out, so it lines up with the hull side and forms a
        // pointed bow.
        double side_length = Math.cos(Math.toRadians(45)) * width;

        LatLonPoint rightShoulder = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading + 135));
        LatLonPoint leftShoulder = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading - 135));

        // Closed ring: bow, right shoulder, rear right, rear left, left shoulder, bow
        Coordinate[] coordinates = new Coordinate[6];

        // Longitude first, because JTS treats x as longitude, matching how the area polygons and
        // the bay points are compared.
        coordinates[0] = new Coordinate(front.getLongitude(), front.getLatitude());
        coordinates[1] = new Coordinate(rightShoulder.getLongitude(), rightShoulder.getLatitude());
        coordinates[2] = new Coordinate(rearRight.getLongitude(), rearRight.getLatitude());
        coordinates[3] = new Coordinate(rearLeft.getLongitude(), rearLeft.getLatitude());
        coordinates[4] = new Coordinate(leftShoulder.getLongitude(), leftShoulder.getLatitude());
        coordinates[5] = new Coordinate(front.getLongitude(), front.getLatitude());

        return coordinates;
    }

    /**
     * Two independent type checks, not else-if. Own static reports update identity and dimensions.
     * Position reports from any vessel pass a jump filter and are logged, and only own positions
     * with known data are checked against areas.
     */
    public void reportReceived(Report msg)
    {
        if (msg instanceof StaticVoyageReport)
        {
            StaticVoyageReport report = (StaticVoyageReport) msg;
            // AIVDO sentences carry the own ship's data, as opposed to other vessels' AIVDM
            // reports.
            if (report.isReportAIVDO())
            {
                // With no vessel file, the first own static report creates the own ship with zero
                // dimensions. Unless the report also has all-zero dimensions, the comparison below
                // then differs and saves the data at once.
                if (ownDataIsSet == false)
                {
                    ownDataIsSet = true;
                    ais = new AISEntity(report.getUserID());
                    ais.setIsOwnVessel(true);
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });
                }
                // Name, title and file are updated only when a dimension changes, so a new name
                // with the same dimensions is not stored.
                if ((ais.getA() != report.getA()) || (ais.getB() != report.getB()) || (ais.getC() != report.getC()) || (ais.getD() != report.getD()))
                {
                    // AIS text fields are padded with '@', which is removed here along with
                    // surrounding spaces.
                    ais.setName(report.getName().trim().replace("@", ""));
                    // The title is the frame's first title and the name, set on the Swing thread
                    // like the other frame updates.
                    final String title = "DepartureNotify " + Main.VERSION + " " + ais.getName();
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            SettingsFrame.getInstance().setTitle(title);
                        }
                    });
                    name = ais.getName();
                    // Saving here lets the next start restore the own ship, and set ownDataIsSet,
                    // without waiting for a static report.
                    writeVesselDataToFile(report.getUserID(), name, report.getA(), report.getB(), report.getC(), report.getD());
                    System.out.println("Changed vessel dim:");
                    // These log lines run before setABCD, so each arrow goes from the old value to
                    // the new one.
                    System.out.println("A: " + ais.getA() + " -> " + report.getA());
                    System.out.println("B: " + ais.getB() + " -> " + report.getB());
                    System.out.println("C: " + ais.getC() + " -> " + report.getC());
                    System.out.println("D: " + ais.getD() + " -> " + report.getD());
                    ais.setABCD(report.getA(), report.getB(), report.getC(), report.getD());
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            SettingsFrame.getInstance().updateResourceLayer();
                        }
                    });
                }
            }
        }

        // Latitude and longitude are converted to degrees for display, the projection and the jump
        // test. The entity itself keeps raw AIS units.
        if (msg instanceof PositionReport)
        {
            PositionReport report = (PositionReport) msg;
            final float latitude = report.getLatitude() / 600000f;
            final float longitude = report.getLongitude() / 600000f;
            // The projection is created on the first position report from any vessel and
            // re-centred on every report. During own-ship analysis it is therefore centred on the
            // own ship, which isBayInsideTriangle relies on.
            if (projection == null)
            {
                // A scale of 10000 and a 1920×1080 pixel view; the triangle test only needs pixel
                // distances and angles near the centre.
                projection = new Mercator(new LatLonPoint.Double(latitude, longitude), 10000, 1920, 1080);
            }
            projection.setCenter(latitude, longitude);
            if (report.isReportAIVDO())
            {
                // The first own fix sets both references to itself, so its jump distance is 0 and
                // it is accepted.
                if (prevUpdate == -1)
                {
                    prevUpdate = System.currentTimeMillis();
                }
                if (prevPoint == null)
                {
                    prevPoint = new LatLonPoint.Double(latitude, longitude);
                }
                long timeNow = System.currentTimeMillis();
                long deltaTime = timeNow - prevUpdate;
                // Within two minutes of the last accepted fix, a jump over 5000 m is dropped
                // without updating the references. For example, a fix 6 km away 30 s later is
                // rejected, but the same fix 130 s later is accepted because the check is skipped.
                if (deltaTime < 1000 * 60 * 2) // If last position is set within time frame, this is maybe a sudden jump
                {
                    LatLonPoint llp = new LatLonPoint.Double(latitude, longitude);
                    Length length = Length.METER;
                    double meters = length.fromRadians(llp.distance(prevPoint));
                    if (meters > 5000)
                    {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Position is not valid -> " + meters + " from last position " + report.getUserID());
                        return;    // EXIT
                    }
                }
                // Updated only for accepted own fixes, so later jumps are measured from the last
                // good position.
                prevUpdate = System.currentTimeMillis();
                prevPoint = new LatLonPoint.Double(latitude, longitude);
            }
            // Every surviving report is logged before the SOG checks, so packets discarded below
            // for bad speed still appear in the history.
            writePositionToFile(report.getUserID(), report.getLatitude(),
                    report.getLongitude(), report.getTrueHeading(),
                    report.getCourseOverGround(), report.getSpeedOverGround(),
                    report.isReportAIVDO());
            // SOG is in tenths of a knot; 1023 is the AIS value for speed not available.
            if (report.getSpeedOverGround() == 1023)
            {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " SOG is not available, packet is thrown.");
                return;    // EXIT
            }
            // Values above 500 mean more than 50.0 knots, which is treated as abnormal and
            // dropped.
            if (report.getSpeedOverGround() > 500)
            {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " SOG is abnormal, packet is thrown.");
                return;    // EXIT
            }
            GeometryFactory gFactory = new GeometryFactory();
            // Reports from other vessels end here, as do own reports until own data is known.
            if (report.isReportAIVDO() && ownDataIsSet)
            {
                // Tenths of a knot to knots: 123 becomes 12.3.
                final float speed = report.getSpeedOverGround() / 10f;
                int heading = report.getTrueHeading();
                if (report.getTrueHeading() == 511)
                {
                    heading = (int) (report.getCourseOverGround() / 10d);
                }
                ais.setLatitude(report.getLatitude());
                ais.setLongitude(report.getLongitude());
                ais.setCOG(report.getCourseOverGround());
                ais.setHeading(heading);
                ais.setSpeedOverGround(report.getSpeedOverGround());
                // A hull polygon built once from the just-updated own ship and reused by every
                // area test below.
                Polygon vesselPolygon = gFactory.createPolygon(getPolygonOfVessel(ais));
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // The status shows the raw heading, including 511, while the heading
                        // variable above has already been replaced by COG.
                        SettingsFrame.getInstance().setStatus(latitude, longitude, speed, report.getTrueHeading(), report.getCourseOverGround() / 10f);
                    }
                });
                // Check event for trase
                for (int i = 0; i < Context.TRASE_LIST.size(); i++)
                {
                    AISAreaEntity area = Context.TRASE_LIST.get(i);
                    // within needs the whole hull inside, so a hull that only partly overlaps
                    // counts as outside for these event kinds.
                    boolean insideArea = vesselPolygon.within(area.getPolygonOfArea());
                    // The event name prefix ("TRASE ", "AUDIOINFOZONE ", and so on) is what
                    // vesselArrived and vesselDepartured match with contains to pick their branch.
                    context.analyzeMessage(area.getName(), "TRASE " + area.getName(), "user", insideArea, report.getUserID(), ais.getName(), report.getSpeedOverGround(), 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                }
                // Check event for audio info zone
                for (AISAreaEntity area : Context.AUDIO_INFO_ZONE_LIST.values())
                {
                    boolean insideArea = vesselPolygon.within(area.getPolygonOfArea());
                    context.analyzeMessage(area.getName(), "AUDIOINFOZONE " + area.getName(), "user", insideArea, report.getUserID(), ais.getName(), report.getSpeedOverGround(), 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                }
                // Check event for maneuver
                for (AISAreaEntity area : Context.MANUEVERZONE_MAP.values())
                {
                    boolean insideArea = vesselPolygon.within(area.getPolygonOfArea());
                    context.analyzeMessage(area.getName(), "MANEUVERZONE " + area.getName(), "user", insideArea, report.getUserID(), ais.getName(), report.getSpeedOverGround(), 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                }
                // Check event for passenger
                for (AISAreaEntity area : Context.PASSENGERZONE_MAP.values())
                {
                    boolean insideArea = vesselPolygon.within(area.getPolygonOfArea());
                    context.analyzeMessage(area.getName(), "PASSENGERZONE " + area.getName(), "user", insideArea, report.getUserID(), ais.getName(), report.getSpeedOverGround(), 0, false, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                }
                // Check if inside a danger zone
                boolean isInsideADangerZone = false;
                for (int i = 0; i < Context.DANGER_LIST.size(); i++)
                {
                    AISAreaEntity area = Context.DANGER_LIST.get(i);
                    boolean insideArea = vesselPolygon.within(area.getPolygonOfArea());
                    // Danger zones also count on any overlap, unlike the other areas, so touching
                    // the edge of a zone already triggers the alarm.
                    boolean touchesArea = vesselPolygon.intersects(area.getPolygonOfArea());
                    if ((insideArea) || (touchesArea))
                    {
                        isInsideADangerZone = true;
                        // Only the first matching zone in list order is remembered, and the search
                        // ends there, so zones overlapping the hull together alarm only once.
                        if (lastDangerZone.equals(area.getName()) == false)
                        {
                            // Server message fields joined by '#': vessel name, mmsi, time,
                            // message type, current trase, raw latitude and raw longitude.
                            String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_CONNECTION + "#" + currentTrase + "#" + ais.getLatitude() + "#" + ais.getLongitude();
                            runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/enterdangerzone.mp3", "Vessel has left safe passage and entered danger zone '" + area.getName() + "'", true, true, mess, SettingsFrame.getInstance().getBeanByteArray());
                            // The first detected danger zone in list replaces the last one, only relevant when ship is anchored to many danger zones.
                            lastDangerZone = area.getName();
                        }
                        break;
                    }
                }
                // Reset last danger zone if out of all control
                if (isInsideADangerZone == false)
                {
                    lastDangerZone = "NA";
                }

                // Check if speed is within allowed limits in general map
                if (Context.ENABLE_MAX_SPEED_WARNING)
                {
                    // Raw tenths to knots: 123 becomes 12.3, compared against MAX_SPEED_WARNING.
                    float cSpeed = ais.getSpeedOverGround() / 10f;
                    if (cSpeed > Context.MAX_SPEED_WARNING)
                    {
                        boolean playSpeedWarning = true;
                        // Speed warnings are throttled through a static timestamp: none is played
                        // again until MAX_SPEED_WARNING_PAUSE ms have passed. The timestamp is set
                        // before the alarm is tried, so an attempt rejected because the device is
                        // busy still uses up the pause.
                        if (Context.LAST_MAX_SPEED_WARNING != null)
                        {
                            long delta = System.currentTimeMillis() - Context.LAST_MAX_SPEED_WARNING;
                            if (delta < Context.MAX_SPEED_WARNING_PAUSE)
                            {
                                playSpeedWarning = false;
                            }
                        }
                        if (playSpeedWarning)
                        {
                            Context.LAST_MAX_SPEED_WARNING = System.currentTimeMillis();
                            String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_MAX_SPEED + "#" + cSpeed + "#" + ais.getLatitude() + "#" + ais.getLongitude();
                            runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/maxspeed.mp3", "Max speed limit warning -> " + cSpeed + ", allowed is " + Context.MAX_SPEED_WARNING, true, false, mess, SettingsFrame.getInstance().getBeanByteArray());
                        }
                    }
                }

                // Check if inside one area
                // NAVIGATION RULE
                boolean isInsideArea = false;
                // Bay checks run only for areas named in the current trase. With no trase
                // selected, the null is treated as empty text, so no named bay matches and the
                // loop does nothing.
                boolean runProcedure = true;
                String trase = currentTrase;
                if (trase == null)
                {
                    trase = "";
                }
                // The trase text is split on single spaces and each word is used as an area name
                // to look up in AREA_LIST.
                String[] validAreas = trase.split(" ");
                HashMap<String, String> validMap = new HashMap<String, String>();
                for (int i = 0; i < validAreas.length; i++)
                {
                    validMap.put(validAreas[i], "");
                }
                for (int i = 0; i < Context.AREA_LIST.size(); i++)
                {
                    AISAreaEntity area = Context.AREA_LIST.get(i);
                    if (validMap.containsKey(area.getName()))
                    {
                        isInsideArea = vesselPolygon.within(area.getPolygonOfArea());
                        // Unlike the other zone calls, this one passes true as the ninth argument.
                        context.analyzeMessage(area.getName(), "Trafikk " + area.getName(), "user", isInsideArea, report.getUserID(), ais.getName(), report.getSpeedOverGround(), 0, true, new LatLonPoint.Double(latitude, longitude), false, 0, "NA", "NA", true);
                        // Check if vessel has arrived bay, when a trafikk event is thrown
                        String key = report.getUserID() + "Trafikk " + area.getName() + "user" + area.getName();
                        if (context.getStateMap().containsKey(key) == false)
                        {
                            // Just entered area, allow procedure
                            runProcedure = true;
                        }
                        else
                        {
                            AISStateEntity state = context.getStateMap().get(key);
                            // Once the state says the vessel has arrived at this bay, the bay
                            // procedure stops running for this area. It only runs while the state
                            // is missing or not yet arrived.
                            runProcedure = (state.isVesselHasArrivedAtBay() == false);
                            if ((state.isVesselHasArrivedAtBay() == true) && (hasArrivedAreaForTheFirstTime == false))
                            {
                                javax.swing.SwingUtilities.invokeLater(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        SettingsFrame.getInstance().setInfoMsg("Vessel has arrived an area for the first time. Messages are now allowed.", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                                    }
                                });
                                // False after every start and set only here. Until some bay state
                                // reports an arrival, crew and passenger notices are suppressed
                                // both here and in vesselArrived.
                                hasArrivedAreaForTheFirstTime = true;
                            }
                        }
                        if (runProcedure == true)
                        {
                            Length meterLength = Length.METER;

                            boolean insideTriangle = true;
                            boolean insideTriangleArrival = true;

                            // With the flags off, both triangle results stay true, so bays in any
                            // direction around the ship pass.
                            if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE == true)
                            {
                                insideTriangle = isBayInsideTriangle(area, ais, Context.WARN_LENGTH_METERS, Context.WARN_DEGREES);
                            }
                            if (Context.WARN_ONLY_IF_INSIDE_TRIANGLE_ARRIVAL == true)
                            {
                                insideTriangleArrival = isBayInsideTriangle(area, ais, Context.WARN_LENGTH_METERS_ARRIVAL, Context.WARN_DEGREES_ARRIVAL);
                            }

                            final boolean isInsideTriangel = insideTriangle;
                            final boolean isInsideTriangelArrival = insideTriangleArrival;

                            // Multi-bay areas measure to whichever bay point is nearest the ship's
                            // antenna position, not to a fixed centre.
                            LatLonPoint centerOfPolygon = area.getBayCenterPoint();
                            if (area.isIsMultipleBay())
                            {
                                centerOfPolygon = area.getNearestBayPoint(new LatLonPoint.Double(latitude, longitude));
                            }
                            LatLonPoint currentPositionOfVessel = new LatLonPoint.Double(latitude, longitude);
                            LatLonPoint centerOfVessel = null;
                            // Same antenna-to-centreline shift as in getPolygonOfVessel, but with
                            // the raw dimensions: a ship with all-zero dimensions gets no default
                            // here, and its bow equals its position.
                            if (ais.getC() < ais.getD())
                            {
                                int width = (ais.getC() + ais.getD()) / 2;
                                float delta = width - ais.getC();
                                centerOfVessel = currentPositionOfVessel.getPoint(meterLength.toRadians(delta), (float) Math.toRadians(ais.getHeading() + 90));
                            }
                            else
                            {
                                int width = (ais.getC() + ais.getD()) / 2;
                                float delta = width - ais.getD();
                                centerOfVessel = currentPositionOfVessel.getPoint(meterLength.toRadians(delta), (float) Math.toRadians(ais.getHeading() - 90));
                            }
                            // Bay distances are measured from this bow point. The heading used is
                            // the one from the report, with COG substituted when it is 511.
                            LatLonPoint front = centerOfVessel.getPoint(meterLength.toRadians(ais.getA()), (float) Math.toRadians(heading));
                            String areaName = area.getName().toLowerCase();
                            // Global limits apply unless bayDevMap has an entry for the
                            // lower-cased bay name, in which case all five limits come from it.
                            float crewLimit = Context.NOTIFICATION_LIMIT_CREW;
                            float passLimit = Context.NOTIFICATION_LIMIT_AUDIENCE;
                            // SAFETY_SPEED must hold at least three entries; otherwise get(2)
                            // throws and the rest of this report is not processed.
                            float zone0Warning = Context.SAFETY_SPEED.get(0).floatValue();
                            float zone1Warning = Context.SAFETY_SPEED.get(1).floatValue();
                            float zone2Warning = Context.SAFETY_SPEED.get(2).floatValue();
                            if (Context.bayDevMap.containsKey(areaName))
                            {
                                // Read values
                                BayDeviationObject dObj = Context.bayDevMap.get(areaName);
                                crewLimit = dObj.getCrewWarning();
                                passLimit = dObj.getPassWarning();
                                zone0Warning = dObj.getZone0();
                                zone1Warning = dObj.getZone1();
                                zone2Warning = dObj.getZone2();
                            }
                            // Check crew and passenger rules
                            Length nMiles = Length.NM;
                            // Truncated to whole metres, so 37.9 m counts as 37 in the zone
                            // comparisons.
                            int metersFromCenterOfBay = (int) (meterLength.fromRadians(front.distance(centerOfPolygon)));
                            double nauticalMilesFromBay = nMiles.fromRadians(front.distance(centerOfPolygon));
                            // Crew audio
                            if (Context.MANUEVERZONE_MAP.containsKey(area.getName()) == false)
                            {
                                // Not inside maneuverable zone
                                if (nauticalMilesFromBay <= crewLimit)
                                {
                                    // Consider that the vessel has reached a new area if not already in bay
                                    if (lastBayArea.equals(area.getName()) == false)
                                    {
                                        // Reached only for bays not in MANUEVERZONE_MAP and within
                                        // crewLimit nautical miles of the bow; maneuver-zone bays
                                        // are handled by vesselArrived. For example, with
                                        // crewLimit 1.0 and a bow 0.8 nm away, this runs once, and
                                        // lastBayArea then blocks repeats until another bay is
                                        // reached.
                                        String previousBayArea = lastBayArea;
                                        lastBayArea = area.getName();
                                        // Saved before any sound plays, so a restart next to this
                                        // bay does not notify again.
                                        writeLastBayAreaToFile(lastBayArea);
                                        if (hasArrivedAreaForTheFirstTime)
                                        {
                                            final String out = "Distance from " + area.getName() + " bay is " + Context.NOTIFICATION_LIMIT_CREW + " Nm, vessel should start arrival procedure. Last area was " + previousBayArea + ".";
                                            final String filename = System.getProperty("user.home") + "/ferry/res/arrivalcrew.mp3";
                                            // The NM_LIMIT_CREW, deviation-map and
                                            // arrival-triangle conditions are checked inside the
                                            // thread. When they fail, no notice plays, but
                                            // lastBayArea has already moved to this bay.
                                            Thread t = new Thread(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    if (Context.NM_LIMIT_CREW && (isBayInDeviationMap(area.getName()) == false) && (isInsideTriangelArrival == true))
                                                    {
                                                        runAlarmProcedure(filename, out, false, false, "", null);
                                                    }
                                                }
                                            });
                                            t.start();
                                        }
                                    }
                                }
                            }
                            // Audience audio

                            if (Context.PASSENGERZONE_MAP.containsKey(area.getName()) == false)
                            {
                                // Not inside passenger zone
                                if (nauticalMilesFromBay <= passLimit)
                                {
                                    // Consider that the vessel has reached a new area if not already in bay
                                    if (lastBayAreaAudience.equals(area.getName()) == false)
                                    {
                                        // Recorded even when no announcement plays below, so the
                                        // same bay is not announced later while the ship is still
                                        // near it.
                                        lastBayAreaAudience = area.getName();
                                        writeLastBayAreaAudienceToFile(lastBayAreaAudience);
                                        if (hasArrivedAreaForTheFirstTime)
                                        {
                                            Thread t = new Thread(new Runnable()
                                            {

                                                @Override
                                                public void run()
                                                {
                                                    if (Context.NM_LIMIT_PASSENGERS)
                                                    {
                                                        // Defaults to the general arrival file followed by
                                                        // the off-boarding file; a bay-specific file
                                                        // replaces the first entry when it exists.
                                                        String pathToArrivalInFewMinutesWithoutArea = System.getProperty("user.home") + "/ferry/res/arrival.mp3";
                                                        String pathToOffBoarding = System.getProperty("user.home") + "/ferry/res/arrivaloffboarding.mp3";
                                                        String[] path = new String[]
                                                        {
                                                            pathToArrivalInFewMinutesWithoutArea, pathToOffBoarding
                                                        };
                                                        // File names use the lower-cased area name: an area
                                                        // "North" looks for bay_north.mp3, and with
                                                        // PLAY_NO_EN also bay_north_en.mp3, played between
                                                        // the bay file and the off-boarding file.
                                                        String pathToArrivalInFewMinutesWithArea = System.getProperty("user.home") + "/ferry/res/bay_" + area.getName().toLowerCase() + ".mp3";
                                                        if (new File(pathToArrivalInFewMinutesWithArea).exists())
                                                        {
                                                            // Check for custom file
                                                            path = new String[]
                                                            {
                                                                pathToArrivalInFewMinutesWithArea, pathToOffBoarding
                                                            };

                                                            // English file check
                                                            if (Context.PLAY_NO_EN)
                                                            {
                                                                String pathToArrivalInFewMinutesWithAreaEnglish = System.getProperty("user.home") + "/ferry/res/bay_" + area.getName().toLowerCase() + "_en.mp3";
                                                                if (new File(pathToArrivalInFewMinutesWithAreaEnglish).exists())
                                                                {
                                                                    // Play the custom file in combination with the message
                                                                    path = new String[]
                                                                    {
                                                                        pathToArrivalInFewMinutesWithArea, pathToArrivalInFewMinutesWithAreaEnglish, pathToOffBoarding
                                                                    };
                                                                }
                                                            }
                                                        }
                                                        Date now = new Date(System.currentTimeMillis());
                                                        // Both bounds are exclusive; outside the window the
                                                        // period is generated again and only an info message
                                                        // is shown.
                                                        if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE))
                                                        {
                                                            if ((isBayInDeviationMap(area.getName()) == false) && (isInsideTriangelArrival == true))
                                                            {
                                                                runPAProcedure(path);
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // Generate for next day
                                                            Context.generateTimePeriodPA();
                                                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                                                            {

                                                                @Override
                                                                public void run()
                                                                {
                                                                    SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                                                                }
                                                            });
                                                        }

                                                    }
                                                }
                                            });
                                            t.start();
                                        }
                                    }
                                }
                            }

                            // Speed zones around the bay, measured from the bow of the boat.
                            float lengthOfVessel = ais.getA() + ais.getB();
                            // Use a defined boat length
                            float zone0 = (lengthOfVessel * Context.INNER_SONE_MULTIPLIER) / 2f;
                            // Nested speed zones from the bay point, in metres. For example, a 50
                            // m vessel with multiplier 2 gives zone0=50, zone1=75 and zone2=125.
                            // Because of the else-if chain, only the innermost zone containing the
                            // bow is checked.
                            float zone1 = zone0 + (lengthOfVessel) / 2f;
                            float zone2 = zone0 + (lengthOfVessel) + (lengthOfVessel) / 2f;
                            // The whole-metre distance is compared with float limits, so 50.9 m
                            // truncated to 50 still counts as inside a 50 m zone0.
                            if (metersFromCenterOfBay <= zone0)
                            {
                                float maxAllowedSpeedInZone = zone0Warning;
                                if (speed > maxAllowedSpeedInZone)
                                {
                                    final String out = "Alarm " + areaName + " Zone 0: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                    final String filename = System.getProperty("user.home") + "/ferry/res/3.mp3";
                                    // All three zones use the same sound file; each zone has its
                                    // own enable flag and limit.
                                    if (Context.ENABLE_ZONE_0)
                                    {
                                        // Zone messages extend the danger format with the
                                        // lower-cased area, the zone index, the speed and the
                                        // limit. Nothing throttles them apart from the busy checks
                                        // in runAlarmProcedure, so each qualifying report tries
                                        // again.
                                        String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_ZONE + "#" + currentTrase + "#" + ais.getLatitude() + "#" + ais.getLongitude() + "#" + areaName + "#0#" + speed + "#" + maxAllowedSpeedInZone;
                                        if ((isBayInDeviationMap(area.getName()) == false) && (isInsideTriangel == true))
                                        {
                                            runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray());
                                        }
                                    }
                                }
                            }
                            else if (metersFromCenterOfBay <= zone1)
                            {
                                float maxAllowedSpeedInZone = zone1Warning;
                                if (speed > maxAllowedSpeedInZone)
                                {
                                    final String out = "Alarm " + areaName + " Zone 1: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                    final String filename = System.getProperty("user.home") + "/ferry/res/3.mp3";

                                    if (Context.ENABLE_ZONE_1)
                                    {
                                        String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_ZONE + "#" + currentTrase + "#" + ais.getLatitude() + "#" + ais.getLongitude() + "#" + areaName + "#1#" + speed + "#" + maxAllowedSpeedInZone;
                                        if ((isBayInDeviationMap(area.getName()) == false) && (isInsideTriangel == true))
                                        {
                                            runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray());
                                        }
                                    }
                                }
                            }
                            else if (metersFromCenterOfBay <= zone2)
                            {
                                float maxAllowedSpeedInZone = zone2Warning;
                                if (speed > maxAllowedSpeedInZone)
                                {
                                    final String out = "Alarm " + areaName + " Zone 2: Speed is " + speed + ", max allowed speed in this zone is " + maxAllowedSpeedInZone + ". ";
                                    final String filename = System.getProperty("user.home") + "/ferry/res/3.mp3";

                                    if (Context.ENABLE_ZONE_2)
                                    {
                                        String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_ZONE + "#" + currentTrase + "#" + ais.getLatitude() + "#" + ais.getLongitude() + "#" + areaName + "#2#" + speed + "#" + maxAllowedSpeedInZone;
                                        if ((isBayInDeviationMap(area.getName()) == false) && (isInsideTriangel == true))
                                        {
                                            runAlarmProcedure(filename, out, true, true, mess, SettingsFrame.getInstance().getBeanByteArray());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests whether the bay centre lies in a wedge ahead of the bow, built in pixels of the
     * current projection. The apex is the bow pixel; two sides of length r leave at
     * heading±degrees; the wedge is converted back to latitude/longitude for JTS. It needs
     * projection to be set, which reportReceived does before calling.
     */
    private boolean isBayInsideTriangle(AISAreaEntity area, AISEntity ais, float distanceInMeters, int degrees)
    {
        int heading = ais.getHeading();
        if (heading == 511)
        {
            heading = ais.getCOG() / 10;
        }

        // Turns a compass heading into a screen angle, where x points right and y points down:
        // north (0) becomes -90, pointing up, and east (90) becomes 0, pointing right.
        heading = heading - 90;

        float latitude = ais.getLatitude() / 600000f;
        float longitude = ais.getLongitude() / 600000f;

        LatLonPoint llp = new LatLonPoint.Double(latitude, longitude);

        // Only the first pair is used: the bow's pixel position, which is the triangle's apex.
        int[] arrayAsPixels = getXYPointsOfPolygonScaled(ais);
        Point point = new Point(arrayAsPixels[0], arrayAsPixels[1]);

        Length l = Length.METER;
        // Only the pixel distance from the bow to this point is used, as the radius r, so
        // distanceInMeters sets the side length in pixels.
        LatLonPoint pointAhead = llp.getPoint(l.toRadians(distanceInMeters), (float) Math.toRadians(heading));

        Point2D p = projection.forward(pointAhead.getLatitude(), pointAhead.getLongitude());
        double r = ((int) point.distance(p));    // Radius of the triangle

        // Calculate point and radius
        double angle = Math.toRadians(heading - degrees);    // left
        // For example, heading 0 gives a screen angle of -90. With degrees 30, the sides point at
        // -120 and -60, both upward, forming a 60-degree wedge ahead of a northbound ship.
        double x1 = point.x + r * Math.cos(angle);
        double y1 = point.y + r * Math.sin(angle);

        angle = Math.toRadians(heading + degrees);    // right
        double x2 = point.x + r * Math.cos(angle);
        double y2 = point.y + r * Math.sin(angle);

        // Return the triangle polygon
        LatLonPoint ll1 = projection.inverse(point.x, point.y);
        // Corners are truncated to whole pixels before inversion, and the first and last points
        // are the same apex, which closes the ring for JTS.
        LatLonPoint ll2 = projection.inverse((int) x1, (int) y1);
        LatLonPoint ll3 = projection.inverse((int) x2, (int) y2);
        LatLonPoint ll4 = projection.inverse(point.x, point.y);

        Coordinate[] array = new Coordinate[4];
        array[0] = new Coordinate(ll1.getLongitude(), ll1.getLatitude());
        array[1] = new Coordinate(ll2.getLongitude(), ll2.getLatitude());
        array[2] = new Coordinate(ll3.getLongitude(), ll3.getLatitude());
        array[3] = new Coordinate(ll4.getLongitude(), ll4.getLatitude());

        // Final polygon
        GeometryFactory gFactory = new GeometryFactory();
        Polygon polygonOfArea = gFactory.createPolygon(array);
        // Always tests the area's main bay centre, even for multi-bay areas whose distance checks
        // use the nearest bay point.
        return polygonOfArea.contains(gFactory.createPoint(new Coordinate(area.getBayCenterPoint().getLongitude(), area.getBayCenterPoint().getLatitude())));
    }

    /**
     * Projects the same five-corner outline as getPolygonOfVessel into pixels of the current
     * projection, as twelve values. Unlike that method it applies no default dimensions and no 511
     * heading substitution, only the COG switch for non-class-1 reports.
     */
    private int[] getXYPointsOfPolygonScaled(AISEntity ais)
    {
        Length lengde = Length.METER;
        float lat = ais.getLatitude() / 10000f / 60f;
        float lon = ais.getLongitude() / 10000f / 60f;

        LatLonPoint gps = new LatLonPoint.Double(lat, lon);
        LatLonPoint gps_center = null;
        if (ais.getC() < ais.getD())
        {
            int width = (ais.getC() + ais.getD()) / 2;
            float delta = width - ais.getC();
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() + 90));
        }
        else
        {
            int width = (ais.getC() + ais.getD()) / 2;
            float delta = width - ais.getD();
            gps_center = gps.getPoint(lengde.toRadians(delta), (float) Math.toRadians(ais.getHeading() - 90));
        }
        // Get all locations
        int heading = ais.getHeading();
        if (ais.getAISClassType() != 1)
        {
            heading = ais.getCOG() / 10;
        }
        LatLonPoint front = gps_center.getPoint(lengde.toRadians(ais.getA()), (float) Math.toRadians(heading));
        LatLonPoint back = gps_center.getPoint(lengde.toRadians(ais.getB()), (float) Math.toRadians(heading - 180));
        gps_center.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading + 90));
        gps_center.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading - 90));
        LatLonPoint rearRight = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading + 90));
        LatLonPoint rearLeft = back.getPoint(lengde.toRadians((ais.getC() + ais.getD()) / 2), (float) Math.toRadians(heading - 90));

        double width = ais.getC() + ais.getD();
        double side_length = Math.cos(Math.toRadians(45)) * width;

        LatLonPoint rightShoulder = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading + 135));
        LatLonPoint leftShoulder = front.getPoint((float) lengde.toRadians(side_length), (float) Math.toRadians(heading - 135));

        // Pixel positions depend on the projection's current centre, which reportReceived sets to
        // the latest report's position.
        Point2D frontPixel = projection.forward(front);
        Point2D rightShoulderPixel = projection.forward(rightShoulder);
        Point2D rearRightPixel = projection.forward(rearRight);
        Point2D rearLeftPixel = projection.forward(rearLeft);
        Point2D leftShoulderPixel = projection.forward(leftShoulder);

        // Pixel pairs (x, y) of the closed outline, starting and ending at the bow
        int[] pixels = new int[12];

        pixels[0] = (int) frontPixel.getX();
        pixels[1] = (int) frontPixel.getY();
        pixels[2] = (int) rightShoulderPixel.getX();
        pixels[3] = (int) rightShoulderPixel.getY();
        pixels[4] = (int) rearRightPixel.getX();
        pixels[5] = (int) rearRightPixel.getY();
        pixels[6] = (int) rearLeftPixel.getX();
        pixels[7] = (int) rearLeftPixel.getY();
        pixels[8] = (int) leftShoulderPixel.getX();
        pixels[9] = (int) leftShoulderPixel.getY();
        pixels[10] = (int) frontPixel.getX();
        pixels[11] = (int) frontPixel.getY();

        return pixels;
    }
    /**
     * Null until the first position report; afterwards it is re-centred on every report.
     */
    private Mercator projection;

    /*
     * Wait 2 minutes between each point to reject sudden jumps in position. If
     * prevPoint > 5 km then reject.
     */
    private boolean hasArrivedAreaForTheFirstTime = false;
    private LatLonPoint prevPoint = null;
    /**
     * -1 marks no accepted own fix yet.
     */
    private long prevUpdate = -1;

    /**
     * Lower-cased lookup in bayNoPlayMap. A hit suppresses crew arrival notices, PA announcements,
     * zone alarms, and departure PA and video for that bay.
     */
    private boolean isBayInDeviationMap(String bay)
    {
        return Context.bayNoPlayMap.containsKey(bay.toLowerCase());
    }

    /**
     * Lower-cased lookup in bayNoDeparturePlayMap; a hit only suppresses departure PA and video,
     * not alarms.
     */
    private boolean isBayInNoDeparturePlayMap(String bay)
    {
        return Context.bayNoDeparturePlayMap.containsKey(bay.toLowerCase());
    }

    /*
     * Override methods for callbacks.
     */
    @Override
    public void vesselArrived(final AISStateEntity stateOfArrivedVessel)
    {
        // Branches on substrings of the event name in this order, so the first match wins. For
        // example, an info zone whose area name contains "TRASE" gives "AUDIOINFOZONE TRASE…",
        // which takes the TRASE branch. Names matching none of the four, such as "Trafikk …",
        // reach the final else.
        if (stateOfArrivedVessel.getNameOfEvent().contains("TRASE"))
        {
            // Only the first safe passage entered while none is selected becomes current;
            // vesselInsideArea still records the others in insideMap.
            if (currentTrase == null)
            {
                // No trase selected, add this to trase
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SettingsFrame.getInstance().setInfoMsg("Vessel is now inside safe passage '" + stateOfArrivedVessel.getNameOfArea() + "'", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                    }
                });
                // Kept in memory only; it reaches temp.txt the next time writeLastBayAreaToFile
                // runs.
                currentTrase = stateOfArrivedVessel.getNameOfArea();
                insideMap.put(currentTrase, System.currentTimeMillis());
            }
        }
        else if (stateOfArrivedVessel.getNameOfEvent().contains("AUDIOINFOZONE"))
        {
            String areaName = stateOfArrivedVessel.getNameOfArea();
            // Exact-name lookup, and the zone needs an "audiofile" property; otherwise the arrival
            // does nothing.
            if (Context.AUDIO_INFO_ZONE_LIST.containsKey(areaName))
            {
                AISAreaEntity area = Context.AUDIO_INFO_ZONE_LIST.get(areaName);
                if (area.getProperties().containsKey("audiofile"))
                {
                    String path = System.getProperty("user.home") + "/ferry/audioinfozone/" + area.getProperties().get("audiofile");
                    if (new File(path).exists())
                    {
                        if (area.getProperties().containsKey("vessels"))
                        {
                            // Check if we shall play the sound or not
                            boolean play = false;
                            // Comma-separated MMSI list; an entry that is not a plain integer, for
                            // example one with a space after the comma, throws
                            // NumberFormatException out of this callback.
                            String[] vessels = area.getProperties().get("vessels").split(",");
                            for (String aVessel : vessels)
                            {
                                int mmsi = Integer.parseInt(aVessel);
                                if (mmsi == stateOfArrivedVessel.getMmsiOfVessel())
                                {
                                    play = true;
                                    break;
                                }
                            }
                            if (play)
                            {
                                Date now = new Date(System.currentTimeMillis());
                                if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE))
                                {
                                    // Info-zone audio is not gated by the first-arrival flag, the
                                    // deviation map or a triangle; only the PA time window
                                    // applies.
                                    runPAProcedure(new String[]
                                    {
                                        path
                                    });
                                }
                                else
                                {
                                    // Generate for next day
                                    Context.generateTimePeriodPA();
                                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                                        }
                                    });
                                }

                            }
                        }
                        else
                        {
                            // Empty, play for all vessels
                            Date now = new Date(System.currentTimeMillis());
                            if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE))
                            {
                                runPAProcedure(new String[]
                                {
                                    path
                                });
                            }
                            else
                            {
                                // Generate for next day
                                Context.generateTimePeriodPA();
                                javax.swing.SwingUtilities.invokeLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " File not exist -> " + path);
                    }
                }
            }
        }
        else if (stateOfArrivedVessel.getNameOfEvent().contains("MANEUVERZONE"))
        {
            // Consider that the vessel has reached a new area if not already in bay
            if (lastBayArea.equals(stateOfArrivedVessel.getNameOfArea()) == false)
            {
                // Same crew-notice rule as the distance check in reportReceived, but without the
                // arrival-triangle condition.
                String previousBayArea = lastBayArea;
                lastBayArea = stateOfArrivedVessel.getNameOfArea();
                writeLastBayAreaToFile(lastBayArea);
                if (hasArrivedAreaForTheFirstTime)
                {
                    final String out = "Arrived maneuver zone " + stateOfArrivedVessel.getNameOfArea() + ", vessel should start arrival procedure. Last area was " + previousBayArea + ".";
                    final String filename = System.getProperty("user.home") + "/ferry/res/arrivalcrew.mp3";
                    Thread t = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (Context.NM_LIMIT_CREW && (isBayInDeviationMap(stateOfArrivedVessel.getNameOfArea()) == false))
                            {
                                runAlarmProcedure(filename, out, false, false, "", null);
                            }
                        }
                    });
                    t.start();
                }
            }
        }
        else if (stateOfArrivedVessel.getNameOfEvent().contains("PASSENGERZONE"))
        {
            // Consider that the vessel has reached a new area if not already in bay
            if (lastBayAreaAudience.equals(stateOfArrivedVessel.getNameOfArea()) == false)
            {
                // Same passenger announcement as in reportReceived, with the bay-specific and
                // English file choice, but without the arrival-triangle condition.
                lastBayAreaAudience = stateOfArrivedVessel.getNameOfArea();
                writeLastBayAreaAudienceToFile(lastBayAreaAudience);
                if (hasArrivedAreaForTheFirstTime)
                {
                    Thread t = new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (Context.NM_LIMIT_PASSENGERS)
                            {
                                String pathToArrivalInFewMinutesWithoutArea = System.getProperty("user.home") + "/ferry/res/arrival.mp3";
                                String pathToOffBoarding = System.getProperty("user.home") + "/ferry/res/arrivaloffboarding.mp3";
                                String[] path = new String[]
                                {
                                    pathToArrivalInFewMinutesWithoutArea, pathToOffBoarding
                                };
                                String pathToArrivalInFewMinutesWithArea = System.getProperty("user.home") + "/ferry/res/bay_" + stateOfArrivedVessel.getNameOfArea().toLowerCase() + ".mp3";
                                if (new File(pathToArrivalInFewMinutesWithArea).exists())
                                {
                                    // Check for custom file
                                    path = new String[]
                                    {
                                        pathToArrivalInFewMinutesWithArea, pathToOffBoarding
                                    };

                                    // English file check
                                    if (Context.PLAY_NO_EN)
                                    {
                                        String pathToArrivalInFewMinutesWithAreaEnglish = System.getProperty("user.home") + "/ferry/res/bay_" + stateOfArrivedVessel.getNameOfArea().toLowerCase() + "_en.mp3";
                                        if (new File(pathToArrivalInFewMinutesWithAreaEnglish).exists())
                                        {
                                            // Play the custom file in combination with the message
                                            path = new String[]
                                            {
                                                pathToArrivalInFewMinutesWithArea, pathToArrivalInFewMinutesWithAreaEnglish, pathToOffBoarding
                                            };
                                        }
                                    }
                                }
                                Date now = new Date(System.currentTimeMillis());
                                if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE))
                                {
                                    if ((isBayInDeviationMap(stateOfArrivedVessel.getNameOfArea()) == false))
                                    {
                                        runPAProcedure(path);
                                    }
                                }
                                else
                                {
                                    // Generate for next day
                                    Context.generateTimePeriodPA();
                                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                                        }
                                    });
                                }


                            }
                        }
                    });
                    t.start();
                }
            }
        }
        else
        {
            // Shows the own ship's name with the state's area, not the vessel name stored in the
            // state.
            final String out = "" + ais.getName() + " has arrived " + stateOfArrivedVessel.getNameOfArea();
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    SettingsFrame.getInstance().setInfoMsg(out, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                }
            });
        }
    }
    /**
     * Name of the selected safe passage, or null when none. It limits which bays are checked, is
     * sent in warning messages and is stored as line two of temp.txt.
     */
    public static String currentTrase = null;

    /**
     * Zone departures are ignored. Leaving the current safe passage either picks another recently
     * seen one or raises an alarm. Any other departure notifies localhost:9999 with "DEPARTURE#"
     * and the area, shows a message, then runs PA and video each in its own time window.
     */
    @Override
    public void vesselDepartured(final AISStateEntity stateOfDeparturedVessel, boolean validTimeFrame)
    {

        if (stateOfDeparturedVessel.getNameOfEvent().contains("AUDIOINFOZONE"))
        {
            return; // No departure event for info zones
        }
        else if (stateOfDeparturedVessel.getNameOfEvent().contains("PASSENGERZONE"))
        {
            return; // No departure event for passenger zones
        }
        else if (stateOfDeparturedVessel.getNameOfEvent().contains("MANEUVERZONE"))
        {
            return; // No departure event for maneuver zones
        }
        else if (stateOfDeparturedVessel.getNameOfEvent().contains("TRASE"))
        {
            // Dropped first, so the departed passage can never be chosen as the replacement below.
            if (insideMap.containsKey(stateOfDeparturedVessel.getNameOfArea()))
            {
                insideMap.remove(stateOfDeparturedVessel.getNameOfArea());
            }
            // Leaving a passage that is not the current one only removes it from insideMap.
            if ((currentTrase != null) && (currentTrase.equals(stateOfDeparturedVessel.getNameOfArea())))
            {
                // Vessel has left trase. Check if it is still inside another trase
                Iterator<String> it = insideMap.keySet().iterator();
                while (it.hasNext())
                {
                    String traseCandidate = it.next();
                    long lastUpdate = insideMap.get(traseCandidate);
                    // Candidates not refreshed by vesselInsideArea within 60 s are removed. For
                    // example, one last seen 90 s ago goes, and one seen 20 s ago stays.
                    if (System.currentTimeMillis() - lastUpdate > 1000 * 60)
                    {
                        // Not updated for more than one minute, remove
                        it.remove();
                    }
                }
                // No passage left: the alarm is also sent to the server, and the trase is cleared,
                // which stops the bay checks.
                if (insideMap.isEmpty())
                {
                    String mess = "" + ais.getName() + "#" + ais.getUserID() + "#" + System.currentTimeMillis() + "#" + WarningMessageDispatcher.WARNING_MESSAGE_CONNECTION + "#" + currentTrase + "#" + ais.getLatitude() + "#" + ais.getLongitude();
                    runAlarmProcedure(System.getProperty("user.home") + "/ferry/res/traseleave.mp3", "Vessel has left safe passage '" + stateOfDeparturedVessel.getNameOfArea() + "'", true, true, mess, SettingsFrame.getInstance().getBeanByteArray());
                    currentTrase = null;
                }
                else
                {
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Vessel has left safe passage '" + stateOfDeparturedVessel.getNameOfArea() + "', but is also inside " + insideMap.size() + " more trases. Finding the optimal trase..");
                    // Find the last one to be updated, then use that one.
                    it = insideMap.keySet().iterator();
                    // Picks the most recently refreshed candidate. For example, B seen 20 s ago
                    // and C seen 5 s ago gives C.
                    String cTrase = null;
                    long newestUpdate = -1;
                    while (it.hasNext())
                    {
                        String traseCandidate = it.next();
                        long lastUpdate = insideMap.get(traseCandidate);
                        if (lastUpdate > newestUpdate)
                        {
                            cTrase = traseCandidate;
                            newestUpdate = lastUpdate;
                        }
                    }
                    System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " New trase is " + cTrase + ", writing to file...");
                    currentTrase = cTrase;
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            SettingsFrame.getInstance().setInfoMsg("Vessel has changed safe passage to '" + currentTrase + "'", SettingsFrame.MESSAGE_INFO, Color.GREEN.darker());
                        }
                    });
                }
            }
        }
        else
        {
            new NetworkNotifier("localhost", 9999, "DEPARTURE#" + stateOfDeparturedVessel.getNameOfArea());
            final String out = "" + ais.getName() + " has left " + stateOfDeparturedVessel.getNameOfArea();
            javax.swing.SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    SettingsFrame.getInstance().setInfoMsg(out, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                }
            });
            // On timeframe PA
            Date now = new Date(System.currentTimeMillis());
            // PA and video use separate windows checked against the same moment, so either, both
            // or neither may fire.
            if (now.after(Context.PA_START_DATE) && now.before(Context.PA_END_DATE))
            {
                // The file is chosen by PLAY_NO_EN. A missing file prints an error; a
                // deviation-map bay skips silently; a no-departure bay prints why.
                String filename = System.getProperty("user.home") + "/ferry/res/announce.mp3";
                if (Context.PLAY_NO_EN)
                {
                    filename = System.getProperty("user.home") + "/ferry/res/announce_no_en.mp3";
                }
                if (new File(filename).exists())
                {
                    if ((isBayInDeviationMap(stateOfDeparturedVessel.getNameOfArea()) == false))
                    {
                        if (isBayInNoDeparturePlayMap(stateOfDeparturedVessel.getNameOfArea()) == false)
                        {
                            // The optional follow-up file is appended only when it exists;
                            // otherwise the default file plays alone.
                            if (Context.PLAY_AUDIO_AFTER_DEFAULT_DEPARTURE_AUDIO)
                            {
                                String postFile = System.getProperty("user.home") + "/ferry/res/" + Context.AUDIO_FILE_AFTER_DEFAULT_DEPARTURE_AUDIO;
                                if (new File(postFile).exists())
                                {
                                    runPAProcedure(new String[]
                                    {
                                        filename, postFile
                                    });
                                }
                                else
                                {
                                    runPAProcedure(new String[]
                                    {
                                        filename
                                    });
                                }
                            }
                            else
                            {
                                runPAProcedure(new String[]
                                {
                                    filename
                                });
                            }
                        }
                        else
                        {
                            System.err.println("Will not run PA departure procedure from bay " + stateOfDeparturedVessel.getNameOfArea());
                        }
                    }
                }
                else
                {
                    System.err.println("File " + filename + " does not exist");
                }
            }
            else
            {
                // Generate for next day
                Context.generateTimePeriodPA();
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SettingsFrame.getInstance().setInfoMsg("Will not send signal to PA-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                    }
                });
            }

            if (now.after(Context.VIDEO_START_DATE) && now.before(Context.VIDEO_END_DATE))
            {
                // On timeframe Video
                if ((isBayInDeviationMap(stateOfDeparturedVessel.getNameOfArea()) == false))
                {
                    if (isBayInNoDeparturePlayMap(stateOfDeparturedVessel.getNameOfArea()) == false)
                    {
                        runVideoProcedure();
                    }
                    else
                    {
                        System.err.println("Will not run video departure procedure from bay " + stateOfDeparturedVessel.getNameOfArea());
                    }
                }
            }
            else
            {
                // Generate for next day
                Context.generateTimePeriodVideo();
                javax.swing.SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SettingsFrame.getInstance().setInfoMsg("Will not send signal to Video-system, current time is not within valid timeframe.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                    }
                });
            }
        }
    }
    /**
     * Safe-passage name mapped to the last time, in ms, the ship was reported inside it. Entries
     * are refreshed by vesselInsideArea and vesselArrived and pruned only when the current passage
     * is left.
     */
    private HashMap<String, Long> insideMap = new HashMap<String, Long>();

    /**
     * Returns public names through TRASE_MAP, skipping names not in it. It can include stale
     * passages, since stale entries are pruned only on departure.
     */
    public ArrayList<String> getTraseListInside()
    {
        ArrayList<String> insideList = new ArrayList<String>();
        Iterator<String> it = insideMap.keySet().iterator();
        while (it.hasNext())
        {
            String nameOfTrase = it.next();
            if (Context.TRASE_MAP.containsKey(nameOfTrase))
            {
                String publicName = Context.TRASE_MAP.get(nameOfTrase);
                insideList.add(publicName);
            }
        }
        return insideList;
    }

    @Override
    public void vesselInsideArea(AISStateEntity stateOfVesselInsideArea)
    {
        // Only TRASE events matter here: they refresh the timestamp and select the passage when
        // none is current.
        if (stateOfVesselInsideArea.getNameOfEvent().contains("TRASE"))
        {
            insideMap.put(stateOfVesselInsideArea.getNameOfArea(), System.currentTimeMillis());
            if (currentTrase == null)
            {
                // No trase selected, add this to trase
                currentTrase = stateOfVesselInsideArea.getNameOfArea();
            }
        }
    }

    /**
     * After INITIAL_DELAY_PA ms on a new Timer thread, it takes the shared busy flag and, if all
     * devices are free, sends the PA pre-signal on the serial port. It then waits 3 s, plays the
     * files in array order, waits 1 s and sends the post-signal. A busy flag or device only shows
     * a message; nothing is retried.
     */
    public static void runPAProcedure(final String[] filename)
    {
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                // Atomic check-and-take, so when PA and alarm tasks start together only one
                // proceeds; the others report the device as busy.
                if (ready.compareAndSet(true, false))
                {

                    if ((DefaultSoundCardPlayer.getInstance().isPlayingSound() == false)
                            && (SilenceSoundOutput.getInstance().isInProcess() == false)
                            && (SerialPortSender.getInstance().isPortInUse() == false))
                    {
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.PRE_AUDIO_PA_STRING);
                        // Milliseconds to whole seconds for display: 5000 becomes 5.
                        final long delay = Context.INITIAL_DELAY_PA / 1000L;
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[PA] Signal: " + Context.PRE_AUDIO_PA_STRING + " sent on port " + Context.SELECTED_PA_SERIAL_PORT + ". Delay was " + delay + " seconds", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[PA] Playing info audio file.", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });
                        for (int i = 0; i < filename.length; i++)
                        {
                            DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(filename[i]);
                        }
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.POST_AUDIO_PA_STRING);
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[PA] Signal: " + Context.POST_AUDIO_PA_STRING + " sent on port " + Context.SELECTED_PA_SERIAL_PORT, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });
                    }
                    else
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[PA] Unable to play info audio file, device is already in use.", 1, Color.RED);
                            }
                        });
                    }
                    // Released after both the played and the device-busy outcomes, unlike the
                    // alarm path, which holds the flag 2 s longer.
                    ready.set(true);
                }
                else
                {
                    // Not ready, cancel all task. Device is already busy playing
                    javax.swing.SwingUtilities.invokeLater(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            SettingsFrame.getInstance().setInfoMsg("[PA] Unable to play alarm audio file, device is already in use.", 1, Color.RED);
                        }
                    });
                }
            }
        };
        // Each call creates its own Timer, and new Timer() starts a non-daemon background thread.
        java.util.Timer timer = new java.util.Timer();
        timer.schedule(task, Context.INITIAL_DELAY_PA);
    }

    /**
     * After INITIAL_DELAY_VIDEO ms it either sends "FIRE_START_VIDEO" to the configured host:port,
     * or sends the video pre-signal, waits VIDEO_CLOSE_MS and sends the post-signal on the video
     * serial port. It does not use the shared busy flag, only the port-in-use check.
     */
    public static void runVideoProcedure()
    {
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                if (Context.SHIPLOG_AUDIENCE_ENABLED)
                {
                    String[] address = Context.SHIPLOG_AUDIENCE_IP.split(":");
                    // Only a value with exactly one colon, such as "host:7000", is used; any other
                    // form sends nothing and shows no message.
                    if (address.length == 2)
                    {
                        String ip = Context.SHIPLOG_AUDIENCE_IP.split(":")[0];
                        final int port = Integer.parseInt(Context.SHIPLOG_AUDIENCE_IP.split(":")[1]);
                        new NetworkNotifier(ip, port, "FIRE_START_VIDEO");
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal sent on local network to " + ip + ":" + port, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });
                    }
                }
                else
                {
                    if (SerialPortSender.getInstance().isPortInUse() == false)
                    {
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_VIDEO_SERIAL_PORT, Context.PRE_VIDEO_STRING);
                        final long delay = Context.INITIAL_DELAY_VIDEO / 1000L;
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal " + Context.PRE_VIDEO_STRING + " sent on " + Context.SELECTED_VIDEO_SERIAL_PORT + ". Delay was " + delay + " seconds", SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });
                        try
                        {
                            // How long the video relay stays between pre- and post-signal.
                            Thread.sleep(Context.VIDEO_CLOSE_MS);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_VIDEO_SERIAL_PORT, Context.POST_VIDEO_STRING);
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Signal " + Context.POST_VIDEO_STRING + " sent on " + Context.SELECTED_VIDEO_SERIAL_PORT, SettingsFrame.MESSAGE_INFO, Color.BLACK);
                            }
                        });

                    }
                    else
                    {
                        // Not ready, cancel all task. Device is already in use
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg("[VIDEO] Unable to send video signal, device is already in use.", 1, Color.RED);
                            }
                        });
                    }
                }
            }
        };
        java.util.Timer timer = new java.util.Timer();
        timer.schedule(task, Context.INITIAL_DELAY_VIDEO);
    }
    /**
     * Shared busy flag for the PA and the normal alarm path. It is checked and set in one step from
     * separate Timer threads.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(true);

    /**
     * Schedules at once on a new Timer thread, so callers never wait for playback. With
     * PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD, sound goes to a secondary card with no serial signals
     * and no shared flag. Otherwise it follows the PA relay pattern: shared flag, pre-signal, 100
     * ms, audio, post-signal.
     */
    public static void runAlarmProcedure(String filename, String out, boolean isAlarm, boolean dispatchToServer, String msgToServer, byte[] bArr)
    {
        final String pre;
        final Color c;
        final int value;
        // The prefix is "[CREW]" either way. Alarms use level 1 and red, and other notices use
        // MESSAGE_INFO and black.
        if (isAlarm)
        {
            pre = "[CREW]";
            value = 1;
            c = Color.RED;
        }
        else
        {
            pre = "[CREW]";
            value = SettingsFrame.MESSAGE_INFO;
            c = Color.BLACK;
        }
        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {

                if (Context.PLAY_CREW_AUDIO_ON_DIFFERENT_S_CARD)
                {
                    /**
                     * Crew case
                     */

                    if ((SecondarySoundCardPlayer.getInstance().isPlayingSound() == false) && (SilenceSoundOutput.getInstance().isInProcess() == false))
                    {
                        // The server gets a message only when the caller asked for it and
                        // SEND_WARNING_MESSAGE_TO_SERVER is on, and only once playback is going
                        // ahead.
                        if (dispatchToServer)
                        {
                            if (Context.SEND_WARNING_MESSAGE_TO_SERVER)
                            {
                                WarningMessageDispatcher.getInstance().sendWarningMessage(msgToServer, bArr);
                            }
                        }
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg(pre + " Playing alarm audio file. " + out, value, c);
                            }
                        });
                        // The secondary card is chosen by CREW_AUDIO_SND_CARD_INDEX; this path
                        // ignores the PA port and the busy flag.
                        SecondarySoundCardPlayer.getInstance().playWithoutCreatingThread(filename, Context.CREW_AUDIO_SND_CARD_INDEX);
                    }
                    else
                    {
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg(pre + " Unable to play alarm audio file, device is already in use.", 1, c);
                            }
                        });
                    }
                }
                else
                {
                    /**
                     * Normal case
                     */

                    if (ready.compareAndSet(true, false))
                    {
                        // Reached only after taking the shared flag; the default card, the silence
                        // output and the serial port must all be idle.
                        if ((DefaultSoundCardPlayer.getInstance().isPlayingSound() == false)
                                && (SilenceSoundOutput.getInstance().isInProcess() == false)
                                && (SerialPortSender.getInstance().isPortInUse() == false))
                        {
                            if (dispatchToServer)
                            {
                                if (Context.SEND_WARNING_MESSAGE_TO_SERVER)
                                {
                                    WarningMessageDispatcher.getInstance().sendWarningMessage(msgToServer, bArr);
                                }
                            }
                            // Relay pre-signal, then 100 ms before audio starts.
                            SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.PRE_AUDIO_ALARM_STRING);
                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    SettingsFrame.getInstance().setInfoMsg(pre + " Signal " + Context.PRE_AUDIO_ALARM_STRING + " sent on " + Context.SELECTED_PA_SERIAL_PORT, value, c);
                                }
                            });
                            try
                            {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException ex)
                            {
                                Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    SettingsFrame.getInstance().setInfoMsg(pre + " Playing alarm audio file. " + out, value, c);
                                }
                            });
                            DefaultSoundCardPlayer.getInstance().playWithoutCreatingThread(filename);
                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    SettingsFrame.getInstance().setInfoMsg(pre + " Audio file finished, closing relay... ", value, c);
                                }
                            });
                            SerialPortSender.getInstance().dispatchSignalAndWait(Context.SELECTED_PA_SERIAL_PORT, Context.POST_AUDIO_ALARM_STRING);
                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    SettingsFrame.getInstance().setInfoMsg(pre + " Signal " + Context.POST_AUDIO_ALARM_STRING + " sent on " + Context.SELECTED_PA_SERIAL_PORT, value, c);
                                }
                            });
                        }
                        else
                        {
                            javax.swing.SwingUtilities.invokeLater(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    SettingsFrame.getInstance().setInfoMsg(pre + " Unable to play alarm audio file, device is already in use.", 1, c);
                                }
                            });
                        }
                        try
                        {
                            // Held for 2 s after every attempt, even a busy-device one, so other
                            // alarms and PA tasks are rejected during that time.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException ex)
                        {
                            Logger.getLogger(NMEAHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        ready.set(true);
                    }
                    else
                    {
                        // Not ready, cancel all task. Device is already busy playing
                        javax.swing.SwingUtilities.invokeLater(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                SettingsFrame.getInstance().setInfoMsg(pre + " Unable to play alarm audio file, device is already in use.", 1, c);
                            }
                        });
                    }
                }
            }
        };
        java.util.Timer timer = new java.util.Timer();
        // Delay 0: runs as soon as the new timer thread starts.
        timer.schedule(task, 0);
    }

    /**
     * True once own vessel data came from the vessel file or an own static report.
     */
    public boolean isOwnDataIsSet()
    {
        return ownDataIsSet;
    }

    /**
     * The ping thread started by the constructor.
     */
    public PingThread getPing()
    {
        return ping;
    }
}
