/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMCircle, written for this project
 * from its callers' needs. The ring of points at a great-circle radius (in the given length unit)
 * around a lat/lon center in degrees, drawn as a 72-sided polygon.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class OMCircle extends OMGraphic {

    private static final int SIDES = 72;

    private final LatLonPoint center;
    private final double radiusRadians;

    public OMCircle(double lat, double lon, double radius, Length units) {
        this.center = new LatLonPoint.Double(lat, lon);
        this.radiusRadians = units.toRadians(radius);
    }

    @Override
    protected Shape createShape(Projection proj) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < SIDES; i++) {
            Point2D p = proj.forward(center.getPoint(radiusRadians, 2 * Math.PI * i / SIDES));
            if (i == 0) {
                path.moveTo(p.getX(), p.getY());
            } else {
                path.lineTo(p.getX(), p.getY());
            }
        }
        path.closePath();
        return path;
    }
}
