/*
 * Builds the single program window and is where background threads report to the user. The
 * constructor lays out three status rows, the text display (under the map when Context.SHOW_MAP is
 * set) and a row of check boxes and buttons. The isX getters expose the four zone boxes, and the
 * set and append methods take status, messages, gate state and display lines. Saving settings runs
 * on a worker thread that reports back through invokeLater, and getBeanByteArray renders the shown
 * map to PNG.
 */
package no.callalia.departurenotify;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.bbn.openmap.MapBean;

/**
 * The main window: the own ship's status, the last message, the gate state, the NMEA and gate
 * sentence display, the zones drawn on the map, silence and saving of the settings. It is created
 * on the Swing thread by Main before the listener threads start.
 */
public class SettingsFrame extends JFrame {

    /**
     * setInfoMsg treats only level 1 as a warning, so this level and any other value log with the
     * INFO prefix.
     */
    public static final int MESSAGE_INFO = 0;
    /**
     * Set by its check box; the NMEA listeners then show every line they read.
     */
    public static boolean DROP_DATA = false;
    /**
     * Set by its check box; the gate listener then shows every line it reads.
     */
    public boolean dumpGateSentences = false;

    private static SettingsFrame theInstance;

    /**
     * A single space keeps the label's row height before the first text arrives.
     */
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel infoLabel = new JLabel(" ");
    private final JLabel gateLabel = new JLabel("Gate: unknown");
    private final JTextArea displayArea = new JTextArea(10, 60);
    private final JCheckBox passArrivalBox = new JCheckBox("Passenger arrival", true);
    private final JCheckBox crewArrivalBox = new JCheckBox("Crew arrival", true);
    private final JCheckBox passDepartureBox = new JCheckBox("Bay area", true);
    private final JCheckBox infoZoneBox = new JCheckBox("Audio info zones", true);
    private final JTextField silenceMinutesField = new JTextField("5", 3);
    /**
     * Stays null when Context.SHOW_MAP is false; each method that uses it checks for null first.
     */
    private ShiplogMapBean shiplogMapBean;

    /**
     * Lazy creation under the class lock; Main makes the first call inside invokeAndWait, so the
     * frame is built on the Swing thread.
     */
    public static synchronized SettingsFrame getInstance() {
        if (theInstance == null) {
            theInstance = new SettingsFrame();
        }
        return theInstance;
    }

