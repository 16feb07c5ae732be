// Stand-in for no.callalia.aiseventanalyzer.AISEventReceiver (the maker's own AIS event analyzer,
// not available). The rules that call it are described in AISStateContext.
package no.callalia.aiseventanalyzer;

/**
 * Receives the events of an AISStateContext, on the thread that called analyzeMessage.
 */
public interface AISEventReceiver {

    /**
     * The vessel's arrival in the area is confirmed (two inside messages in a row).
     */
    void vesselArrived(AISStateEntity state);

    /**
     * The vessel's departure from the area is confirmed (two outside messages in a row).
     */
    void vesselDepartured(AISStateEntity state, boolean validTimeFrame);

    /**
     * An inside message while the arrival is confirmed.
     */
    void vesselInsideArea(AISStateEntity state);
}
