package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * Holds data and version by reference as passed; setReservedFlag discards its argument.
 */
public class BeaconManufactureData implements Serializable
{
    private byte[] data;
    private byte[] version;

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setVersion(byte[] version)
    {
        this.version = version;
    }

    public byte[] getVersion()
    {
        return version;
    }

    public void setReservedFlag(int flag)
    {
        // no-op
    }
}
