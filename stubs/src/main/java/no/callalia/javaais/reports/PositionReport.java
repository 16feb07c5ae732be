// Stand-in for no.callalia.javaais.reports.PositionReport (the maker's own AIS library, not
// available). Values are the raw AIS fields of message types 1, 2 and 3.
package no.callalia.javaais.reports;

public class PositionReport extends Report {

    private final int latitude;
    private final int longitude;
    private final int speedOverGround;
    private final int courseOverGround;
    private final int trueHeading;

    public PositionReport(int userID, boolean reportAIVDO, int latitude, int longitude, int speedOverGround, int courseOverGround, int trueHeading) {
        super(userID, reportAIVDO);
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedOverGround = speedOverGround;
        this.courseOverGround = courseOverGround;
        this.trueHeading = trueHeading;
    }

    /**
     * Latitude in 1/10000 minute (degrees x 600000), 91 degrees = not available.
     */
    public int getLatitude() {
        return latitude;
    }

    /**
     * Longitude in 1/10000 minute (degrees x 600000), 181 degrees = not available.
     */
    public int getLongitude() {
        return longitude;
    }

    /**
     * Speed over ground in 1/10 knot, 1023 = not available.
     */
    public int getSpeedOverGround() {
        return speedOverGround;
    }

    /**
     * Course over ground in 1/10 degree, 3600 = not available.
     */
    public int getCourseOverGround() {
        return courseOverGround;
    }

    /**
     * True heading in degrees, 511 = not available.
     */
    public int getTrueHeading() {
        return trueHeading;
    }
}
