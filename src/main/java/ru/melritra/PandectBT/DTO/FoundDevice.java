/*
 * Bundles a discovered Bluetooth device with its signal strength and integer-keyed scan record
 * entries. There are no setters, but getScanRecord returns the stored SparseArray itself, so edits
 * to it change this object.
 */
package ru.melritra.PandectBT.DTO;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.io.Serializable;

public class FoundDevice implements Serializable
{
    private BluetoothDevice             device;
    private SparseArray<byte[]>         scanRecord;
    private int rssi;

    public FoundDevice(final BluetoothDevice device, final int rssi, final SparseArray<byte[]> scanRecord)
    {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public SparseArray<byte[]> getScanRecord()
    {
        return scanRecord;
    }

    public int getRssi()
    {
        return rssi;
    }
}
