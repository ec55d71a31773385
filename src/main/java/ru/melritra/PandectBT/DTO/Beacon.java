/*
 * Serializable holder for one beacon's fields, with public size constants for its major, interval,
 * flags and payload parts. equals and hashCode cover major, interval, flags and payload, comparing
 * the payload by content. minor is left out, so two beacons that differ only in minor compare
 * equal and hash alike.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;
import java.util.Arrays;

public class Beacon implements Serializable
{
    public static int SIZE_MAJOR    = 4;
    public static int SIZE_INTERVAL = 2;
    public static int SIZE_FLAGS    = 1;
    public static int SIZE_PAYLOAD  = 6;


    private byte flags;
    private int    major;
    private int    interval;

    private int    minor;
    private byte[] payload;

    public void setFlags(byte flags)
    {
        this.flags = flags;
    }

    public void setMajor(int major)
    {
        this.major = major;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }


    public byte[] getPayload()
    {
        return payload;
    }


    public void setMinor(int minor)
    {
        this.minor = minor;
    }

    public int getMajor()
    {
        return major;
    }

    public void setInterval(int interval)
    {
        this.interval = (interval & 0xffff) < 0 ? Integer.MAX_VALUE : interval;
    }


    public int getMinor()
    {
        return minor;
    }


    public byte getFlags()
    {
        return flags;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == null)
        {
            return false;
        }
        else if (Beacon.class == o.getClass())
        {
            Beacon b = (Beacon)o;
            if (major != b.major)
            {
                return false;
            }
            if (interval != b.interval)
            {
                return false;
            }
            if (flags != b.flags)
            {
                return false;
            }
            // Arrays.equals compares payload contents; two null payloads count as equal.
            if (!(Arrays.equals(payload, b.payload)))
            {
                return false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    public int getInterval()
    {
        return interval;
    }


    @Override
    public int hashCode()
    {
        // Built from the same four fields as equals, with Arrays.hashCode giving 0 for a null
        // payload, so equal beacons always hash alike.
        int result = 0;

        result = result * 31 + major;
        result = result * 31 + interval;
        result = result * 31 + flags;
        result = result * 31 + Arrays.hashCode(payload);

        return result;
    }
}
