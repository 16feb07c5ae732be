/*
 * Delivers warning messages to a remote SOAP service and keeps screenshots of some of them.
 * sendWarningMessage hands each message and its image to a new instance on its own thread. run
 * sends the session id, code 1081, the Context credentials and the message, joined by '#' and
 * Base64-wrapped in a SOAP envelope over HTTPS. It retries every ten minutes until the reply is
 * "OK#MESSAGE_ADDED", then writes the image for zone and connection warnings. Any exception from
 * building, sending or parsing counts as a failed attempt.
 */
package no.callalia.departurenotify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.MimeUtility;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WarningMessageDispatcher implements Runnable {

    private String msg;
    private byte[] imageBytes;
    private long sessionId;
    private boolean isWebServiceInitiated = false;
    public static WarningMessageDispatcher theInstance;

    public static WarningMessageDispatcher getInstance() {
        if (theInstance == null) {
            theInstance = new WarningMessageDispatcher();
        }
        return theInstance;
    }

    private WarningMessageDispatcher() {
    }

    public void sendWarningMessage(String msg, byte[] imageBytes) {
        // Each message gets its own dispatcher, so a second message does not replace the first
        // while that one is still being sent or retried.
        WarningMessageDispatcher dispatcher = new WarningMessageDispatcher();
        dispatcher.msg = msg;
        dispatcher.imageBytes = imageBytes;
        Thread thread = new Thread(dispatcher);
        thread.start();
    }

    /**
     * Values of the message's fourth '#' field; only ZONE and CONNECTION types store an image.
     */
    public static final int WARNING_MESSAGE_ZONE = 0;
    public static final int WARNING_MESSAGE_CONNECTION = 1;
    public static final int WARNING_MESSAGE_MAX_SPEED = 3;

    /**
     * Returns false for a null image or any I/O error, true once the file is written.
     */
    public static boolean writeImageToDisk(int typeOfMessage, long idOfMessage, byte[] imageBytes) {
        if (imageBytes == null) {
            return false;
        }

        try {
            String directoryName = System.getProperty("user.home") + "/ferry/deviationscreendump";
            File dir = new File(directoryName);
            if (dir.exists() == false) {
                dir.mkdirs();
            }

            // Example: id 42 and type 0 give "42_0.png"; sending the same id and type again
            // overwrites that file.
            String fileName = directoryName + "/" + idOfMessage + "_" + typeOfMessage + ".png";

            try (FileOutputStream binFile = new FileOutputStream(fileName)) {
                binFile.write(imageBytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": WarningMessageDispatcher thread started!");
        // Loops until the server accepts the message or the thread is interrupted; there is no
        // retry limit.
        while (true) {
            boolean msgSent = false;
            try {
                String reply = getWebServiceData(sessionId + "#1081#" + Context.USER_NAME + "#" + Context.PASSWORD + "#" + msg);
                // Only this exact reply, ignoring case, counts as success; null or any other text
                // leads to a retry.
                if (reply != null && reply.equalsIgnoreCase("OK#MESSAGE_ADDED")) {
                    // The message must hold at least four '#' fields, with the id third and the
                    // type fourth: "a#b#42#0" gives id 42, type 0. A parse error lands in the
                    // catch and counts as not sent, so the message is sent again later.
                    String[] parts = msg.split("#");
                    int typeOfMessage = Integer.parseInt(parts[3]);
                    long idOfMessage = Long.parseLong(parts[2]);
                    if (typeOfMessage == WARNING_MESSAGE_ZONE
                            || typeOfMessage == WARNING_MESSAGE_CONNECTION) {
                        if (!writeImageToDisk(typeOfMessage, idOfMessage, imageBytes)) {
                            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Unable write image byte array to file");
                        }
                    }
                    // Success does not depend on the image write; a failed write is only logged.
                    msgSent = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (msgSent) {
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": Warning message sent to server!");
                System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + ": WarningMessageDispatcher thread ended successfully!");
                return;
            } else {
                try {
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Unable to send warning message to server, will try again in 10 minutes...");
                    System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + ": Message -> " + msg);

                    // 600000 ms; an interrupt during the wait ends the thread without another
                    // attempt.
                    Thread.sleep(1000 * 60 * 10); // wait 10 mins. before tring again
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
    }

    private String getWebServiceData(String request) throws Exception {
        return getSOAPResponseDispatchWithLogonLogOff(request);
    }

    /**
     * Base64-encodes the bytes with JavaMail's MIME encoder; closing the stream flushes the final
     * block before the buffer is read.
     */
    private static String encode(byte[] b) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream b64os = MimeUtility.encode(baos, "base64");
        b64os.write(b);
        b64os.close();
        return baos.toString();
    }

    private static String getSOAPResponseDispatchWithLogonLogOff(String request) throws Exception {

        // The whole request string is turned into ISO-8859-1 bytes and Base64 text, so '#'
        // separators and credentials travel inside one data element.
        final String xmlH = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ws=\"http://ws.service.example/\">"
                + "   <soapenv:Header/>"
                + "   <soapenv:Body>"
                + "      <ws:dispatchLowLevelBandwith>"
                + "         <data>"
                + encode(request.getBytes("ISO-8859-1"))
                + "</data>"
                + "      </ws:dispatchLowLevelBandwith>"
                + "   </soapenv:Body></soapenv:Envelope>";

        // HTTPS, since the request carries the user name and password.
        String urlAsString = "https://" + Main.SERVER_URL + "/ShiplogWS/PublicInterfaceService";
        URL url = new URL(urlAsString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 15-second connect and read timeouts bound each attempt; a timeout throws to run.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        connection.setRequestProperty("Content-Length", String.valueOf(xmlH.length()));
        connection.setRequestProperty("Content-Type", "text/xml; charset=ISO-8859-1");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        connection.setRequestProperty("Content-Encoding", "gzip");
        connection.setRequestProperty("Connection", "Keep-Alive");

        connection.setDoOutput(true);
        PrintWriter pw = new PrintWriter(connection.getOutputStream());
        pw.write(xmlH);
        pw.flush();
        pw.close();

        connection.connect();

        boolean gzipped = false;

        Map<String, List<String>> map = connection.getHeaderFields();

        // Response headers are matched by substring of the name; gzip is detected only when "gzip"
        // is an exact value in the list.
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            if (entry.getKey() != null) {
                if (entry.getKey().contains("Content-Encoding")) {
                    if (entry.getValue().contains("gzip")) {
                        gzipped = true;
                    }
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
        // Makes the parser reject any response that carries a DOCTYPE declaration.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document doc;
        // The gzip flag decides whether the body is unzipped before parsing.
        if (gzipped) {
            doc = dBuilder.parse(new GZIPInputStream(connection.getInputStream()));
        } else {
            doc = dBuilder.parse(connection.getInputStream());

        }

        // The result is the text of the first "return" element, or null when there is none.
        Node xml = doc.getElementsByTagName("return").item(0);
        String data = null;
        if (xml != null && xml.getNodeType() == Node.ELEMENT_NODE) {
            Element xmlElement = (Element) xml;
            data = xmlElement.getTextContent();
        }

        // Reached only after a successful parse; any earlier exception skips it and propagates to
        // run.
        connection.disconnect();
        return data;
    }
}
