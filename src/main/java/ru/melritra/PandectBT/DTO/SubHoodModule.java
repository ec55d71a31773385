/*
 * Decoded state of a sub-hood module. Telemetry0.parseSubHood fills it from a byte block laid out
 * by the constants here: the little-endian word at offset 0 goes to decodeFlags, the two bytes at
 * offset 4 become the signal, and the byte at offset 6 becomes the voltage. status and payload
 * change only through their setters.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

import ru.melritra.PandectBT.helper.HelpMethods;

public class SubHoodModule implements Serializable
{
    private byte         status;
    private boolean      online;
    private boolean      secondaryFlag;
    private int          signal;
    private short        voltage;
    private byte[] payload;
    private int            bitValue;

    /**
     * Bit positions that decodeFlags hands to HelpMethods.packBits to produce bitValue.
     */
    public static int[] BIT_POSITIONS = new int[] { 3, 1, 0 };

    public static int BIT_FLAG_A = 0;
    public static int BIT_FLAG_B = 1;
    public static int BIT_FLAG_C = 3;
    public static int BIT_FLAG_D = 5;
    public static int BIT_FLAG_E = 6;
    public static int BIT_FLAG_F = 7;


    public static int WORD_LENGTH = 4;
    public static int WORD_OFFSET = 0;

    /**
     * Derived once at class initialisation, so SHORT_OFFSET is 4 and BYTE_INDEX is 4 + 2 = 6;
     * reassigning WORD_LENGTH or SHORT_LENGTH later does not move either of them.
     */
    public static int SHORT_OFFSET = WORD_LENGTH;
    public static int SHORT_LENGTH = 2;

    public static int BYTE_INDEX = WORD_LENGTH + SHORT_LENGTH;

    public void setStatus(byte status)
    {
        this.status = status;
    }

    public void setSignal(int signal)
    {
        this.signal = signal;
    }


    public void setVoltage(short voltage)
    {
        this.voltage = voltage;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public byte[] getPayload()
    {
        return payload;
    }


    public void decodeFlags(final int flags)
    {
        // Bit 0 of the flags word sets online and bit 1 sets secondaryFlag; for example, flags 0x3
        // sets both and 0x2 sets only secondaryFlag.
        online        = HelpMethods.isBitSet(flags, BIT_FLAG_A);
        secondaryFlag = HelpMethods.isBitSet(flags, BIT_FLAG_B);

        HelpMethods.isBitSet(flags, BIT_FLAG_C);
        HelpMethods.isBitSet(flags, BIT_FLAG_D);
        HelpMethods.isBitSet(flags, BIT_FLAG_E);
        HelpMethods.isBitSet(flags, BIT_FLAG_F);

        this.bitValue = HelpMethods.packBits(flags, BIT_POSITIONS);

    }

    public int getBitValue()
    {
        return bitValue;
    }


    public int getSignal()
    {
        return signal;
    }


    public short getVoltage()
    {
        return voltage;
    }


    public byte getStatus()
    {
        return status;
    }


    public boolean isOnline()
    {
        return online;
    }


    public boolean isSecondaryFlag()
    {
        return secondaryFlag;
    }
}
