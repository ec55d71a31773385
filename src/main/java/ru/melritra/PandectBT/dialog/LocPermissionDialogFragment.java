/*
 * Explains why location access is needed and lets the user either start the system permission
 * request or give up. OK asks for fine and coarse location through ActivityCompat and closes the
 * dialog; Cancel shows an error toast and finishes the host activity. It extends the platform
 * android.app.DialogFragment, not the AndroidX one.
 */
package ru.melritra.PandectBT.dialog;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import ru.melritra.PandectBT.R;

public class LocPermissionDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment's own flag is the one the dialog gets.
        setCancelable(false);
        builder.setMessage(getString(R.string.text_permission_location));
        builder.setPositiveButton(getString(R.string.text_button_ok),
                (DialogInterface dialog, int which) -> {
                    // The result comes back to the host activity's onRequestPermissionsResult with
                    // request code 12314, so that handler has to check for the same number.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            12314
                    );
                    dismiss();
                }
        );

        builder.setNegativeButton(getString(R.string.text_button_cancel),
                (DialogInterface dialog, int which) -> {
                    Toast.makeText(getActivity(), R.string.error_fine_gps_denied,
                            Toast.LENGTH_LONG).show();
                    // Finishing the activity also takes this dialog down, so dismiss is not called
                    // here.
                    getActivity().finish();
                }
        );


        return builder.create();
    }
}
