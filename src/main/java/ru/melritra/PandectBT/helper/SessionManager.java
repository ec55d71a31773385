/*
 * Keeps the connected-device session in the private preferences file "AndroidBLE". It stores a
 * logged-in flag, the current device's address and name, a connection state, and the set of every
 * address that has logged in; all keys except the flag come from Units. login records the device
 * and adds it to the saved set. Every write uses apply, which updates the in-memory values at once
 * and writes to disk in the background.
 */
package ru.melritra.PandectBT.helper;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import ru.melritra.PandectBT.DTO.SessionDevice;
import ru.melritra.PandectBT.activity.search.ActivityConnect;

public class SessionManager {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    int counter = 0;

    public SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("AndroidBLE", 0);
        editor = prefs.edit();
    }

    //получаем данные из настроек
    public String getSessionValue(String key) {
        if (prefs != null) {
            if (prefs.contains(key)) {
                return prefs.getString(key, null);
            }
        }
        return null;
    }

    //очищаем значение, сохранённое под адресом текущего устройства
    public void clearDeviceAddress() {
        String address = getDeviceAddress();
         // putString with null removes the key, so this deletes the entry keyed by the address
         // string itself. The address stored under DEVICE_ADR stays.
         editor.putString(address, null);
        editor.apply();
    }

    //Собственно авроризация на уровне Shared preference
    public void login(String device_address,String device_name) {
        editor.putBoolean("IsLoggedIn", true);
        editor.putString(Units.getInstance().DEVICE_ADR, device_address);
        editor.putString(Units.getInstance().DEVICE_NAME, device_name);
        editor.apply();
        // Queues its own apply. Both writes are visible at once to reads through this prefs
        // object.
        addSavedDevice(device_address);

    }

    public void saveDevices(Set<String> devices) {
        editor.putStringSet(Units.getInstance().SAVED_DEVICES, devices);
        editor.apply();
    }

    public String getDeviceAddress() {
        String device_address="";
        if (prefs != null) {
            // Returns an empty string, not null, when no address is stored.
            if (prefs.contains(Units.getInstance().DEVICE_ADR)) device_address = prefs.getString(Units.getInstance().DEVICE_ADR,"");
        return device_address;
        }
        return device_address;
    }

    public void addSavedDevice(String deviceid){
        Set<String> devices =getSavedDevices();
        boolean exist=false;
        if(devices!=null&&!devices.isEmpty()) {
            // копия, так как набор из SharedPreferences изменять нельзя
            devices = new HashSet<>(devices);
            for(String _id:devices){
                // The comparison ignores case. Example: with {"AA:BB"} saved, adding "aa:bb"
                // leaves the set unchanged, while "AA:CC" is added.
                if(_id.equalsIgnoreCase(deviceid)){
                    exist=true;
                    break;
                }
            }
            if(!exist) devices.add(deviceid);
        }else {
            devices = new HashSet<>();
            devices.add(deviceid);
        }
        editor.putStringSet(Units.getInstance().SAVED_DEVICES, devices);
        editor.apply();
    }

    public void saveValue(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public SessionDevice getSessionDevice(){
        if (prefs != null&&prefs.contains(Units.getInstance().DEVICE_ADR)) {
        String name,adr;
        // name is null after logout, which removes the name but keeps the address, so the device
        // is still returned.
        name = prefs.getString(Units.getInstance().DEVICE_NAME, null);
            adr = prefs.getString(Units.getInstance().DEVICE_ADR, null);
         return new SessionDevice(name,adr);
        }
    return null;
    }

    public Set<String> getSavedDevices() {
        // Returns the stored set or null. Callers must copy it before changing it.
        return prefs.getStringSet(Units.getInstance().SAVED_DEVICES, null);
    }

// CHECK LOGIN STATUS

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }

// LOGOUT FROM DEVICE
    public void logout() {
        // Clears the flag and the name and marks the state disconnected, then starts
        // ActivityConnect. CLEAR_TASK takes effect only together with NEW_TASK, and NEW_TASK also
        // allows starting from a context that is not an Activity.
        editor.putBoolean("IsLoggedIn", false);
        editor.putString(Units.getInstance().DEVICE_NAME, null);
        editor.putInt(Units.getInstance().DEVICE_STATE, BluetoothProfile.STATE_DISCONNECTED);
        editor.apply();

        //go to activity select Device
        Intent i = new Intent(context, ActivityConnect.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
// Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting connect Activity
        context.startActivity(i);
    }


}
