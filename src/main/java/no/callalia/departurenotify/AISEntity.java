package no.callalia.departurenotify;

/**
 * The own vessel as known from its AIS reports: MMSI, name, last position, course, heading, speed
 * and the antenna distances A..D to bow, stern, port and starboard.
 */
public class AISEntity {

    public int user_ID;
    private String name = "";
    private boolean isOwnVessel;
    // Raw AIS position in 1/10000 minute.
    private int latitude;
    private int longitude;
    // Course over ground in 1/10 degree.
    private int cog;
    private int heading;
    // Speed over ground in 1/10 knot.
    private int speedOverGround;
    private int a;
    private int b;
    private int c;
    private int d;
    // 1 is class A; anything else is treated as class B. The own ship sends class A reports.
    private int aisClassType = 1;

    public AISEntity(int mmsi) {
        this.user_ID = mmsi;
    }

    public int getUserID() {
        return user_ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsOwnVessel(boolean isOwnVessel) {
        this.isOwnVessel = isOwnVessel;
    }

    public int getLatitude() {
        return latitude;
    }

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public int getCOG() {
        return cog;
    }

    public void setCOG(int cog) {
        this.cog = cog;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(int heading) {
        this.heading = heading;
    }

    public int getSpeedOverGround() {
        return speedOverGround;
    }

    public void setSpeedOverGround(int speedOverGround) {
        this.speedOverGround = speedOverGround;
    }

    public void setABCD(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public int getA() {
        return a;
    }

    public int getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public int getD() {
        return d;
    }

    public int getAISClassType() {
        return aisClassType;
    }
}
