package no.callalia.departurenotify;

import java.io.File;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Starts the program: settings, area files, the window, the NMEA input, the automatic gate and
 * the registration system's link, in that order. The server host and the environment come from
 * system properties (-Dserver.url=HOST, -Dprod.env=false, -Dhsv=true).
 */
public class Main {

    public static String SERVER_URL = System.getProperty("server.url", "shiplog.example");
    public static String VERSION = "1.0";
    public static boolean PROD_ENV = Boolean.parseBoolean(System.getProperty("prod.env", "true"));
    public static boolean IS_HSV = Boolean.getBoolean("hsv");

    /**
     * With one argument NMEA is read from UDP datagrams on that port, else from the NMEA serial
     * port of the settings.
     */
    public static void main(String[] args) throws Exception {
        File ferryDirectory = new File(System.getProperty("user.home") + "/ferry");
        if (ferryDirectory.exists() == false) {
            ferryDirectory.mkdirs();
        }
        Context.loadInformationFromFile();
        if (Context.readCustomDrawingList() == false) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Map objects not fetched from " + SERVER_URL + ", using the area files already there");
        }
        Context.loadAreaInformationFromFile();
        Context.loadDeviationFiles();
        Context.loadNoPlayBayFile();
        Context.loadNoDeparturePlayBayFile();
        Context.generateTimePeriodPA();
        Context.generateTimePeriodVideo();

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                SettingsFrame.getInstance().setVisible(true);
            }
        });

        NMEAHandler.getInstance();
        if (args.length == 1) {
            new DataListener(DataListener.TYPE_UDP, Integer.parseInt(args[0]));
        } else {
            new DataListener(DataListener.TYPE_SERIAL, 0);
        }
        if (Context.AUTOMATIC_GATE_INTEGRATION) {
            AutomaticGateListener.getInstance();
        }
        InputHandler.getInstance();
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " DepartureNotify " + VERSION + " started");
    }
}
