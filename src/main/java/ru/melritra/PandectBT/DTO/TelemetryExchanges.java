/*
 * Snapshot of five alarm state flags (armed, siren, relay, door open, tamper) that can be compared
 * as a whole with matches.
 */
package ru.melritra.PandectBT.DTO;

public class TelemetryExchanges {
    private boolean armed;
    private boolean relayOn;
    private boolean tamper;
    private boolean siren;
    private boolean doorOpen;

    /**
     * Arguments come in the order armed, siren, relayOn, doorOpen, tamper, which differs from the
     * order the fields are declared in.
     */
    public TelemetryExchanges(boolean armed, boolean siren, boolean relayOn, boolean doorOpen, boolean tamper) {
        this.armed = armed;
        this.siren = siren;
        this.relayOn = relayOn;
        this.doorOpen = doorOpen;
        this.tamper = tamper;
    }

    public TelemetryExchanges() {

    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    public boolean getArmed() {
        return armed;
    }

    /**
     * True only when all five flags equal those of other; other must not be null.
     */
    public boolean matches(TelemetryExchanges other) {
        return armed == other.armed && siren == other.siren && relayOn == other.relayOn && doorOpen == other.doorOpen && tamper == other.tamper;
    }

    public void setRelayOn(boolean relayOn) {
        this.relayOn = relayOn;
    }

    public boolean getRelayOn() {
        return relayOn;
    }

    public void setSiren(boolean siren) {
        this.siren = siren;
    }

    public boolean getSiren() {
        return siren;
    }

    public void setDoorOpen(boolean doorOpen) {
        this.doorOpen = doorOpen;
    }

    public boolean getDoorOpen() {
        return doorOpen;
    }

    public void setTamper(boolean tamper) {
        this.tamper = tamper;
    }
}
