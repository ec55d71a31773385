/*
 * Collects decoded telemetry in one object. Most setters range-check the raw value and store a
 * marker when it is out of range: 127 for mode, percent and beacon sensitivity, -128 for state and
 * code, -1 for timeout and Integer.MAX_VALUE for voltage. setStatusWord splits one status word
 * into presence and tethering flags plus a relay count. parseRelays and parseSubHood decode byte
 * blocks into RadioRelay and SubHoodModule objects, leaving the field null when decoding throws.
 */
package ru.melritra.PandectBT.DTO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import ru.melritra.PandectBT.helper.HelpMethods;

/**
 * Data Transfer Object class that holds decoded telemetry values
 */
public class Telemetry0
{
    private int         statusWord;
    private byte        mode, percent, beaconSensitivity, offset, state, limit;
    private int         voltage;
    private byte        code;
    private int         count, total, capacity;
    /**
     * These booleans, relayCount and statusWord change only together, through setStatusWord or the
     * copy constructor; none of them has a separate setter.
     */
    private boolean     endHoodEntrance, hasRelays, subHoodTethering, endHoodPolarity, hasSubHood, relayTethering;
    /**
     * timeout and hoodLockLogic start at -1, which is also the value setTimeout stores for out-of-range
     * input.
     */
    private int         timeout            = -1;
    private int         hoodLockLogic      = -1;
    /**
     * Null until parseSubHood succeeds, and null again after a parse that throws.
     */
    private SubHoodModule subHood;
    /**
     * Null until parseRelays runs; a successful parse leaves exactly four relays, and a failed one
     * leaves null.
     */
    private ArrayList<RadioRelay> relays;
    private int         relayCount;

    /**
     * Status-word bit positions that setStatusWord passes to HelpMethods.packBits to produce
     * relayCount.
     */
    public static final int[] RELAY_COUNT_BITS = new int[] { 10, 9 };

    public Telemetry0()
    {
    }

    /**
     * Shallow copy: relays and subHood point at the same objects as in other. Editing a shared
     * relay therefore shows in both objects, while a later parseRelays or parseSubHood on one side
     * replaces only that side's reference.
     */
    public Telemetry0(final Telemetry0 other)
    {
        this.statusWord = other.statusWord;
        this.mode       = other.mode;
        this.percent    = other.percent;
        this.beaconSensitivity = other.beaconSensitivity;
        this.offset     = other.offset;
        this.state      = other.state;
        this.limit      = other.limit;
        this.voltage    = other.voltage;
        this.code       = other.code;
        this.count      = other.count;
        this.total      = other.total;
        this.capacity   = other.capacity;
        this.hasRelays = other.hasRelays;
        this.endHoodEntrance = other.endHoodEntrance;
        this.endHoodPolarity = other.endHoodPolarity;
        this.hasSubHood = other.hasSubHood;
        this.subHoodTethering = other.subHoodTethering;
        this.relays     = other.relays;
        this.relayTethering = other.relayTethering;
        this.relayCount = other.relayCount;
        this.timeout    = other.timeout;
        this.subHood    = other.subHood;
        this.hoodLockLogic = other.hoodLockLogic;
    }

    public byte getLimit()
    {
        return limit;
    }

    public void setLimit(byte limit)
    {
        this.limit = (byte)(limit > 0 ? 127 : limit);
    }

    public void setVoltage(int voltage)
    {
        long res = voltage & 0xFFFF;

        // Only the low 16 bits are range-checked, yet the whole argument is stored when they pass:
        // 3300 is kept, 3301 stores Integer.MAX_VALUE, and 0x10010 is kept whole because its low
        // 16 bits are 16.
        if ((res < 0) || (res > 3300))
        {
            this.voltage = Integer.MAX_VALUE;
        }
        else
        {
            this.voltage = voltage;
        }
    }


    public void parseRelays(final int flags, final byte[] bytes)
    {
        try
        {
            relays = new ArrayList<>();

            // The relay count here is fixed at four and does not depend on relayCount or on the
            // flags.
            for (int i = 0; ; i++)
            {
                if (i >= 4)
                {
                    break;
                }
                relays.add(new RadioRelay());
            }

            for (int i = 0; i < relays.size(); i++)
            {
                // Relay i reads bytes 4i to 4i+3, so four relays need 16 bytes: relay 0 uses bytes
                // 0-3 and relay 3 uses bytes 12-15.
                int offset = i * RadioRelay.SIZE_WORD;
                // copyOfRange pads with zeros past the end of bytes but throws once offset is
                // beyond it. With 10 bytes, relay 2 reads bytes 8 and 9 plus two zeros, then relay
                // 3 starts at 12 and the throw ends the parse; a null array also throws.
                int value = ByteBuffer.wrap(Arrays.copyOfRange(bytes, offset, offset + RadioRelay.SIZE_WORD))
                        .order(ByteOrder.LITTLE_ENDIAN).getInt();

                relays.get(i).setValue(value);
                RadioRelay relay = relays.get(i);
                // relay states start at bit 5 of the flags
                relay.setEnabled(HelpMethods.isBitSet(flags, i + 5));
                // Runs after setValue and setEnabled because computeFlags reads both.
                relays.get(i).computeFlags();
            }
        }
        catch (Exception e)
        {
            // Any failure leaves null rather than the partly filled list.
            relays = null;
        }
    }


