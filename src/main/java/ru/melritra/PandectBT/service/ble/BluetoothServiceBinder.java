/*
 * Binder returned to bound clients, which call getService to reach the BluetoothControlService
 * instance given at construction.
 */
package ru.melritra.PandectBT.service.ble;

import android.os.Binder;

public class BluetoothServiceBinder extends Binder {
    BluetoothControlService service;

    public BluetoothServiceBinder(BluetoothControlService service) {
        this.service = service;
    }

    public BluetoothControlService getService() {
        return service;
    }
}
