// Stand-in for no.callalia.javaais.reports.StaticVoyageReport (the maker's own AIS library, not
// available). Values are the raw AIS fields of message type 5.
package no.callalia.javaais.reports;

public class StaticVoyageReport extends Report {

    private final String name;
    private final int a;
    private final int b;
    private final int c;
    private final int d;

    public StaticVoyageReport(int userID, boolean reportAIVDO, String name, int a, int b, int c, int d) {
        super(userID, reportAIVDO);
        this.name = name;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * Ship name as sent, which may be padded with '@' or spaces.
     */
    public String getName() {
        return name;
    }

    /**
     * Metres from the antenna to the bow.
     */
    public int getA() {
        return a;
    }

    /**
     * Metres from the antenna to the stern.
     */
    public int getB() {
        return b;
    }

    /**
     * Metres from the antenna to port.
     */
    public int getC() {
        return c;
    }

    /**
     * Metres from the antenna to starboard.
     */
    public int getD() {
        return d;
    }
}
