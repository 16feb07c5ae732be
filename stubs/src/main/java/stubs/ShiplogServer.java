// Stand-in for the ship-log server (Main.SERVER_URL: SOAP PublicInterfaceService on HTTP for the map
// objects and on HTTPS for the warning messages, SetPTVesselState on HTTPS) and for the configuration server of Context.upsertSettings (HTTPS PUT of the settings JSON).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts as {@code java -cp target/departurenotify.jar stubs.ShiplogServer [key=value ...] [mapobjects file]}.
 * Each key=value argument sets the system property of that name: http.port (80), https.port (443),
 * keystore (no HTTPS without it), keystore.password (changeit), mapobjects (stubs/mapobjects.txt),
 * messages.file (shiplog-messages.txt), gatestate.file (shiplog-gatestate.txt), configurations.dir
 * (configurations). Both ports serve all three paths.
 */
public class ShiplogServer {

    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private static final String ENVELOPE_END = "</soap:Body></soap:Envelope>";

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                System.setProperty("mapobjects", arg);
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("http.port", 80)), 0);
        addContexts(http);
        http.start();
        log("HTTP on port " + http.getAddress().getPort() + ", map objects from " + new File(mapObjectsPath()).getAbsolutePath());

        String keystore = System.getProperty("keystore");
        if (keystore == null) {
            log("No -Dkeystore given, HTTPS not started");
            return;
        }
        char[] password = System.getProperty("keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        addContexts(https);
        https.start();
        log("HTTPS on port " + https.getAddress().getPort() + " with keystore " + keystore);
    }

    private static void addContexts(HttpServer server) {
        server.createContext("/ShiplogWS/PublicInterfaceService", guarded(ShiplogServer::handleSoap));
        server.createContext("/ShiplogAPI/SetPTVesselState", guarded(ShiplogServer::handleVesselState));
        server.createContext("/api/traffic/rawconf/configurations/", guarded(ShiplogServer::handleConfiguration));
    }

    /** Logs a failing request and answers it with 500 instead of dropping the connection. */
    private static HttpHandler guarded(final HttpHandler handler) {
        return new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    handler.handle(ex);
                } catch (Exception e) {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " " + ex.getRequestURI() + " failed: " + e);
                    reply(ex, 500, e.toString(), "text/plain");
                } finally {
                    ex.close();
                }
            }
        };
    }

    private static void handleSoap(HttpExchange ex) throws IOException {
        // The program sends a Content-Encoding header on a plain body; it is ignored.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (body.contains("getAllCustomMapObjects")) {
            StringBuilder sb = new StringBuilder(ENVELOPE_START);
            sb.append("<ns2:getAllCustomMapObjectsResponse xmlns:ns2=\"http://ws.service.example/\">");
            int count = 0;
            for (String line : Files.readAllLines(new File(mapObjectsPath()).toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                if (fields.length < 11) {
                    log("Skipping map object line with " + fields.length + " fields: " + line);
                    continue;
                }
                sb.append("<return>");
                for (int i = 0; i < 11; i++) {
                    sb.append("<item>").append(escapeXml(fields[i].trim())).append("</item>");
                }
                sb.append("</return>");
                count++;
            }
            sb.append("</ns2:getAllCustomMapObjectsResponse>").append(ENVELOPE_END);
            log("getAllCustomMapObjects: " + count + " map objects sent");
            reply(ex, 200, sb.toString(), "text/xml; charset=UTF-8");
        } else if (body.contains("dispatchLowLevelBandwith")) {
            int start = body.indexOf("<data>");
            int end = body.indexOf("</data>");
            if (start < 0 || end < start) {
                reply(ex, 500, "no data element", "text/plain");
                return;
            }
            String data = body.substring(start + 6, end).replaceAll("\\s", "");
            String message = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.ISO_8859_1);
            log("Message received: " + message);
            append(System.getProperty("messages.file", "shiplog-messages.txt"), message);
            reply(ex, 200, ENVELOPE_START + "<ns2:dispatchLowLevelBandwithResponse xmlns:ns2=\"http://ws.service.example/\">"
                    + "<return>OK#MESSAGE_ADDED</return></ns2:dispatchLowLevelBandwithResponse>" + ENVELOPE_END,
                    "text/xml; charset=UTF-8");
        } else {
            log("Unknown SOAP request: " + body);
            reply(ex, 500, "unknown request", "text/plain");
        }
    }

    private static void handleVesselState(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            log("SetPTVesselState without Basic authorization refused");
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"shiplog\"");
            reply(ex, 401, "Unauthorized", "text/plain");
            return;
        }
        String state = new Date(System.currentTimeMillis()).toString() + " " + ex.getRequestURI().getRawQuery();
        log("Vessel state: " + ex.getRequestURI().getRawQuery());
        append(System.getProperty("gatestate.file", "shiplog-gatestate.txt"), state);
        reply(ex, 200, "OK", "text/plain");
    }

    private static void handleConfiguration(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String mmsi = path.substring(path.lastIndexOf('/') + 1);
        if (!"PUT".equals(ex.getRequestMethod()) || !mmsi.matches("[0-9]+")) {
            reply(ex, 405, "PUT /api/traffic/rawconf/configurations/{mmsi} only", "text/plain");
            return;
        }
        byte[] json = ex.getRequestBody().readAllBytes();
        File dir = new File(System.getProperty("configurations.dir", "configurations"));
        dir.mkdirs();
        File file = new File(dir, mmsi + ".json");
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(json);
        }
        log("Configuration for " + mmsi + " stored in " + file.getAbsolutePath() + ": " + new String(json, StandardCharsets.UTF_8));
        reply(ex, 200, "OK", "text/plain");
    }

    private static String mapObjectsPath() {
        return System.getProperty("mapobjects", "stubs/mapobjects.txt");
    }

    private static void append(String fileName, String line) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8)) {
            w.write(line + System.lineSeparator());
        }
    }

    private static void reply(HttpExchange ex, int code, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void log(String text) {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " " + text);
    }
}