    private SettingsFrame() {
        super("DepartureNotify " + Main.VERSION);
        // Closing the window ends the whole JVM, listener threads included.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Three rows, top to bottom: own ship status, gate state, last message.
        JPanel statusPanel = new JPanel(new GridLayout(3, 1));
        statusPanel.add(statusLabel);
        statusPanel.add(gateLabel);
        statusPanel.add(infoLabel);

        // Shared by the four zone boxes; any toggle asks the resource layer to refresh its screen.
        ActionListener zoneListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateResourceLayer();
            }
        };
        final JCheckBox dropDataBox = new JCheckBox("Show NMEA");
        dropDataBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DROP_DATA = dropDataBox.isSelected();
            }
        });
        final JCheckBox dumpGateBox = new JCheckBox("Show gate sentences");
        dumpGateBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dumpGateSentences = dumpGateBox.isSelected();
            }
        });
        JButton silenceButton = new JButton("Silence");
        silenceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Minutes become milliseconds, e.g. 5 → 300000. Text that is not a whole number
                // throws NumberFormatException here, and no silence starts.
                long minutes = Long.parseLong(silenceMinutesField.getText().trim());
                SilenceSoundOutput.getInstance().start(minutes * 60 * 1000);
            }
        });
        JButton saveButton = new JButton("Save settings");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveSettings();
            }
        });

        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The array order sets the order of the boxes in the left-aligned row.
        for (JCheckBox box : new JCheckBox[] { passArrivalBox, crewArrivalBox, passDepartureBox, infoZoneBox }) {
            box.addActionListener(zoneListener);
            controlPanel.add(box);
        }
        controlPanel.add(dropDataBox);
        controlPanel.add(dumpGateBox);
        controlPanel.add(new JLabel("Minutes:"));
        controlPanel.add(silenceMinutesField);
        controlPanel.add(silenceButton);
        controlPanel.add(saveButton);

        displayArea.setEditable(false);
        JScrollPane displayPane = new JScrollPane(displayArea);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(statusPanel, BorderLayout.NORTH);
        // With the map, a vertical split puts the map above the text display; without it the
        // display fills the centre.
        if (Context.SHOW_MAP) {
            shiplogMapBean = new ShiplogMapBean();
            getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, shiplogMapBean, displayPane), BorderLayout.CENTER);
        } else {
            getContentPane().add(displayPane, BorderLayout.CENTER);
        }
        getContentPane().add(controlPanel, BorderLayout.SOUTH);
        // pack sizes the window from preferred sizes; showing it is left to the caller.
        pack();
    }

    /**
     * Saves on its own thread, since the remote save waits for the configuration server.
     */
    private void saveSettings() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The boolean only picks the message; both messages report the local save as done.
                final boolean remoteSaved = Context.saveSettingsLocalAndRemote();
                // Labels are changed only on the event thread, so the result is posted back there.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteSaved) {
                            setInfoMsg("Settings saved locally and on the configuration server", MESSAGE_INFO, Color.GREEN.darker());
                        } else {
                            setInfoMsg("Settings saved locally, unable to save them on the configuration server", 1, Color.RED);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * This does not switch threads itself, so callers on other threads go through invokeLater, as
     * PingThread does.
     */
    public void setInfoMsg(String msg, int level, Color color) {
        infoLabel.setForeground(color);
        infoLabel.setText(msg);
        String pre = (level == 1) ? "[WARNING] " : "[INFO] ";
        System.out.println(pre + new Date(System.currentTimeMillis()).toString() + " " + msg);
    }

    /**
     * Recentres on the new position at the current scale, then asks the vessel layer to rebuild
     * its graphics; this is skipped while there is no map or vessel layer.
     */
    public void setStatus(float lat, float lon, float speed, int heading, float cog) {
        statusLabel.setText("Lat: " + lat + "  Lon: " + lon + "  Speed: " + speed + " kn  Heading: " + heading + "  COG: " + cog);
        if (shiplogMapBean != null && shiplogMapBean.getVesselLayer() != null) {
            shiplogMapBean.setCenterAndScale(lat, lon, shiplogMapBean.getMapBean().getScale());
            shiplogMapBean.getVesselLayer().doPrepare();
        }
    }

    public void setStateOfGate(boolean closed) {
        gateLabel.setText(closed ? "Gate: closed" : "Gate: open");
    }

    /**
     * NMEA lines and gate sentences go to the same text area, one per line.
     */
    public void appendNMEADateToDisplay(String line) {
        displayArea.append(line + "\n");
    }

    public void dumpGateSentence(String line) {
        displayArea.append(line + "\n");
    }

    public boolean isPassArrival() {
        return passArrivalBox.isSelected();
    }

    public boolean isCrewArrival() {
        return crewArrivalBox.isSelected();
    }

    public boolean isPassDeparture() {
        return passDepartureBox.isSelected();
    }

    public boolean isInfoZone() {
        return infoZoneBox.isSelected();
    }

    /**
     * Does nothing while there is no map or resource layer.
     */
    public void updateResourceLayer() {
        if (shiplogMapBean != null && shiplogMapBean.getResourceLayer() != null) {
            shiplogMapBean.getResourceLayer().updateScreen();
        }
    }

    /**
     * The map as it is shown now, as PNG bytes, or null when no map is shown.
     */
    public byte[] getBeanByteArray() {
        if (shiplogMapBean == null) {
            return null;
        }
        try {
            MapBean mapBean = shiplogMapBean.getMapBean();
            // AWT's createImage returns null for a component that is not displayable, so a hidden
            // map gives null.
            Image image = mapBean.createImage(mapBean.getWidth(), mapBean.getHeight());
            if (image == null) {
                return null;
            }
            Graphics g = image.getGraphics();
            mapBean.paint(g);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write needs a RenderedImage, so the plain Image is converted first.
            ImageIO.write(Context.toBufferedImage(image), "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
