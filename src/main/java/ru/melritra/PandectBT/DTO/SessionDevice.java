/*
 * Pairs a device name with its address, both fixed at construction; there are no setters and no
 * equals override, so instances compare by identity.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

/**
 * An Entity for holding device related data
 */
public class SessionDevice implements Serializable
{
    private String name;
    private String address;

    public SessionDevice(String name, String address)
    {
        this.name    = name;
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }

    public String getName()
    {
        return name;
    }

}
