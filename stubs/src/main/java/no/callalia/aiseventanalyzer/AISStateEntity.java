// Stand-in for no.callalia.aiseventanalyzer.AISStateEntity (the maker's own AIS event analyzer,
// not available). The meaning of the fields follows the rules described in AISStateContext.
package no.callalia.aiseventanalyzer;

/**
 * State of one vessel for one event of one area and owner. Speeds are in 1/10 knot, times in
 * milliseconds since 1970.
 */
public class AISStateEntity {

    private final int mmsiOfVessel;
    private final String nameOfVessel;
    private final String nameOfArea;
    private final String nameOfOwner;
    private final String nameOfEvent;
    private int currentSpeed;
    private int maxSpeed;
    private int minSpeed;
    // Time of the confirmed arrival and of the confirmed departure (0 while inside).
    private long start;
    private long end;
    // Time of the last message.
    private long timeStamp;
    // A first inside message is pending confirmation.
    private boolean inside;
    // The arrival is confirmed; the vessel counts as inside until the departure is confirmed.
    private boolean confirmInside;
    // The last message was inside.
    private boolean lastPositionInside;
    // vesselArrived was called for this stay.
    private boolean isInsideSet;
    // A first outside message after a confirmed arrival is pending confirmation.
    private boolean outside;
    // The departure is confirmed; the vessel counts as outside.
    private boolean confirmOutside;
    // The departure of the last stay was handled (vesselDepartured called or, for a tracked bay
    // without a stop, skipped).
    private boolean isOutsideSet;
    // The last message came more than AISStateContext.SIGNAL_LOSS_MS after the one before.
    private boolean signalLoss;
    // Tracked bay: the vessel stopped inside during this stay.
    private boolean vesselHasArrivedAtBay;
    // Time the vessel stopped in the bay, set once per stay (0 before the first stop).
    private long arrivalID;

    public AISStateEntity(int mmsiOfVessel, String nameOfVessel, String nameOfArea, String nameOfOwner, String nameOfEvent) {
        this.mmsiOfVessel = mmsiOfVessel;
        this.nameOfVessel = nameOfVessel;
        this.nameOfArea = nameOfArea;
        this.nameOfOwner = nameOfOwner;
        this.nameOfEvent = nameOfEvent;
    }

    public int getMmsiOfVessel() {
        return mmsiOfVessel;
    }

    public String getNameOfVessel() {
        return nameOfVessel;
    }

    public String getNameOfArea() {
        return nameOfArea;
    }

    public String getNameOfOwner() {
        return nameOfOwner;
    }

    public String getNameOfEvent() {
        return nameOfEvent;
    }

    public int getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(int currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public int getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(int minSpeed) {
        this.minSpeed = minSpeed;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isInside() {
        return inside;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public boolean isConfirmInside() {
        return confirmInside;
    }

    public void setConfirmInside(boolean confirmInside) {
        this.confirmInside = confirmInside;
    }

    public boolean isLastPositionInside() {
        return lastPositionInside;
    }

    public void setLastPositionInside(boolean lastPositionInside) {
        this.lastPositionInside = lastPositionInside;
    }

    public boolean isIsInsideSet() {
        return isInsideSet;
    }

    public void setIsInsideSet(boolean isInsideSet) {
        this.isInsideSet = isInsideSet;
    }

    public boolean isOutside() {
        return outside;
    }

    public void setOutside(boolean outside) {
        this.outside = outside;
    }

    public boolean isConfirmOutside() {
        return confirmOutside;
    }

    public void setConfirmOutside(boolean confirmOutside) {
        this.confirmOutside = confirmOutside;
    }

    public boolean isIsOutsideSet() {
        return isOutsideSet;
    }

    public void setIsOutsideSet(boolean isOutsideSet) {
        this.isOutsideSet = isOutsideSet;
    }

    public boolean isSignalLoss() {
        return signalLoss;
    }

    public void setSignalLoss(boolean signalLoss) {
        this.signalLoss = signalLoss;
    }

    public boolean isVesselHasArrivedAtBay() {
        return vesselHasArrivedAtBay;
    }

    public void setVesselHasArrivedAtBay(boolean vesselHasArrivedAtBay) {
        this.vesselHasArrivedAtBay = vesselHasArrivedAtBay;
    }

    public long getArrivalID() {
        return arrivalID;
    }

    public void setArrivalID(long arrivalID) {
        this.arrivalID = arrivalID;
    }
}
