/*
 * Same shape as the beacon serial structure: a header and a body byte array, kept by reference
 * without length or null checks.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

public class RelaySerialStructureData implements Serializable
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
