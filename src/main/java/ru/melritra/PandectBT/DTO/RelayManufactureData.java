package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * Holds data and extra by reference as passed; setReservedFlag discards its argument.
 */
public class RelayManufactureData implements Serializable
{
    private byte[] data;
    private byte[] extra;

    public void setReservedFlag(int flag) {
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setExtra(byte[] extra)
    {
        this.extra = extra;
    }

    public byte[] getExtra()
    {
        return extra;
    }
}
