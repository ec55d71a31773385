package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * The four payload fields are package-private, so other classes in this package can read or write
 * them without the setters. The three setReserved methods discard their arguments.
 */
public class ManufactureData implements Serializable
{
    byte[] payloadA;
    byte[] payloadB;
    byte[] payloadC;
    byte[] payloadD;

    public void setReservedCount(int count) {
    }

    public void setReservedBytes(byte[] data) {
    }

    public void setReservedFlag(int value) {
    }

    public void setPayloadA(byte[] payload)
    {
        this.payloadA = payload;
    }

    public void setPayloadB(byte[] payloadB)
    {
        this.payloadB = payloadB;
    }

    public void setPayloadC(byte[] payloadC)
    {
        this.payloadC = payloadC;
    }

    public void setPayloadD(byte[] payloadD)
    {
        this.payloadD = payloadD;
    }

    public byte[] getPayloadA()
    {
        return payloadA;
    }


    public byte[] getPayloadB()
    {
        return payloadB;
    }


    public byte[] getPayloadC()
    {
        return payloadC;
    }


    public byte[] getPayloadD()
    {
        return payloadD;
    }


}
