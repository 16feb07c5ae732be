/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMPoint, written for this project from
 * its callers' needs. A square (or, with setOval, a circle) of the given pixel radius, default 2,
 * around a lat/lon point in degrees.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class OMPoint extends OMGraphic {

    private final double lat;
    private final double lon;
    private final int radius;
    private boolean oval;

    public OMPoint(double lat, double lon) {
        this(lat, lon, 2);
    }

    public OMPoint(double lat, double lon, int radius) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    public void setOval(boolean oval) {
        this.oval = oval;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    protected Shape createShape(Projection proj) {
        Point2D p = proj.forward(lat, lon);
        double x = p.getX() - radius;
        double y = p.getY() - radius;
        if (oval) {
            return new Ellipse2D.Double(x, y, 2 * radius, 2 * radius);
        }
        return new Rectangle2D.Double(x, y, 2 * radius, 2 * radius);
    }
}
