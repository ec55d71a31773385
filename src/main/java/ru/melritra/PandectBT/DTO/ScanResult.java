/*
 * Keeps the service UUID list and the manufacturer data from a parsed advertisement, and its
 * getters return those same instances. Unlike FoundDevice, it does not implement Serializable.
 */
package ru.melritra.PandectBT.DTO;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

public class ScanResult
{
    private List<ParcelUuid> serviceUuids;

    private SparseArray<byte[]> manufacturerData;

    /**
     * Only the service UUIDs and the manufacturer data are kept; the other arguments are ignored.
     */
    public ScanResult(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData,
                      Map<ParcelUuid, byte[]> serviceData, int advertisingFlags, int txPowerLevel, String deviceName, byte[] bytes)
    {
        this.serviceUuids = serviceUuids;
        this.manufacturerData = manufacturerData;
    }

    public SparseArray<byte[]> getManufacturerData()
    {
        return manufacturerData;
    }


    public List<ParcelUuid> getServiceUuids()
    {
        return serviceUuids;
    }
}
