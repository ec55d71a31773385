package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * Like its Beacon and Relay counterparts, this class is Serializable. Its arrays are held by
 * reference.
 */
public class SubHoodSerialStructureData implements Serializable
{
    private byte[] header;
    private byte[] body;

    public void setHeader(byte[] header)
    {
        this.header = header;
    }

    public byte[] getHeader()
    {
        return header;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public byte[] getBody()
    {
        return body;
    }
}
