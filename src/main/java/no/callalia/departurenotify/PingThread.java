/*
 * Runs one daemon thread that loops forever: it sleeps a minute, then calls ping if
 * Context.PING_ACTIVATED is true. ping asks the server for an HTTP status, logs the result, and on
 * an exception also posts a red warning to SettingsFrame.
 */
package no.callalia.departurenotify;

import java.awt.Color;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.swing.SwingUtilities;

/**
 * Once a minute, while Context.PING_ACTIVATED is set, checks that the ship-log server's web
 * service answers. Any HTTP response counts as an answer. A failure is also shown in the window.
 */
public class PingThread {

    public void startThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The sleep comes first, so the first ping happens a minute after
                        // startThread.
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException ex) {
                        // An interrupt is the only way this loop ends.
                        return;
                    }
                    // The flag is read on every pass, so clearing it pauses pinging without ending
                    // the thread.
                    if (Context.PING_ACTIVATED) {
                        ping();
                    }
                }
            }
        });
        // As a daemon the loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void ping() {
        String urlAsString = "http://" + Main.SERVER_URL + "/ShiplogWS/PublicInterfaceService";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlAsString).openConnection();
            // Each cycle is the minute of sleep plus the ping, which can add about 30 seconds when
            // both timeouts run out.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status, even 404 or 500, returns normally; only I/O failures reach the catch.
            int code = connection.getResponseCode();
            connection.disconnect();
            System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Ping: server " + Main.SERVER_URL + " answered (HTTP " + code + ")");
        } catch (Exception e) {
            final String msg = "Ping: server " + Main.SERVER_URL + " does not answer (" + e + ")";
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " " + msg);
            // ping runs off the Swing thread, so the label is changed through invokeLater.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SettingsFrame.getInstance().setInfoMsg(msg, 1, Color.RED);
                }
            });
        }
    }
}
