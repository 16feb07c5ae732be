package no.callalia.departurenotify;

import com.bbn.openmap.proj.coords.LatLonPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named map area (bay, trase, danger zone, audio info zone, manoeuvre or passenger zone) given as
 * lat/lon pairs in degrees, with its JTS polygon, bay center point(s) and free properties.
 */
public class AISAreaEntity {

    private final String owner;
    private final String name;
    private final double[] latLon;
    private final Color color;
    private final Polygon polygonOfArea;
    private LatLonPoint bayCenterPoint;
    private boolean isMultipleBay;
    private ArrayList<LatLonPoint> multipleBayList = new ArrayList<LatLonPoint>();
    private HashMap<String, String> properties = new HashMap<String, String>();

    public AISAreaEntity(String owner, String name, double[] latLon, Color color) {
        this.owner = owner;
        this.name = name;
        this.latLon = latLon;
        this.color = color;
        // JTS coordinates are (x, y) = (lon, lat); the ring must end on its first point.
        int n = latLon.length / 2;
        boolean closed = n > 0 && latLon[0] == latLon[2 * n - 2] && latLon[1] == latLon[2 * n - 1];
        Coordinate[] ring = new Coordinate[closed ? n : n + 1];
        for (int i = 0; i < n; i++) {
            ring[i] = new Coordinate(latLon[2 * i + 1], latLon[2 * i]);
        }
        if (!closed && n > 0) {
            ring[n] = new Coordinate(ring[0]);
        }
        this.polygonOfArea = new GeometryFactory().createPolygon(ring);
    }

    public String getName() {
        return name;
    }

    public Color getColor() {
        return color;
    }

    /** The lat/lon pairs in degrees, as given. */
    public double[] getCoordinates() {
        return latLon;
    }

    public Polygon getPolygonOfArea() {
        return polygonOfArea;
    }

    public LatLonPoint getBayCenterPoint() {
        return bayCenterPoint;
    }

    public void setBayCenterPoint(LatLonPoint bayCenterPoint) {
        this.bayCenterPoint = bayCenterPoint;
    }

    public boolean isIsMultipleBay() {
        return isMultipleBay;
    }

    public void setIsMultipleBay(boolean isMultipleBay) {
        this.isMultipleBay = isMultipleBay;
    }

    public void setMultipleBayList(ArrayList<LatLonPoint> multipleBayList) {
        this.multipleBayList = multipleBayList;
    }

    public ArrayList<LatLonPoint> getAllMultipleBays() {
        return multipleBayList;
    }

    /** The bay of the multiple-bay list nearest to the given point, or null if the list is empty. */
    public LatLonPoint getNearestBayPoint(LatLonPoint point) {
        LatLonPoint nearest = null;
        double best = Double.MAX_VALUE;
        for (LatLonPoint bay : multipleBayList) {
            double dist = bay.distance(point);
            if (dist < best) {
                best = dist;
                nearest = bay;
            }
        }
        return nearest;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }
}
