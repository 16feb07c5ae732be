/*
 * Rebuilds the own-ship graphics on each prepare. It reads the own ship from NMEAHandler, converts
 * the raw position to degrees, picks heading or course, and projects a heading line and a red dot
 * for the current view. It returns an empty list when there is no ship, no projection or a 0,0
 * position.
 */
package no.callalia.departurenotify;

import com.bbn.openmap.layer.OMGraphicHandlerLayer;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.omGraphics.OMLine;
import com.bbn.openmap.omGraphics.OMPoint;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Draws the own ship on the map: a dot at its position and a line along its heading as long as
 * the ship. SettingsFrame.setStatus redraws it on every own position.
 */
public class VesselLayer extends OMGraphicHandlerLayer {

    public String getName() {
        return "VESSELLAYER";
    }

    public OMGraphicList prepare() {
        OMGraphicList list = new OMGraphicList();
        AISEntity ownShip = NMEAHandler.getInstance().getOwnShip();
        // 0,0 is the int default of an AISEntity, so nothing is drawn before the first position.
        if (ownShip == null || getProjection() == null || (ownShip.getLatitude() == 0 && ownShip.getLongitude() == 0)) {
            return list;
        }
        // Raw values are in 1/10000 minute, 600000 per degree: 36000000 / 600000 = 60.0.
        double lat = ownShip.getLatitude() / 600000d;
        double lon = ownShip.getLongitude() / 600000d;
        int heading = ownShip.getHeading();
        if (heading == 511) {
            // 511 means no heading, so the course in tenths is used instead, e.g. 1234 → 123
            // degrees.
            heading = ownShip.getCOG() / 10;
        }
        // A+B runs from bow to stern through the antenna; the 20 m floor keeps a visible line when
        // no dimensions are known.
        int length = Math.max(ownShip.getA() + ownShip.getB(), 20);
        LatLonPoint bow = new LatLonPoint.Double(lat, lon).getPoint(Length.METER.toRadians(length), Math.toRadians(heading));

        OMLine headingLine = new OMLine(lat, lon, bow.getLatitude(), bow.getLongitude(), 1);
        headingLine.setLinePaint(Color.BLACK);
        headingLine.setStroke(new BasicStroke(2));
        OMPoint position = new OMPoint(lat, lon, 5);
        position.setOval(true);
        position.setFillPaint(Color.RED);
        position.setLinePaint(Color.BLACK);
        list.add(headingLine);
        list.add(position);
        // Graphics must be projected before the layer can render them.
        list.generate(getProjection());
        return list;
    }
}
