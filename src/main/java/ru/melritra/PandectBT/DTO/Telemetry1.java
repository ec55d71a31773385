/*
 * Holds one decoded telemetry record: plain values set through setters, flags derived from a
 * status word, and lists of four radio relays and five beacons parsed from packed byte arrays.
 * setStatusWord fills the status word, mode and the hood and pre-heater flags in one step, so
 * those getters only make sense after it has run. parseRelays and parseBeacons each rebuild their
 * list from scratch and set it to null when parsing throws. getRelays and getBeacons can therefore
 * return null both before the first parse and after a failed one.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.converter.MessageConverter;

public class Telemetry1 implements Serializable {
    private byte level;
    private int sequence;
    private byte engineTemperature;
    private int serviceMinutes;
    private int mode;
    private SubHoodModule subHood;
    private int statusWord;
    /**
     * Bit positions passed to HelpMethods.packBits to build mode from the status word; changing
     * their order or values changes every derived mode.
     */
    public static final int[] flagMasks = {0, 4, 5, 6, 1};

    private ArrayList<Beacon> beacons;
    private ArrayList<RadioRelay> relays;

    private boolean hoodLocked;
    private boolean hoodOpen;
    private boolean preHeaterOn;
    private int preHeaterMinutes;
    private int batteryVoltage;

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    public void setLevel(byte level) {
        // Only 0, 1 and 2 are kept; anything else, such as 3 or -1, is stored as 127.
        this.level = level < 0 || level > 2 ? (byte) 127 : level;
    }

    public void setEngineTemperature(byte engineTemperature) {
        this.engineTemperature = engineTemperature;

    }

    public void setBatteryVoltage(int batteryVoltage) {
        long l = 0xFFFF & batteryVoltage;
        this.batteryVoltage = l < 0 || l > Integer.MAX_VALUE ? Integer.MAX_VALUE : batteryVoltage;

    }

    public void setSubHood(SubHoodModule subHood) {
        this.subHood = subHood;
    }

    public void setPreHeaterMinutes(int preHeaterMinutes) {
        long l = 0xFFFF & preHeaterMinutes;
        this.preHeaterMinutes = l < 0 || l > Integer.MAX_VALUE ? Integer.MAX_VALUE : preHeaterMinutes;

    }

    public byte getLevel() {
        return level;
    }

    public int getSequence() {
        return sequence;
    }

    public void setServiceMinutes(int serviceMinutes) {
        long l = 0xFFFF & serviceMinutes;
        this.serviceMinutes = l < 0 || l > Integer.MAX_VALUE ? Integer.MAX_VALUE : serviceMinutes;

    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public byte getEngineTemperature() {
        return engineTemperature;
    }

    public ArrayList<RadioRelay> getRelays() {
        return relays;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getStatusWord() {
        return statusWord;
    }

    public SubHoodModule getSubHood() {
        return subHood;
    }

    public int getServiceMinutes() {
        return serviceMinutes;
    }

    public void setStatusWord(int statusWord) {
        this.statusWord = statusWord;
        // mode and the three flags are recomputed on every call, so they always follow the last
        // status word set.
        mode = HelpMethods.packBits(statusWord, flagMasks);
        // Bits 13, 14 and 15 of the status word give hood locked, hood open and pre-heater on, as
        // tested by HelpMethods.isBitSet.
        hoodLocked = HelpMethods.isBitSet(statusWord, 13);
        hoodOpen = HelpMethods.isBitSet(statusWord, 14);
        preHeaterOn = HelpMethods.isBitSet(statusWord, 15);
    }

    /**
     * Builds exactly four relays and fills them block by block, with each block starting where the
     * previous one ends: values, then modes, then data, then levels. For example, relay 2's mode
     * byte sits at 4 * SIZE_WORD + 2 * SIZE_B. Any exception, such as an index past the end of
     * data, replaces the whole list with null rather than leaving it half filled.
     */
    public void parseRelays(int mask, byte[] data) {
        try {
            relays = new ArrayList<>();
            for (int i = 0; ; i++) {
                if (i >= 4) {
                    break;
                }
                relays.add(new RadioRelay());
            }
            // each field is stored as a consecutive array with one entry per relay
            for (int i = 0; i < relays.size(); i++) {
                // Each value is a little-endian int read from the relay's SIZE_WORD bytes.
                relays.get(i).setValue(ByteBuffer.wrap(Arrays.copyOfRange(data, i * RadioRelay.SIZE_WORD, i * RadioRelay.SIZE_WORD + RadioRelay.SIZE_WORD)).order(ByteOrder.LITTLE_ENDIAN).getInt());
            }
            final int ARR_OFFSET = 0 + relays.size() * RadioRelay.SIZE_WORD;
            for (int i = 0; i < relays.size(); i++) {
                relays.get(i).setMode(data[i * RadioRelay.SIZE_B + ARR_OFFSET]);
            }
            final int ARR2_OFFSET = ARR_OFFSET + relays.size() * RadioRelay.SIZE_B;
            for (int i = 0; i < relays.size(); i++) {
                relays.get(i).setData(Arrays.copyOfRange(data, i * RadioRelay.SIZE_LONG + ARR2_OFFSET, i * RadioRelay.SIZE_LONG + ARR2_OFFSET + RadioRelay.SIZE_LONG));
            }
            final int ARR3_OFFSET = ARR2_OFFSET + relays.size() * RadioRelay.SIZE_LONG;
            for (int i = 0; i < relays.size(); i++) {
                ByteBuffer out = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
                // The SIZE_C level bytes and HelpMethods.ZERO_PAD_BYTES go into one four-byte
                // little-endian buffer, which is flipped and read back as a single int.
                out.put(Arrays.copyOfRange(data, i * RadioRelay.SIZE_C + ARR3_OFFSET, i * RadioRelay.SIZE_C + ARR3_OFFSET + RadioRelay.SIZE_C)).put(HelpMethods.ZERO_PAD_BYTES).flip();
                relays.get(i).setLevel(out.getInt());
                RadioRelay relay = relays.get(i);
                // Relay i's enabled flag is bit i + 9 of mask, so relays 0 to 3 use bits 9 to 12.
                // computeFlags runs only after value, mode, data, level and enabled are all set.
                relay.setEnabled(HelpMethods.isBitSet(mask, i + 9));
                relays.get(i).computeFlags();
            }
        } catch (Exception ignored) {
            relays = null;
        }
    }

    /**
     * Builds exactly five beacons, fills each field block in turn using the same offset scheme as
     * parseRelays, and then sorts them. For example, beacon 1's interval starts at 5 * SIZE_MAJOR
     * + 1 * SIZE_INTERVAL. Any exception sets beacons to null.
     */
    public void parseBeacons(int mask, byte[] data) {
        try {
            beacons = new ArrayList<>();
            for (int i = 0; ; i++) {
                if (i >= 5) {
                    break;
                }
                beacons.add(new Beacon());
            }
            // each field is stored as a consecutive array with one entry per beacon
            for (int i = 0; i < beacons.size(); i++) {
                beacons.get(i).setMajor(ByteBuffer.wrap(Arrays.copyOfRange(data, i * Beacon.SIZE_MAJOR, i * Beacon.SIZE_MAJOR + Beacon.SIZE_MAJOR)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                int b1 = HelpMethods.getBit(beacons.get(i).getMajor(), 1);
                int b2 = HelpMethods.getBit(beacons.get(i).getMajor(), 2);
                // Minor is mask * 4 plus bit 1 of major times 2 plus bit 2 of major. For mask 3
                // with bit 1 set and bit 2 clear, that gives 3 * 4 + 2 = 14.
                beacons.get(i).setMinor(mask * 4 + b1 * 2 + b2);
            }
            final int ARR1_OFFSET = 0 + Beacon.SIZE_MAJOR * beacons.size();
            for (int i = 0; i < beacons.size(); i++) {
                ByteBuffer out = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
                out.put(Arrays.copyOfRange(data, i * Beacon.SIZE_INTERVAL + ARR1_OFFSET, i * Beacon.SIZE_INTERVAL + ARR1_OFFSET + Beacon.SIZE_INTERVAL)).put(HelpMethods.ZERO_PAD_BYTES).flip();
                beacons.get(i).setInterval(out.getInt());
            }
            final int ARR2_OFFSET = ARR1_OFFSET + Beacon.SIZE_INTERVAL * beacons.size();
            for (int i = 0; i < beacons.size(); i++) {
                beacons.get(i).setFlags(data[i * Beacon.SIZE_FLAGS + ARR2_OFFSET]);
            }
            final int ARR3_OFFSET = ARR2_OFFSET + Beacon.SIZE_FLAGS * beacons.size();
            for (int i = 0; i < beacons.size(); i++) {
                beacons.get(i).setPayload(Arrays.copyOfRange(data, i * Beacon.SIZE_PAYLOAD + ARR3_OFFSET, i * Beacon.SIZE_PAYLOAD + ARR3_OFFSET + Beacon.SIZE_PAYLOAD));
            }

            // Comparing o2 to o1 sorts by payload hex string in descending order. After this, a
            // beacon's list position no longer matches its index in data.
            Collections.sort(beacons, new Comparator<Beacon>() {
                @Override
                public int compare(Beacon o1, Beacon o2) {
                    return MessageConverter.toHexString(o2.getPayload()).compareTo(MessageConverter.toHexString(o1.getPayload()));
                }
            });

        } catch (Exception ignored) {
            beacons = null;
        }
    }

    public boolean isHoodOpen() {
        return hoodOpen;
    }

    public boolean isHoodLocked() {
        return hoodLocked;
    }

    public int getMode() {
        return mode;
    }

    public boolean isPreHeaterOn() {
        return preHeaterOn;
    }

    public int getPreHeaterMinutes() {
        return preHeaterMinutes;
    }
}
