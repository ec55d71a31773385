/*
 * For every broadcast it receives, starts BluetoothControlService when the session reports a
 * logged-in user; otherwise it only logs the stored device address, or a placeholder when none is
 * saved.
 */
package ru.melritra.PandectBT.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(BluetoothControlService.TAG, "Try to connect from receiver");
        // The login check is the only gate, so the service is started again on each broadcast
        // while logged in.
        if(Application.getSessionManager().isLoggedIn()) {
            Intent intentForService = new Intent(context, BluetoothControlService.class);
            context.startService(intentForService);
        }else{
            Log.d(BluetoothControlService.TAG, "Nooo: " + (Application.getSessionManager().getDeviceAddress() != null
                    ? Application.getSessionManager().getDeviceAddress() : "Address is null"));
        }
    }
}