    public void parseSubHood(final byte[] bytes)
    {
        try
        {
            // Assigned before decoding, so a throw midway resets it to null instead of leaving a
            // half-filled module.
            subHood = new SubHoodModule();

            // One 4-byte little-endian buffer serves both the flags word and the signal. flip
            // before each read and clear before reuse reset its position and limit; without flip,
            // getInt would start at position 4 and throw.
            ByteBuffer buffer = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);

            buffer.put(Arrays.copyOfRange(bytes, SubHoodModule.WORD_OFFSET, SubHoodModule.WORD_OFFSET + SubHoodModule.WORD_LENGTH)).flip();

            subHood.decodeFlags(buffer.getInt());

            buffer.clear();

            // Two zero bytes fill the high half, so the int is the unsigned 16-bit value: bytes
            // 0x34 0x12 give 0x1234 = 4660, and 0xFF 0xFF give 65535 rather than -1.
            buffer.put(Arrays.copyOfRange(bytes, SubHoodModule.SHORT_OFFSET, SubHoodModule.SHORT_OFFSET + SubHoodModule.SHORT_LENGTH))
                  .put((byte) 0).put((byte) 0).flip();

            subHood.setSignal(buffer.getInt());

            buffer.clear();

            ByteBuffer shortBuffer = ByteBuffer.allocateDirect(2).order(ByteOrder.LITTLE_ENDIAN);

            // The zero high byte makes the voltage unsigned, so 0xC8 gives 200 rather than -56. An
            // array of 4 to 6 bytes gets zero-padding for the signal but throws here, because this
            // direct index is not padded.
            shortBuffer.put(bytes[SubHoodModule.BYTE_INDEX]).put((byte) 0).flip();

            subHood.setVoltage(shortBuffer.getShort());

            shortBuffer.clear();
        }
        catch (Exception e)
        {
            subHood = null;
        }
    }

    public byte getMode()
    {
        return mode;
    }

    public void setMode(byte mode)
    {
        // Masking gives 0 to 255, so only 0, 1 and 2 are kept; 3, or a negative byte such as -1
        // (255), stores 127.
        int t = mode & 0xFF;
        this.mode = (byte)((t < 0) || (t > 2) ? 127 : mode);
    }

    public void setTimeout(int timeout)
    {
        // Checks the low 16 bits against 60 and stores -1 above it: 45 is kept and 61 becomes -1.
        long res = timeout & 0xFFFF;
        this.timeout = (int)((res < 0) || (res > 60) ? -1 : timeout);
    }


    public int getRelayCount()
    {
        return relayCount;
    }

    public void setState(byte state)
    {
        // Bytes 0 to 127 are kept; any negative byte masks to 128-255 and is stored as (byte)128,
        // which is -128.
        int t = state & 0xFF;
        this.state = (byte)((t < 0) || (t > 127) ? 128 : state);
    }

    public void setHoodLockLogic(int hoodLockLogic)
    {
        this.hoodLockLogic = hoodLockLogic;
    }

    public int getVoltage()
    {
        return voltage;
    }

    public void setOffset(byte offset)
    {
        this.offset = (byte)(offset > 0 ? 127 : offset);
    }

    public void setStatusWord(final int typedBytes)
    {
        // Status word bits: 4 is hasRelays, 11 relayTethering, 12 hasSubHood, 13 subHoodTethering,
        // 14 endHoodPolarity and 15 endHoodEntrance. Bits 10 and 9 give relayCount. Example: 0x9010
        // sets hasRelays, hasSubHood and endHoodEntrance.
        this.statusWord = typedBytes;

        this.hasRelays = HelpMethods.isBitSet(typedBytes, 4);
        this.subHoodTethering = HelpMethods.isBitSet(typedBytes, 13);
        this.endHoodPolarity = HelpMethods.isBitSet(typedBytes, 14);
        this.hasSubHood = HelpMethods.isBitSet(typedBytes, 12);
        this.endHoodEntrance = HelpMethods.isBitSet(typedBytes, 15);
        this.relayTethering = HelpMethods.isBitSet(typedBytes, 11);
        this.relayCount = HelpMethods.packBits(typedBytes, RELAY_COUNT_BITS);
    }


    public int getTimeout()
    {
        return timeout;
    }

    public void setPercent(byte percent)
    {
        int t = percent & 0xFF;
        // Valid values are stored inverted: 30 becomes 70, 0 becomes 100 and 100 becomes 0; 101 or
        // any negative byte stores 127.
        this.percent = (byte)(((t < 0) || (t > 100)) ? 127 : 100 - percent);
    }

    public void setCapacity(int capacity)
    {
        long res = capacity & 0xFFFF;

        if ((res < 0) || (res > Integer.MAX_VALUE))
        {
            this.capacity = Integer.MAX_VALUE;
        }
        else
        {
            this.capacity = capacity;
        }
    }

    /**
     * All fields are compared except endHoodEntrance, subHoodTethering, endHoodPolarity, hasSubHood,
     * subHood and hoodLockLogic. hashCode uses the same set, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if ((o == null) || (Telemetry0.class != o.getClass()))
        {
            return false;
        }

        final Telemetry0 t = (Telemetry0)o;

        if (statusWord != t.statusWord)
        {
            return false;
        }

        if (mode != t.mode)
        {
            return false;
        }

        if (percent != t.percent)
        {
            return false;
        }

        if (beaconSensitivity != t.beaconSensitivity)
        {
            return false;
        }


        if (offset != t.offset)
        {
            return false;
        }

        if (limit != t.limit)
        {
            return false;
        }

        if (state != t.state)
        {
            return false;
        }

        if (voltage != t.voltage)
        {
            return false;
        }

        if (code !=t.code)
        {
            return false;
        }

        if (count != t.count)
        {
            return false;
        }

        if (total != t.total)
        {
            return false;
        }


        if (capacity != t.capacity)
        {
            return false;
        }

        if (hasRelays != t.hasRelays)
        {
            return false;
        }

        if (relayTethering != t.relayTethering)
        {
            return false;
        }


        if (timeout != t.timeout)
        {
            return false;
        }

        if (relayCount != t.relayCount)
        {
            return false;
        }

        // ArrayList.equals compares relays pairwise with RadioRelay.equals, which RadioRelay does
        // not override, so elements match only as the same instances. A copy made by the copy
        // constructor matches its source, but two separate parses of identical bytes do not.
        return relays == null ? t.relays == null : relays.equals(t.relays);

    }

    public int getHoodLockLogic()
    {
        return hoodLockLogic;
    }

    public void setBeaconSensitivity(byte beaconSensitivity)
    {
        int t = (beaconSensitivity & 0xFF);
        // Values 0 to 7 are stored inverted as 7 minus the value, so 2 becomes 5; 8 or a negative
        // byte stores 127.
        this.beaconSensitivity = (byte)((t < 0) || (t > 7) ? 127 : 7 - beaconSensitivity);
    }

    public void setCount(int count)
    {
        long res = count & 0xFFFF;

        if ((res < 0) || (res > Integer.MAX_VALUE))
        {
            this.count = Integer.MAX_VALUE;
        }
        else
        {
            this.count = count;
        }
    }


    public byte getState()
    {
        return state;
    }

    public void setCode(byte code)
    {
        // Only 0, 1 and 2 are kept; anything else, such as 3 or -1, is stored as (byte)128, which
        // is -128.
        this.code = (byte)(((code & 0xFF) < 0) || ((code & 0xFF) > 2) ? 128 : code);
    }

    public void setTotal(int total)
    {
        long res = total & 0xFFFF;

        if ((res < 0) || (res > Integer.MAX_VALUE))
        {
            this.total = Integer.MAX_VALUE;
        }
        else
        {
            this.total = total;
        }
    }


    public byte getOffset()
    {
        return offset;
    }


    @Override
    public int hashCode()
    {
        int result = 0;

        // Each field is folded in with multiplier 31, and int overflow wraps; byte fields widen
        // with their sign, so a stored -128 adds -128.
        result = result * 31 + (int)statusWord;
        result = result * 31 + (int)mode;
        result = result * 31 + (int)percent;
        result = result * 31 + (int)beaconSensitivity;
        result = result * 31 + (int)offset;
        result = result * 31 + (int)limit;
        result = result * 31 + (int)state;
        result = result * 31 + voltage;
        result = result * 31 + (int)code;
        result = result * 31 + count;
        result = result * 31 + total;
        result = result * 31 + capacity;
        result = result * 31 + (hasRelays ? 1 : 0);
        result = result * 31 + (relayTethering ? 1 : 0);
        result = result * 31 + timeout;
        // ArrayList.hashCode mixes the relays' identity-based hashes, which matches the identity
        // comparison in equals.
        result = result * 31 + (relays == null ? 0 : relays.hashCode());
        result = result * 31 + relayCount;

        return result;
    }


    public ArrayList<RadioRelay> getRelays()
    {
        return relays;
    }


    public byte getPercent()
    {
        return percent;
    }

    public byte getBeaconSensitivity()
    {
        return beaconSensitivity;
    }


    public int getStatusWord()
    {
        return statusWord;
    }


    public byte getCode()
    {
        return code;
    }


    public SubHoodModule getSubHood()
    {
        return subHood;
    }


    public int getCapacity()
    {
        return capacity;
    }


    public int getCount()
    {
        return count;
    }


    public int getTotal()
    {
        return total;
    }


    public boolean isEndHoodPolarity()
    {
        return endHoodPolarity;
    }

    public boolean isEndHoodEntrance()
    {
        return endHoodEntrance;
    }

    public boolean hasRelays()
    {
        return hasRelays;
    }

    public boolean hasSubHood()
    {
        return hasSubHood;
    }

    public boolean isSubHoodTethering()
    {
        return subHoodTethering;
    }

    public boolean isRelayTethering()
    {
        return relayTethering;
    }
}
