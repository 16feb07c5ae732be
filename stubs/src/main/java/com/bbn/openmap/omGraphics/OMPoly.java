/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMPoly, written for this project from
 * its callers' needs. Lat/lon pairs given in units 0 = decimal degrees or 1 = radians, kept in
 * radians. Segments are drawn straight on screen whatever the line type. The outline is closed
 * when the poly is a polygon.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class OMPoly extends OMGraphic {

    private final double[] latLonRadians;
    private boolean isPolygon;

    public OMPoly(double[] latLon, int units, int lineType) {
        latLonRadians = new double[latLon.length];
        for (int i = 0; i < latLon.length; i++) {
            latLonRadians[i] = units == 0 ? Math.toRadians(latLon[i]) : latLon[i];
        }
    }

    public void setIsPolygon(boolean isPolygon) {
        this.isPolygon = isPolygon;
    }

    /** The lat/lon pairs in radians. */
    public double[] getLatLonArray() {
        return latLonRadians;
    }

    @Override
    protected Shape createShape(Projection proj) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i + 1 < latLonRadians.length; i += 2) {
            Point2D p = proj.forward(Math.toDegrees(latLonRadians[i]), Math.toDegrees(latLonRadians[i + 1]));
            if (i == 0) {
                path.moveTo(p.getX(), p.getY());
            } else {
                path.lineTo(p.getX(), p.getY());
            }
        }
        if (latLonRadians.length >= 2 && isPolygon) {
            path.closePath();
        }
        return path;
    }
}
