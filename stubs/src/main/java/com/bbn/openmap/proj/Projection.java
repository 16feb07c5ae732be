/*
 * Stand-in for the OpenMap interface com.bbn.openmap.proj.Projection, written for this project
 * from its callers' needs. Maps lat/lon in degrees to pixels of a width x height view and back.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.awt.geom.Point2D;

public interface Projection {

    Point2D forward(double lat, double lon);

    Point2D forward(LatLonPoint point);

    LatLonPoint inverse(double x, double y);

    LatLonPoint getCenter();

    float getScale();

    int getWidth();

    int getHeight();

    /** The latitude/longitude (y/x) of the view's upper-left pixel. */
    LatLonPoint getUpperLeft();
}
