/*
 * Holds one relay's raw value, enabled state, mode, level and data. computeFlags derives flags
 * from value and enabled, so it must run after both are set; getFlags returns 0 before the first
 * call.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

public class RadioRelay implements Serializable
{
    public static int OFFSET_BASE = 0;
    private int value;
    private int flags;
    public static int SIZE_WORD = 4;

    public static int SIZE_A = 1;

    public static int SIZE_B = 1;

    public static int SIZE_C = 2;

    public static int SIZE_LONG = 6;




    private boolean enabled;
    private byte mode;
    private int level;

    private byte[] data;


    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }


    public void setLevel(int level)
    {
        this.level = (level & 0xffff) < 0 ? 0 : level;
    }


    public int getFlags()
    {
        return flags;
    }


    public byte getMode()
    {
        return mode;
    }

    public int getValue()
    {
        return value;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    // bit 0 of value stays, bits 1-2 move to bits 2-3, bit 1 holds the enabled state
    public void computeFlags()
    {
        // Example: value 7 gives 1 | (6 << 1) = 13, and with enabled true 13 | 2 = 15; bits of
        // value above bit 2 are dropped.
        flags = ((value & 1) | ((value & 6) << 1));

        if (enabled)
        {
            flags |= 2;
        }
    }
}
