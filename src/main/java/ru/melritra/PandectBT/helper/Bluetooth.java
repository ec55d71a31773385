/*
 * Two small lookups for the connection code: a display name for a device, and a characteristic
 * search over discovered services.
 */
package ru.melritra.PandectBT.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public final class Bluetooth
{
    /**
     * The advertised name, or the address when the device has no name.
     */
    public static String getDeviceName(BluetoothDevice device)
    {
        String name = device.getName();
        // An empty name is treated like a missing one.
        return name != null && !name.isEmpty() ? name : device.getAddress();
    }

    /**
     * The first characteristic with this UUID in any of the services, or null if none has it.
     */
    public static BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> services, UUID uuid)
    {
        // Services are searched in list order, so when several hold the UUID the earliest one
        // wins.
        for (BluetoothGattService service : services)
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null)
                return characteristic;
        }
        return null;
    }
}
