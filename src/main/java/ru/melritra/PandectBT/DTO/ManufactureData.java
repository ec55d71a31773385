package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * The four array fields are package-private, so other classes in this package can read or write
 * them without the setters. The three setReserved methods discard their arguments.
 */
public class ManufactureData implements Serializable
{
    byte[] serialNumber;
    byte[] firmwareType;
    byte[] model;
    byte[] firmwareVersion;

    public void setReservedCount(int count) {
    }

    public void setReservedBytes(byte[] data) {
    }

    public void setReservedFlag(int value) {
    }

    public void setSerialNumber(byte[] serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public void setFirmwareType(byte[] firmwareType)
    {
        this.firmwareType = firmwareType;
    }

    public void setModel(byte[] model)
    {
        this.model = model;
    }

    public void setFirmwareVersion(byte[] firmwareVersion)
    {
        this.firmwareVersion = firmwareVersion;
    }

    public byte[] getSerialNumber()
    {
        return serialNumber;
    }


    public byte[] getFirmwareType()
    {
        return firmwareType;
    }


    public byte[] getModel()
    {
        return model;
    }


    public byte[] getFirmwareVersion()
    {
        return firmwareVersion;
    }


}
