/*
 * Stand-in for the OpenMap class com.bbn.openmap.proj.Mercator, written for this project from its
 * callers' needs. A spherical Mercator view at 1:scale, its center in the middle of a
 * width x height pixel area, y growing downward. One pixel is 0.28 mm (the OGC standard
 * rendering pixel), so a screen pixel covers scale * 0.00028 m of the map at the equator.
 * Latitudes are clamped to +-85.0511 degrees.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

public class Mercator implements Projection {

    /** Pixels per metre of map at 1:1 (1 / 0.00028 m). */
    public static final double PIXELS_PER_METER = 1 / 0.00028;

    private static final double MAX_LAT = 85.0511287798;

    private double centerLat;
    private double centerLon;
    private float scale;
    private final int width;
    private final int height;

    public Mercator(LatLonPoint center, float scale, int width, int height) {
        this.centerLat = center.getLatitude();
        this.centerLon = center.getLongitude();
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    /** Pixels per radian along the equator at the current scale. */
    private double pixelRadius() {
        return Length.EARTH_RADIUS_METERS * PIXELS_PER_METER / scale;
    }

    private static double mercatorY(double lat) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return Math.log(Math.tan(Math.PI / 4 + phi / 2));
    }

    private static double wrapLon(double lon) {
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }

    @Override
    public Point2D forward(double lat, double lon) {
        double r = pixelRadius();
        double x = width / 2.0 + r * Math.toRadians(wrapLon(lon - centerLon));
        double y = height / 2.0 - r * (mercatorY(lat) - mercatorY(centerLat));
        return new Point2D.Double(x, y);
    }

    @Override
    public Point2D forward(LatLonPoint point) {
        return forward(point.getLatitude(), point.getLongitude());
    }

    @Override
    public LatLonPoint inverse(double x, double y) {
        double r = pixelRadius();
        double lon = wrapLon(centerLon + Math.toDegrees((x - width / 2.0) / r));
        double my = mercatorY(centerLat) - (y - height / 2.0) / r;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(my)) - Math.PI / 2);
        return new LatLonPoint.Double(lat, lon);
    }

    public void setCenter(double lat, double lon) {
        this.centerLat = lat;
        this.centerLon = lon;
    }

    @Override
    public LatLonPoint getCenter() {
        return new LatLonPoint.Double(centerLat, centerLon);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public LatLonPoint getUpperLeft() {
        return inverse(0, 0);
    }
}
