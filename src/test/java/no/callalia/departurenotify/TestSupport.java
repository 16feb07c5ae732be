package no.callalia.departurenotify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test helpers: AIS sentences built from raw values, a small test geography in metres around
 * 60N 5E, area files, serial port pairs (socat), UDP listeners and waiting.
 */
final class TestSupport {

    static final double LAT0 = 60.0;
    static final double LON0 = 5.0;
    static final int MMSI = 257000001;

    private TestSupport() {
    }

    static File home() {
        return new File(System.getProperty("user.home"));
    }

    static File ferry(String path) {
        return new File(home(), "ferry/" + path);
    }

    /**
     * Gives this test JVM its own home under the one surefire sets, so that test runs never share
     * files; then removes the settings and everything under ~/ferry and creates ~/ferry again.
     */
    static void cleanHome() throws IOException {
        if (System.getProperty("test.home.base") == null) {
            System.setProperty("test.home.base", System.getProperty("user.home"));
            System.setProperty("user.home", System.getProperty("user.home") + "/" + ProcessHandle.current().pid());
        }
        deleteTree(new File(home(), "ferry").toPath());
        Files.deleteIfExists(new File(home(), "vesselsettings.json").toPath());
        ferry("").mkdirs();
    }

    /** Main's start-up steps for the settings, the per-bay lists and the PA and video windows. */
    static void loadSettings() {
        Context.loadInformationFromFile();
        Context.loadDeviationFiles();
        Context.loadNoPlayBayFile();
        Context.loadNoDeparturePlayBayFile();
        Context.generateTimePeriodPA();
        Context.generateTimePeriodVideo();
    }

    /** Main's start-up step for the window, on the Swing thread. */
    static void showWindow() throws Exception {
        javax.swing.SwingUtilities.invokeAndWait(() -> SettingsFrame.getInstance().setVisible(true));
    }

    /** What the program printed since teeStdout(); the players name each file they play. */
    static final StringBuffer STDOUT = new StringBuffer();

