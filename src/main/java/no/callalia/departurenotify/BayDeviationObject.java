/*
 * Immutable holder for three zone values plus a passWarning and a crewWarning value, all floats
 * set once in the constructor and exposed only through getters.
 */
package no.callalia.departurenotify;

public class BayDeviationObject {

    private float zone0;
    private float zone1;
    private float zone2;

    private float passWarning;
    private float crewWarning;

    /**
     * Takes passWarning before crewWarning; both are floats, so swapped arguments at a call site
     * compile without error.
     */
    public BayDeviationObject(float zone0, float zone1, float zone2, float passWarning, float crewWarning) {
        this.zone0 = zone0;
        this.zone1 = zone1;
        this.zone2 = zone2;


        this.crewWarning = crewWarning;
        this.passWarning = passWarning;
    }

    public float getZone0() {
        return zone0;
    }

    public float getZone1() {
        return zone1;
    }

    public float getZone2() {
        return zone2;
    }

    public float getPassWarning() {
        return passWarning;
    }

    public float getCrewWarning() {
        return crewWarning;
    }
}
