/*
 * Stand-in for the OpenMap class com.bbn.openmap.omGraphics.OMRect, written for this project from
 * its callers' needs. The screen rectangle spanned by two lat/lon corners in degrees.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class OMRect extends OMGraphic {

    private final double lat1;
    private final double lon1;
    private final double lat2;
    private final double lon2;

    public OMRect(double lat1, double lon1, double lat2, double lon2, int lineType) {
        this.lat1 = lat1;
        this.lon1 = lon1;
        this.lat2 = lat2;
        this.lon2 = lon2;
    }

    @Override
    protected Shape createShape(Projection proj) {
        Point2D a = proj.forward(lat1, lon1);
        Point2D b = proj.forward(lat2, lon2);
        Rectangle2D.Double r = new Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
        r.add(b);
        return r;
    }
}
