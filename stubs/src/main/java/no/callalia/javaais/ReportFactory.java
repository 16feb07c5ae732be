// Stand-in for no.callalia.javaais.ReportFactory (the maker's own AIS library, not available).
// Decoding is handed on to dk.tbsalling:aismessages. Only the members NMEAHandler uses exist.
package no.callalia.javaais;

import dk.tbsalling.aismessages.ais.messages.AISMessage;
import dk.tbsalling.aismessages.ais.messages.ShipAndVoyageData;
import dk.tbsalling.aismessages.nmea.NMEAMessageHandler;
import dk.tbsalling.aismessages.nmea.messages.NMEAMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.callalia.javaais.reports.PositionReport;
import no.callalia.javaais.reports.Report;
import no.callalia.javaais.reports.StaticVoyageReport;

/**
 * Takes AIS sentences one by one, joins multi-sentence messages and reports every complete
 * message of type 1, 2 or 3 as a PositionReport and of type 5 as a StaticVoyageReport. Other
 * types, other sentences, bad checksums and malformed lines are skipped.
 */
public class ReportFactory {

    private ReportListener listener;
    private final List<Report> decoded = new ArrayList<Report>();
    // One handler per factory, so the fragments of a multi-sentence message are kept between calls.
    private final NMEAMessageHandler handler = new NMEAMessageHandler("ReportFactory", this::decode);

    public void setReportListener(ReportListener listener) {
        this.listener = listener;
    }

    /**
     * Takes one sentence, e.g. "!AIVDO,1,1,,A,...,0*hh". No exception reaches the caller. The
     * listener is called on this thread after decoding, outside the decoder lock.
     */
    public void setNMEAData(String nmea) {
        List<Report> reports;
        synchronized (this) {
            decoded.clear();
            try {
                if ((nmea != null) && nmea.startsWith("!")) {
                    if (isChecksumValid(nmea)) {
                        NMEAMessage message = NMEAMessage.fromString(nmea);
                        if (message.isValid()) {
                            // A first part starts a new message, so an unfinished one is dropped.
                            if (message.getFragmentNumber() == 1) {
                                handler.flush();
                            }
                            handler.accept(message);
                        }
                    } else {
                        System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Bad NMEA checksum, sentence is skipped: " + nmea);
                    }
                }
            } catch (Exception e) {
                System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to decode NMEA sentence " + nmea + ": " + e);
            }
            reports = new ArrayList<Report>(decoded);
        }
        for (Report report : reports) {
            try {
                if (listener != null) {
                    listener.reportReceived(report);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the handler for each complete message, while setNMEAData holds the lock.
     */
    private void decode(AISMessage message) {
        try {
            NMEAMessage[] parts = message.getNmeaMessages();
            // The sentence that completed the message decides own ship (AIVDO) or other (AIVDM).
            boolean aivdo = "AIVDO".equals(parts[parts.length - 1].getMessageType());
            int mmsi = message.getSourceMmsi().getMMSI();
            if (message instanceof dk.tbsalling.aismessages.ais.messages.PositionReport) {
                dk.tbsalling.aismessages.ais.messages.PositionReport p = (dk.tbsalling.aismessages.ais.messages.PositionReport) message;
                // Latitude and longitude are read from the payload bits, because the library's
                // float degrees do not convert back to the exact 1/10000 minute values.
                String payload = parts[0].getEncodedPayload();
                int longitude = bits(payload, 61, 89);
                int latitude = bits(payload, 89, 116);
                int sog = Math.round(p.getSpeedOverGround() * 10f);
                int cog = Math.round(p.getCourseOverGround() * 10f);
                decoded.add(new PositionReport(mmsi, aivdo, latitude, longitude, sog, cog, p.getTrueHeading()));
            } else if (message instanceof ShipAndVoyageData) {
                ShipAndVoyageData s = (ShipAndVoyageData) message;
                decoded.add(new StaticVoyageReport(mmsi, aivdo, s.getShipName(), s.getToBow(), s.getToStern(), s.getToPort(), s.getToStarboard()));
            }
        } catch (Exception e) {
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Unable to decode AIS message: " + e);
        }
    }

    /**
     * Signed value of the payload bits from (inclusive) to (exclusive), 6 bits per character.
     */
    private static int bits(String payload, int from, int to) {
        int value = 0;
        for (int i = from; i < to; i++) {
            int c = payload.charAt(i / 6) - 48;
            if (c > 40) {
                c -= 8;
            }
            value = (value << 1) | ((c >> (5 - i % 6)) & 1);
        }
        int shift = 32 - (to - from);
        return (value << shift) >> shift;
    }

    /**
     * XOR of the characters between '!' and '*' must equal the two hex digits after '*'.
     */
    private static boolean isChecksumValid(String nmea) {
        int star = nmea.lastIndexOf('*');
        if ((star < 0) || (star + 3 != nmea.length())) {
            return false;
        }
        int sum = 0;
        for (int i = 1; i < star; i++) {
            sum ^= nmea.charAt(i);
        }
        return Integer.parseInt(nmea.substring(star + 1), 16) == sum;
    }
}