    static void teeStdout() {
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                STDOUT.append((char) b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                STDOUT.append(new String(b, off, len, StandardCharsets.ISO_8859_1));
            }
        }, true));
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (var list = Files.list(path)) {
                for (Path p : list.toList()) {
                    deleteTree(p);
                }
            }
        }
        Files.deleteIfExists(path);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Copies the test MP3 to ~/ferry/res/name (or another folder given in name). */
    static void sound(String name) throws IOException {
        File target = ferry(name.contains("/") ? name : "res/" + name);
        target.getParentFile().mkdirs();
        try (InputStream in = TestSupport.class.getResourceAsStream("/beep.mp3")) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- Geography: north and east offsets in metres from LAT0/LON0 ---

    static double lat(double north) {
        return LAT0 + north / 111195.0;
    }

    static double lon(double east) {
        return LON0 + east / (111195.0 * Math.cos(Math.toRadians(LAT0)));
    }

    /** A rectangle as lat/lon pairs in degrees (not closed). */
    static double[] rect(double south, double west, double north, double east) {
        return new double[] { lat(south), lon(west), lat(south), lon(east), lat(north), lon(east), lat(north), lon(west) };
    }

    /** Area objects of the files Context.loadAreaInformationFromFile reads. */
    static String zone(String tag, String name, String properties, double[] degrees) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < degrees.length; i++) {
            sb.append(i == 0 ? "" : "#").append(Math.toRadians(degrees[i]));
        }
        return "<" + tag + "><id>1</id><name>" + name + "</name><type>" + tag + "</type><properties>" + properties
                + "</properties><graphicstype>polygon</graphicstype><stroke>1</stroke><r>255</r><g>0</g><b>0</b><latlon>"
                + sb + "</latlon><image></image></" + tag + ">";
    }

    static String bay(String name, double north, double east, double halfSide) {
        double[] d = rect(north - halfSide, east - halfSide, north + halfSide, east + halfSide);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            sb.append(i == 0 ? "" : ",").append(d[i]);
        }
        return "<location><centerlat>" + lat(north) + "</centerlat><centerlon>" + lon(east) + "</centerlon><splitbay>false</splitbay><name>"
                + name + "</name><coordinates>" + sb + "</coordinates></location>";
    }

    /**
     * Writes the six area files: bays Alpha at 0 m and Beta at 3000 m north (200 m squares), the
     * trase "Alpha Beta" 600 m wide from 2000 m south to 5000 m north, a danger zone 1000-1500 m
     * east, and the extra zones given, each as a list of objects under its file's root.
     */
    static void writeAreaFiles(String maneuverZones, String passengerZones, String audioInfoZones) throws IOException {
        write(ferry("context.xml"), "<realtimelist>" + bay("Alpha", 0, 0, 100) + bay("Beta", 3000, 0, 100) + "</realtimelist>");
        write(ferry("trase.xml"), "<traselist>" + zone("trase", "Alpha Beta", "Line number#12", rect(-2000, -300, 5000, 300)) + "</traselist>");
        write(ferry("dangerzones.xml"), "<dangerzonelist>" + zone("dangerzone", "Rock", "", rect(0, 1000, 500, 1500)) + "</dangerzonelist>");
        write(ferry("maneuverzones.xml"), "<maneuverzonelist>" + maneuverZones + "</maneuverzonelist>");
        write(ferry("passengerzones.xml"), "<passengerzonelist>" + passengerZones + "</passengerzonelist>");
        write(ferry("audioinfozones.xml"), "<audioinfozonelist>" + audioInfoZones + "</audioinfozonelist>");
    }

    // --- AIS sentences from raw values ---

    private static final class Bits {
        private final StringBuilder bits = new StringBuilder();

        Bits put(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                bits.append(((value >> i) & 1) == 1 ? '1' : '0');
            }
            return this;
        }

        Bits text(String s, int chars) {
            String padded = (s + "@".repeat(chars)).substring(0, chars).toUpperCase();
            for (char c : padded.toCharArray()) {
                put(c >= 64 ? c - 64 : c, 6);
            }
            return this;
        }

        int fill() {
            return (6 - bits.length() % 6) % 6;
        }

        String payload() {
            StringBuilder out = new StringBuilder();
            String all = bits + "0".repeat(fill());
            for (int i = 0; i < all.length(); i += 6) {
                int v = Integer.parseInt(all.substring(i, i + 6), 2);
                out.append((char) (v < 40 ? v + 48 : v + 56));
            }
            return out.toString();
        }
    }

    static String sentence(boolean own, int count, int number, String id, String payload, int fill) {
        String body = (own ? "AIVDO" : "AIVDM") + "," + count + "," + number + "," + id + ",A," + payload + "," + fill;
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("!%s*%02X", body, sum);
    }

    /** A type 1 position report; lat/lon in degrees, SOG and COG in tenths, heading in degrees. */
    static String position(boolean own, int mmsi, double lat, double lon, int sog, int cog, int heading) {
        Bits b = new Bits().put(1, 6).put(0, 2).put(mmsi, 30).put(0, 4).put(0, 8).put(sog, 10).put(1, 1)
                .put(Math.round(lon * 600000), 28).put(Math.round(lat * 600000), 27).put(cog, 12).put(heading, 9)
                .put(30, 6).put(0, 2).put(0, 3).put(0, 1).put(0, 19);
        return sentence(own, 1, 1, "", b.payload(), b.fill());
    }

    /** The own ship at north/east metres, heading north-wise given, speed in tenths of a knot. */
    static String own(double north, double east, int sog, int heading) {
        return position(true, MMSI, lat(north), lon(east), sog, heading * 10, heading);
    }

    /** A type 5 static and voyage report in two sentences. */
    static String[] staticReport(boolean own, int mmsi, String name, int a, int b, int c, int d) {
        Bits bits = new Bits().put(5, 6).put(0, 2).put(mmsi, 30).put(0, 2).put(0, 30).text("LAXX", 7).text(name, 20)
                .put(60, 8).put(a, 9).put(b, 9).put(c, 6).put(d, 6).put(1, 4).put(1, 4).put(1, 5).put(12, 5).put(0, 6)
                .put(40, 8).text("BERGEN", 20).put(0, 1).put(0, 1);
        String payload = bits.payload();
        return new String[] { sentence(own, 2, 1, "3", payload.substring(0, 60), 0),
                sentence(own, 2, 2, "3", payload.substring(60), bits.fill()) };
    }

    // --- Peers ---

    /** An HTTPS server on localhost:port with a new self-signed key, which this JVM then trusts. */
    static HttpsServer httpsServer(int port) throws Exception {
        File keystore = new File(home(), "localhost.p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    /** A socat pty pair /dev/ttyS{n} <-> /dev/ttyS{n+1}; the program uses ttyS{n}. */
    static Process ptyPair(int n) throws Exception {
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyS" + n, "pty,raw,echo=0,link=/dev/ttyS" + (n + 1))
                .redirectErrorStream(true).start();
        waitFor(() -> new File("/dev/ttyS" + n).exists() && new File("/dev/ttyS" + (n + 1)).exists(), 5000);
        return p;
    }

    /** Collects what arrives on a device or stream, on a background thread. */
    static final class Collector extends Thread {
        private final StringBuffer text = new StringBuffer();
        private final InputStream in;

        Collector(InputStream in) {
            this.in = in;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                int c;
                while ((c = in.read()) != -1) {
                    text.append((char) c);
                }
            } catch (IOException e) {
                // closed
            }
        }

        String text() {
            return text.toString();
        }
    }

    /** Receives UDP datagrams on a port of this machine, each as a string. */
    static final class UdpListener extends Thread {
        final List<String> messages = new ArrayList<>();
        private final DatagramSocket socket;

        UdpListener(int port) throws IOException {
            socket = new DatagramSocket(port);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(packet);
                    synchronized (messages) {
                        messages.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }

        boolean received(String part) {
            synchronized (messages) {
                return messages.stream().anyMatch(m -> m.contains(part));
            }
        }

        void close() {
            socket.close();
        }
    }

    static List<String> lines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** The sound card stand-in's file (stubs/asound.conf). */
    static long soundBytes() {
        return new File("/tmp/departurenotify-sound.raw").length();
    }

    static void writeBytes(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
