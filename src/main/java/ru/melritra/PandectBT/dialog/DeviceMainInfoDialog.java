/*
 * Shows a scanned device's name, address and class label. When a scan record is present, it also
 * shows the device type and the pairing, mode and bond flags read from that record, plus the
 * device's bond state. All values come from the FoundDevice passed through the arguments, and each
 * label comes from a lookup table on the Units singleton. No EventBus subscription is made, so the
 * dialog stays open across connection changes until cancelled.
 */
package ru.melritra.PandectBT.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.FoundDevice;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.Units;

public class DeviceMainInfoDialog extends DialogFragment {

    /**
     * Restored from the arguments in onCreateDialog; it is null when the arguments carry no
     * device.
     */
    private FoundDevice device;

    public static DeviceMainInfoDialog newInstance(String tag, FoundDevice device) {
        DeviceMainInfoDialog dialog = new DeviceMainInfoDialog();
        Bundle args = new Bundle();
        args.putString("TAG", tag);
        args.putSerializable("device", device);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        getArguments().getString("TAG", "Unknown");
        device = (FoundDevice) getArguments().getSerializable("device");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_main_info, null);
        builder.setView(v);

        // Without a device, dismiss is requested and the builder goes on with only the cancel
        // button set.
        if(device != null){
            builder.setTitle(device.getDevice().getName());
            LinearLayout lManuf = v.findViewById(R.id.layout_manufacture);

            TextView type = v.findViewById(R.id.text_device_bl_type);
            // The class label is always the entry at 2, whatever the device.
            type.setText(Units.getInstance().deviceClassLabels.get(2));

            TextView address = v.findViewById(R.id.text_device_address);
            address.setText(device.getDevice().getAddress());

            // The manufacture section is visible only when there is a scan record, and only in
            // this branch are the five fields inside it filled.
            if(device.getScanRecord() != null){
                lManuf.setVisibility(View.VISIBLE);

                // Scan record entry 16 holds the device type, entry 17 the pairing/mode/bond state bits
                TextView deviceType = v.findViewById(R.id.text_device_type);
                // The first byte of entry 16 is the lookup key, with the label at 4 passed as the
                // default. A byte widens to int with sign extension, so a stored 0x85 is looked up
                // as -123.
                deviceType.setText(
                        Units.getInstance().deviceTypeLabels.get(
                                device.getScanRecord().get(16)[0],
                                Units.getInstance().deviceTypeLabels.get(4)));

                TextView pairingState = v.findViewById(R.id.text_status_pairing);
                // Bit 1 of the first byte of entry 17 selects the pairing label, with the label at
                // 2 as the default. For a byte of 0x05 (binary 101), bits 0 and 2 are set and bit
                // 1 is clear, so mode and bond read a set bit while pairing reads a clear one.
                pairingState.setText(
                        Units.getInstance().getPairingStatusLabels().get(
                                HelpMethods.getBit(device.getScanRecord().get(17)[0], 1),
                                Units.getInstance().getPairingStatusLabels().get(2)));

                TextView mode = v.findViewById(R.id.text_device_mode);
                // Mode uses bit 0 of the same byte and the same default index 2.
                mode.setText(
                        Units.getInstance().deviceModeLabels.get(
                                HelpMethods.getBit(device.getScanRecord().get(17)[0], 0),
                                Units.getInstance().deviceModeLabels.get(2)));

                TextView bond = v.findViewById(R.id.text_device_bond);
                // Bond status uses bit 2 of the same byte, again with the label at 2 as the
                // default.
                bond.setText(
                        Units.getInstance().getBondStatusLabels().get(
                                HelpMethods.getBit(device.getScanRecord().get(17)[0], 2),
                                Units.getInstance().getBondStatusLabels().get(2)));

                TextView mobileBounding = v.findViewById(R.id.text_mobile_bond);
                // Unlike the fields above, this label comes from the device object's bond state
                // rather than the scan record, and no default is passed.
                mobileBounding.setText(
                        Units.getInstance().getBondingLabels().get(device.getDevice().getBondState()));

            }else lManuf.setVisibility(View.GONE);
        }else dismiss();

        builder

                .setNegativeButton(Application.getAppContext().getString(R.string.text_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        });

        return builder.create();
    }
}
