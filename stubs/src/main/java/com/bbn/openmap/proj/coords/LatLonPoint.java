/*
 * Stand-in for the OpenMap class com.bbn.openmap.proj.coords.LatLonPoint, written for this project
 * from its callers' needs. A point on a spherical earth: x = longitude, y = latitude, in degrees.
 */
package com.bbn.openmap.proj.coords;

import java.awt.geom.Point2D;

public abstract class LatLonPoint extends Point2D {

    public abstract double getLatitude();

    public abstract double getLongitude();

    @Override
    public double getX() {
        return getLongitude();
    }

    @Override
    public double getY() {
        return getLatitude();
    }

    /**
     * Great-circle distance to the other point, in radians of the earth sphere (haversine).
     */
    public double distance(LatLonPoint other) {
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(other.getLongitude() - getLongitude()) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * Math.asin(Math.sqrt(Math.min(1.0, a)));
    }

    /**
     * The point at the given great-circle distance (radians) on the given bearing (radians,
     * clockwise from north) from this point. The longitude is wrapped into -180..180.
     */
    public LatLonPoint getPoint(double distanceRadians, double azimuthRadians) {
        double lat1 = Math.toRadians(getLatitude());
        double lon1 = Math.toRadians(getLongitude());
        double sinLat2 = Math.sin(lat1) * Math.cos(distanceRadians)
                + Math.cos(lat1) * Math.sin(distanceRadians) * Math.cos(azimuthRadians);
        double lat2 = Math.asin(Math.max(-1.0, Math.min(1.0, sinLat2)));
        double lon2 = lon1 + Math.atan2(Math.sin(azimuthRadians) * Math.sin(distanceRadians) * Math.cos(lat1),
                Math.cos(distanceRadians) - Math.sin(lat1) * sinLat2);
        double lon = Math.toDegrees(lon2);
        lon = ((lon + 180) % 360 + 360) % 360 - 180;
        return new LatLonPoint.Double(Math.toDegrees(lat2), lon);
    }

    /** A LatLonPoint holding its latitude and longitude in degrees as doubles. */
    public static class Double extends LatLonPoint {

        private double lat;
        private double lon;

        public Double(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public double getLatitude() {
            return lat;
        }

        @Override
        public double getLongitude() {
            return lon;
        }

        /** Point2D order: x is the longitude, y the latitude. */
        @Override
        public void setLocation(double x, double y) {
            this.lon = x;
            this.lat = y;
        }
    }
}
