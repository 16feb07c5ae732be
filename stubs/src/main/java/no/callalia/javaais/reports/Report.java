// Stand-in for no.callalia.javaais.reports.Report (the maker's own AIS library, not available).
package no.callalia.javaais.reports;

/**
 * A decoded AIS message: the sender's MMSI and whether it came from an own-ship (AIVDO) sentence.
 */
public abstract class Report {

    private final int userID;
    private final boolean reportAIVDO;

    protected Report(int userID, boolean reportAIVDO) {
        this.userID = userID;
        this.reportAIVDO = reportAIVDO;
    }

    /**
     * MMSI of the sender.
     */
    public int getUserID() {
        return userID;
    }

    /**
     * True for an AIVDO sentence (own ship), false for AIVDM.
     */
    public boolean isReportAIVDO() {
        return reportAIVDO;
    }
}
