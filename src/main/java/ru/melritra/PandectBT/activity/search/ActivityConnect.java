/*
 * Each resume goes through the same checks in order: Bluetooth on, then location permission, then
 * startScan, which lists the saved addresses and starts the scan. Each pause stops the scan, and a
 * denied permission closes the screen. The list mixes two entry types, and every handler first
 * maps an entry to its BluetoothDevice. Only scanned entries carry a record, so only they can lead
 * to the update screen.
 */
package ru.melritra.PandectBT.activity.search;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.melritra.PandectBT.DTO.FoundDevice;
import ru.melritra.PandectBT.DTO.ScanResult;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.AbstractSupportBluetoothServiceActivity;
import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.activity.load.UpdateActivity;
import ru.melritra.PandectBT.adapter.FoundDeviceAdapter;
import ru.melritra.PandectBT.dialog.DeviceMainInfoDialog;
import ru.melritra.PandectBT.dialog.LocPermissionDialogFragment;
import ru.melritra.PandectBT.helper.Bluetooth;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.converter.Converter;

/**
 * Device search: lists the saved devices as offline entries and the matching devices found by a
 * BLE scan. Selecting a device logs in to it, or opens the update screen for a device in loading
 * mode.
 */
public class ActivityConnect extends AbstractSupportBluetoothServiceActivity implements FoundDeviceAdapter.OnDeviceButtonListener
{
    /**
     * Also used as the fragment tag of both dialogs shown here.
     */
    private static final String TAG = "ActivityConnect";

    /**
     * Holds BluetoothDevice entries for saved devices and FoundDevice entries for scan results.
     */
    private FoundDeviceAdapter adapter;
    private ProgressBar progressScan;
    /**
     * The location dialog is shown at most once for this screen instance; later resumes without
     * the permission do nothing.
     */
    private boolean permissionAsked;

    /**
     * Called on a binder thread, so the list is updated on the UI thread.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) ->
    {
        // A null parse result and a record that does not match both stop here, so nothing is
        // listed for them.
        ScanResult result = Converter.parseScanRecord(scanRecord);
        if (result == null || !HelpMethods.isScanResultMatch(result))
            return;
        // The manufacturer data entry for 0xFFFF is parsed and kept together with the device and
        // its signal strength.
        FoundDevice foundDevice = new FoundDevice(device, rssi, Converter.parseManufacturerData(result.getManufacturerData().get(0xFFFF)));
        runOnUiThread(() -> adapter.addOrUpdateDevice(foundDevice));
    };

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_connect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without BLE the base class has already sent the user home.
        if (sessionManager == null)
        {
            finish();
            return;
        }
        // The layout is set only after the check, so a screen that finishes at once inflates
        // nothing.
        setContentView(getLayoutResId());
        setupToolbar(false);
        progressScan = findViewById(R.id.progress_scan);
        RecyclerView list = findViewById(R.id.list_devices);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FoundDeviceAdapter(this);
        adapter.setDeviceButtonListener(this);
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
        {
            // The result of this request is not read here. Coming back from the system prompt
            // resumes the screen, and this check runs again.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // The dialog requests the permission with code 12314; a grant resumes this screen,
            // which then scans.
            if (!permissionAsked)
            {
                permissionAsked = true;
                new LocPermissionDialogFragment().show(getFragmentManager(), TAG);
            }
        }
        else
        {
            startScan();
        }
    }

    @Override
    protected void onPause()
    {
        // The scan runs only while the screen is in front; the next resume starts it again with a
        // fresh list.
        bluetoothAdapter.stopLeScan(scanCallback);
        progressScan.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result comes from a cancelled request and counts as a denial. In either case
        // the screen closes, since it cannot scan.
        if (requestCode == 12314 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
        {
            Toast.makeText(this, R.string.error_fine_gps_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startScan()
    {
        // The list is rebuilt on each scan, so devices from an earlier scan that no longer
        // advertise drop out.
        adapter.clear();
        Set<String> saved = sessionManager.getSavedDevices();
        if (saved != null)
        {
            List<BluetoothDevice> devices = new ArrayList<>();
            // getRemoteDevice needs only the address, so saved devices are listed even when they
            // are out of range.
            for (String address : saved)
                devices.add(bluetoothAdapter.getRemoteDevice(address));
            adapter.addBluetoothDevices(devices);
        }
        adapter.notifyDataSetChanged();
        progressScan.setVisibility(View.VISIBLE);
        bluetoothAdapter.startLeScan(scanCallback);
    }

    private BluetoothDevice getDevice(Object entry)
    {
        // Entries are only of these two kinds; any other type would fail the cast.
        return entry instanceof FoundDevice ? ((FoundDevice) entry).getDevice() : (BluetoothDevice) entry;
    }

    @Override
    public void onItemClicked(View view, int position)
    {
        Object entry = adapter.getDevices().get(position);
        BluetoothDevice device = getDevice(entry);
        // Saved entries have no record, so they always take the login branch.
        SparseArray<byte[]> record = entry instanceof FoundDevice ? ((FoundDevice) entry).getScanRecord() : null;
        // Bit 0 of entry 17 is the device mode: 0 is loading mode, which is updated without a login.
        if (record != null && record.get(17) != null && HelpMethods.getBit(record.get(17)[0], 0) == 0)
        {
            // The search screen stays open here, so going back returns to it, while a login below
            // finishes it.
            startActivity(new Intent(this, UpdateActivity.class).putExtra("", device));
        }
        else
        {
            // The login keeps the address and the name, or the address when the device has no
            // name.
            sessionManager.login(device.getAddress(), Bluetooth.getDeviceName(device));
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onMoreInfoRequested(View view, int position)
    {
        Object entry = adapter.getDevices().get(position);
        // A saved entry is wrapped with signal strength 0 and no record, so the dialog always gets
        // a FoundDevice.
        FoundDevice foundDevice = entry instanceof FoundDevice ? (FoundDevice) entry : new FoundDevice((BluetoothDevice) entry, 0, null);
        DeviceMainInfoDialog.newInstance(TAG, foundDevice).show(getSupportFragmentManager(), TAG);
    }

    /**
     * Removes the system bond, if any, and forgets the device.
     */
    @Override
    public void onUnboundRequested(View view, int position)
    {
        BluetoothDevice device = getDevice(adapter.getDevices().get(position));
        // Only a bonded device has a bond to remove. A failed call is only logged, and the device
        // is still forgotten below.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
        {
            try
            {
                // removeBond is a hidden API, so it is called through reflection.
                device.getClass().getMethod("removeBond").invoke(device);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The saved set is rebuilt without this address, and the case-insensitive compare also
        // drops a copy stored in other letter case.
        Set<String> saved = new HashSet<>();
        Set<String> stored = sessionManager.getSavedDevices();
        if (stored != null)
        {
            for (String address : stored)
            {
                if (!address.equalsIgnoreCase(device.getAddress()))
                    saved.add(address);
            }
        }
        sessionManager.saveDevices(saved);
        // The row leaves the list at once; a device that still advertises comes back with the next
        // scan.
        adapter.getDevices().remove(position);
        adapter.notifyItemRemoved(position);
    }
}
