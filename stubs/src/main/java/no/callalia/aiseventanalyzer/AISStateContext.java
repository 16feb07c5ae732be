// Stand-in for no.callalia.aiseventanalyzer.AISStateContext (the maker's own AIS event analyzer,
// not available). Its rules:
// - One state per key mmsi + eventName + owner + areaName, created on the first message. Every
//   message sets the current speed and the time stamp and widens max/min speed (reset at arrival).
// - A message more than SIGNAL_LOSS_MS after the one before sets signalLoss and does not count as
//   following it "in a row": a pending first inside or outside message is dropped.
// - Inside message: the first one sets 'inside' (pending); the second in a row confirms the arrival
//   (confirmInside, isInsideSet, start) and calls vesselArrived once. While confirmed inside, each
//   inside message (the confirming one too) calls vesselInsideArea, and for a tracked bay
//   (trackArrival) one at or below stopSpeed sets vesselHasArrivedAtBay and, once per stay,
//   arrivalID (current time). An inside message cancels a pending outside message.
// - Outside message while confirmed inside: the first one sets 'outside' (pending); the second in
//   a row confirms the departure (confirmOutside, isOutsideSet, end) and calls
//   vesselDepartured(state, validTimeFrame) once, for a tracked bay only when
//   vesselHasArrivedAtBay was set, which is then cleared. An outside message cancels a pending
//   inside message.
// - lastPositionInside is the inside value of the last message.
// The receiver is called on the caller's thread after the state is updated, outside the state lock.
package no.callalia.aiseventanalyzer;

import com.bbn.openmap.proj.coords.LatLonPoint;

import java.util.concurrent.ConcurrentHashMap;

public class AISStateContext {

    /**
     * 10 minutes without a message for a state counts as signal loss.
     */
    public static final long SIGNAL_LOSS_MS = 10L * 60L * 1000L;

    private final ConcurrentHashMap<String, AISStateEntity> stateMap;
    private AISEventReceiver receiver;

    public AISStateContext() {
        this(new ConcurrentHashMap<String, AISStateEntity>());
    }

    /**
     * Continues from states restored elsewhere, keyed as analyzeMessage keys them.
     */
    public AISStateContext(ConcurrentHashMap<String, AISStateEntity> stateMap) {
        this.stateMap = stateMap;
    }

    public void setEventReceiver(AISEventReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The live map of all states, key mmsi + eventName + owner + areaName.
     */
    public ConcurrentHashMap<String, AISStateEntity> getStateMap() {
        return stateMap;
    }

    /**
     * Applies one message of a vessel for one event. Speeds are in 1/10 knot. position and the
     * four values after it are accepted and not used. validTimeFrame is handed on to
     * vesselDepartured.
     */
    public void analyzeMessage(String areaName, String eventName, String owner, boolean inside, int mmsi, String vesselName, int speed, int stopSpeed, boolean trackArrival,
            LatLonPoint position, boolean unused1, int unused2, String unused3, String unused4, boolean validTimeFrame) {
        String key = "" + mmsi + eventName + owner + areaName;
        AISStateEntity state = stateMap.computeIfAbsent(key, k -> new AISStateEntity(mmsi, vesselName, areaName, owner, eventName));
        long now = System.currentTimeMillis();
        boolean arrived = false;
        boolean departed = false;
        boolean insideArea = false;
        synchronized (state) {
            boolean isNew = (state.getTimeStamp() == 0);
            state.setSignalLoss(!isNew && (now - state.getTimeStamp() > SIGNAL_LOSS_MS));
            if (state.isSignalLoss()) {
                state.setInside(false);
                state.setOutside(false);
            }
            if (isNew) {
                state.setMaxSpeed(speed);
                state.setMinSpeed(speed);
            }
            state.setCurrentSpeed(speed);
            state.setMaxSpeed(Math.max(state.getMaxSpeed(), speed));
            state.setMinSpeed(Math.min(state.getMinSpeed(), speed));
            state.setTimeStamp(now);
            state.setLastPositionInside(inside);

            if (inside) {
                state.setOutside(false);
                if (state.isConfirmInside() == false) {
                    if (state.isInside()) {
                        state.setInside(false);
                        state.setConfirmInside(true);
                        state.setIsInsideSet(true);
                        state.setConfirmOutside(false);
                        state.setIsOutsideSet(false);
                        state.setStart(now);
                        state.setEnd(0);
                        state.setMaxSpeed(speed);
                        state.setMinSpeed(speed);
                        arrived = true;
                    } else {
                        state.setInside(true);
                    }
                }
                if (state.isConfirmInside()) {
                    insideArea = true;
                    if (trackArrival && (speed <= stopSpeed) && (state.isVesselHasArrivedAtBay() == false)) {
                        state.setVesselHasArrivedAtBay(true);
                        state.setArrivalID(now);
                    }
                }
            } else {
                state.setInside(false);
                if (state.isConfirmInside()) {
                    if (state.isOutside()) {
                        state.setOutside(false);
                        state.setConfirmInside(false);
                        state.setIsInsideSet(false);
                        state.setConfirmOutside(true);
                        state.setIsOutsideSet(true);
                        state.setEnd(now);
                        departed = (trackArrival == false) || state.isVesselHasArrivedAtBay();
                        state.setVesselHasArrivedAtBay(false);
                    } else {
                        state.setOutside(true);
                    }
                }
            }
        }
        AISEventReceiver r = receiver;
        if (r != null) {
            if (arrived) {
                r.vesselArrived(state);
            }
            if (insideArea) {
                r.vesselInsideArea(state);
            }
            if (departed) {
                r.vesselDepartured(state, validTimeFrame);
            }
        }
    }
}
