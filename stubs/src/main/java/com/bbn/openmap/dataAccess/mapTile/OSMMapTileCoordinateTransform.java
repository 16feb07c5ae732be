/*
 * Stand-in for the OpenMap class com.bbn.openmap.dataAccess.mapTile.OSMMapTileCoordinateTransform,
 * written for this project from its callers' needs. Zoom level z shows the world 256 * 2^z pixels
 * wide, so the Mercator scale halves at each level.
 */
package com.bbn.openmap.dataAccess.mapTile;

import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;

public class OSMMapTileCoordinateTransform {

    /** The scale at which the equator is 256 pixels long. */
    private static final double ZOOM_0_SCALE
            = 2 * Math.PI * Length.METER.fromRadians(1.0) * Mercator.PIXELS_PER_METER / 256;

    public float getScaleForZoom(int zoom) {
        return (float) (ZOOM_0_SCALE / Math.pow(2, zoom));
    }

    /** The zoom level, 0..20, whose scale is nearest (on a log scale) to the projection's. */
    public int getZoomLevelForProj(Projection proj) {
        double level = Math.log(ZOOM_0_SCALE / proj.getScale()) / Math.log(2);
        return (int) Math.max(0, Math.min(20, Math.round(level)));
    }
}
