/*
 * Stand-in for the OpenMap class com.bbn.openmap.proj.Length, written for this project from its
 * callers' needs. Converts lengths to and from radians of one spherical earth.
 */
package com.bbn.openmap.proj;

public class Length {

    /** Mean earth radius in metres; the one sphere used by every distance and by Mercator. */
    static final double EARTH_RADIUS_METERS = 6371008.8;

    public static final Length METER = new Length(1.0);
    public static final Length NM = new Length(1852.0);

    private final double metersPerUnit;

    private Length(double metersPerUnit) {
        this.metersPerUnit = metersPerUnit;
    }

    /** A length in this unit as an angle in radians at the earth's centre. */
    public double toRadians(double value) {
        return value * metersPerUnit / EARTH_RADIUS_METERS;
    }

    /** An angle in radians at the earth's centre as a length in this unit. */
    public double fromRadians(double radians) {
        return radians * EARTH_RADIUS_METERS / metersPerUnit;
    }
}
