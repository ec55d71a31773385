/*
 * Shows and edits device settings over a Bluetooth link: two switches mirror bits 2 and 3 of the
 * telemetry status word, and buttons send commands or open PIN and info dialogs. The host activity
 * must implement IServiceHandler; onAttach casts it, and every send goes through it. Replies
 * arrive as EventBus events on the main thread while the fragment is resumed, and handleMessage
 * routes them by header and code to update telemetry, the switches or the pending PIN. Connection
 * events switch to the update screen, and a parsed telemetry reply switches back to the settings
 * layout.
 */
package ru.melritra.PandectBT.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.Telemetry0;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.dialog.ChangePinCodeDialog;
import ru.melritra.PandectBT.dialog.SettingInfoDialogFragment;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.IServiceHandler;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.view.Pulse;

public class SettingFragment extends AbstractFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * Settings snapshot that the switches are drawn from; it stays null until a telemetry reply
     * parses, and while it is null the update screen stays up.
     */
    private Telemetry0 telemetry;
    /**
     * Last parsed telemetry reply; telemetry is built from it only when parsing gives a non-null
     * result.
     */
    private Telemetry0 receivedTelemetry;

    private IServiceHandler serviceHandler;
    private RelativeLayout mobilizerLayout;
    private RelativeLayout updateLayout;
    private Pulse pulse;

    private TextView connectionStateText;

    private SwitchCompat toModeSwitch;
    private SwitchCompat beaconAbsenceSwitch;

    /**
     * Value, 1 or 0, of whichever switch was toggled last; the 0x90 and 0x94 replies write it into
     * bit 2 or bit 3, so both switches share this one field.
     */
    private int switchState;
    /**
     * New PIN sent to the device and awaiting the 0x96 confirmation; null when no change is
     * pending.
     */
    private String pinCode;

    public void attachContext(Context context)
    {

    }

    private void handleMessage(Message message){
        // Only header value 0 goes through the code switch; any other header just redraws the
        // current state.
        switch (HelpMethods.bytesToUnsignedShort(message.getHeaderBytes())){
            case 0:
                switch (message.getCode()) {
                    case (byte)0x96:  // PIN code change confirmation
                        // The null check ignores a confirmation when no PIN change was started
                        // here, and clearing pinCode afterwards stops a repeated confirmation from
                        // saving again.
                        if (pinCode != null){
                            // Saved under the device address, replacing the old PIN that
                            // onActivityResult stored there.
                            Application.getSessionManager().saveValue(Application.getSessionManager().getDeviceAddress(), pinCode);
                            Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(R.string.action_change_pin), Toast.LENGTH_SHORT).show();
                            pinCode = null;
                        }
                        break;
                    case (byte)0x90:  // ModeTo
                        switch (switchState){
                            case 0x01:
                                // Records the change in bit 2, the same bit that updateSwitches
                                // and onCheckedChanged read for the mode switch, so the local
                                // status word matches the device without a new telemetry read.
                                telemetry.setStatusWord(HelpMethods.withBit(telemetry.getStatusWord(), 2, true));break;
                            case 0x00:
                                telemetry.setStatusWord(HelpMethods.withBit(telemetry.getStatusWord(), 2,false));
                        }
                        break;
                    case (byte)0x94:  // Informing of lack of beacons
                        switch (switchState){
                            case 0x01:
                                // Same bookkeeping as above, but for bit 3, which backs the
                                // beacon-absence switch.
                                telemetry.setStatusWord(HelpMethods.withBit(telemetry.getStatusWord(), 3, true));break;
                            case 0x00:
                                telemetry.setStatusWord(HelpMethods.withBit(telemetry.getStatusWord(), 3, false));
                        }
                        break;
                    case (byte)0x8D:  // Mobilizer date reset
                        Toast.makeText(getActivity(), getActivity().getString(R.string.text_mobilizer_date_reset), Toast.LENGTH_SHORT).show();
                        // Asks again with the same request that onResume and the refresh button
                        // send when the device is ready.
                        serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});
                        break;
                    case (byte)0x8B: //  Mobilizer date save confirmation
                        // Shows the settings layout and stops the pulse animation before
                        // confirming the save.
                        mobilizerLayout.setVisibility(View.VISIBLE);
                        pulse.stop();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.text_mobilizer_date_save_toast), Toast.LENGTH_SHORT).show();
                        serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});
                        break;

                    case (byte)0x8C:
                        // A null parse returns without redrawing, so the screen stays as it was.
                        if ((receivedTelemetry = HelpMethods.parseTelemetry0(message.getResponseBytes())) != null){
                            // telemetry is rebuilt through the Telemetry0 constructor from the
                            // parsed value, and the redraw then swaps the update screen for the
                            // settings layout.
                            telemetry = new Telemetry0(receivedTelemetry);
                            refreshMainView();
                        }
                        else
                            return;
                        break;

                    default:
                        // Unknown codes under header 0 are dropped without a redraw.
                        return;
                }
                break;
            default:
                // Any nonzero header redraws from the current telemetry.
                refreshMainView();
        }
    }

    public static SettingFragment newInstance(Context context)
    {
        // The arguments bundle is empty; the context is used only here, for the title string.
        Bundle args = new Bundle();

        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);

        fragment.attachContext(context);
        fragment.setTitle(context.getString(R.string.item_setting));

        return fragment;
    }

    private void updateConnectionState()
    {
        // State 2 shows connected and state 1 shows connecting, and both keep the pulse running;
        // state 0 shows disconnected and stops it; any other value leaves the text unchanged.
        switch (serviceHandler.getLinkState()) {
            case 2:
                connectionStateText.setText(R.string.text_bl_state_connected);
                pulse.start();
                break;
            case 1:
                connectionStateText.setText(R.string.text_bl_state_connecting);
                pulse.start();
                break;

            case 0:
                connectionStateText.setText(R.string.text_bl_state_disconnected);
                pulse.stop();
                break;
            default:
        }
    }

    private void showUpdateScreen()
    {
        // Hides the settings layout until a telemetry reply calls refreshMainView to swap it back.
        mobilizerLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);
        updateConnectionState();
    }

    private boolean isDeviceReady()
    {
        // All four checks must pass: a session device, known services, a ready handler, and an
        // immobilizer state of exactly 1.
        return  serviceHandler.getSessionDevice() != null
                && serviceHandler.getServices() != null
                && serviceHandler.isReady()
                && serviceHandler.getImmobilizerState() ==  1;
    }

    private void initViews()
    {
        mobilizerLayout = (RelativeLayout) rootView.findViewById(R.id.layout_main_mob);
        updateLayout    = (RelativeLayout) rootView.findViewById(R.id.layout_update);

        connectionStateText = (TextView) rootView.findViewById(R.id.text_connection_state);
        pulse = new Pulse(rootView, R.id.bluetooth_update_button, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the device is ready, a tap requests data; when the link is down, it starts
                // a connection; while connecting, the tap does nothing.
                if (isDeviceReady())
                    serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});
                else if (serviceHandler.getLinkState() == 0)
                    serviceHandler.connect();
            }
        });
        ((RelativeLayout) rootView.findViewById(R.id.layout_change_pin)).setOnClickListener(this);

        toModeSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_indication_to_mode);
        toModeSwitch.setOnCheckedChangeListener(this);

        beaconAbsenceSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_indication_beacon_absence);
        beaconAbsenceSwitch.setOnCheckedChangeListener(this);

        ((ImageView) rootView.findViewById(R.id.img_set_info_change_pin)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.img_set_info_indication_to_mode)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.img_set_info_indication_beacon_absence)).setOnClickListener(this);

        Button button = (Button) rootView.findViewById(R.id.butt_save_mobilizer);
        button.setOnClickListener(this);
        button.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
    }

    private void updateSwitches()
    {
        // Before the first telemetry reply, the switches keep whatever state they already had.
        if (telemetry != null)
        {
            int mode = telemetry.getStatusWord();

            // setChecked fires onCheckedChanged, but the bit already equals the new checked state
            // there, so no command is sent back.
            toModeSwitch.setChecked(HelpMethods.isBitSet(mode, 2));
            beaconAbsenceSwitch.setChecked(HelpMethods.isBitSet(mode, 3));
        }
    }

    private void refreshMainView()
    {
        // With no telemetry yet, the update layout stays visible so the user can connect or retry.
        if (telemetry != null)
        {
            mobilizerLayout.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.GONE);
            pulse.stop();

            updateSwitches();
        }
        else
        {
            mobilizerLayout.setVisibility(View.GONE);
            updateLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped on detach together with the activity it was cast from in onAttach.
        serviceHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        // initViews needs the handler, which onAttach sets before this runs; without the handler
        // the views are left unbound.
        if (serviceHandler != null)
        {
            initViews();
        }

        return rootView;
    }

    // Sends the new PIN code chosen in the change-PIN dialog
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is the layout id that onClick set on the change-PIN dialog, so only
        // that dialog's result is handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == R.id.layout_change_pin) {
            pinCode = data.getStringExtra(ChangePinCodeDialog.NEW_PIN_KEY);
            // The old PIN is stored for the device address now; the new one is stored only after
            // the device confirms with 0x96 in handleMessage.
            Application.getSessionManager().saveValue(Application.getSessionManager().getDeviceAddress(), data.getStringExtra(ChangePinCodeDialog.OLD_PIN_KEY));
            // The new PIN goes out as bytes converted from its hex string, under command 0x16.
            serviceHandler.sendData((byte) 0x16, HelpMethods.hexStringToBytes(pinCode));
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host activity that does not implement IServiceHandler fails here, with a message
            // naming that activity.
            serviceHandler = (IServiceHandler) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement IServiceHandler");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering before the request is sent means the reply event can be received.
        EventBus.getDefault().register(this);
        if (isDeviceReady())
            serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});

        // Each resume starts on the update screen; a telemetry reply then switches to the settings
        // layout.
        showUpdateScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean isChecked)
    {
        switch (b.getId())
        {
            case R.id.switch_indication_to_mode:
                // Stored before sending, so the reply handler knows which value to write into the
                // status word.
                switchState = (byte) (isChecked ? 1 : 0);
                // A command is sent only when the switch differs from the stored bit, so
                // programmatic updates from updateSwitches send nothing, and toggles made before
                // any telemetry send nothing either.
                if (telemetry != null)
                    if (HelpMethods.isBitSet(telemetry.getStatusWord(), 2) != isChecked)
                        serviceHandler.sendData((byte) 0x10, new byte[]{});

                break;
            case R.id.switch_indication_beacon_absence:
                switchState = (byte) (isChecked ? 1 : 0);
                if (telemetry != null)
                    if (HelpMethods.isBitSet(telemetry.getStatusWord(), 3) != isChecked)
                        serviceHandler.sendData((byte) 0x14, new byte[]{});
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        DialogFragment dialog;
        Context appContext = Application.getAppContext();
        int requestCode, titleId;

        switch (v.getId())
        {
            case R.id.butt_save_mobilizer:
                // Returns before the dialog code below; the 0x8B reply later shows the settings
                // layout and confirms the save.
                serviceHandler.sendData((byte) 0x0b, new byte[0]);
                return;

            case R.id.layout_change_pin:
                dialog = ChangePinCodeDialog.newInstance(Application.getAppContext().getString(R.string.setting_change_pin));
                titleId = R.string.setting_change_pin; requestCode = R.id.layout_change_pin;
                break;

            case R.id.img_set_info_change_pin:
                dialog = SettingInfoDialogFragment.newInstance(
                        appContext.getString(R.string.setting_change_pin),
                        appContext.getString(R.string.setting_info_change_pin)
                );
                titleId = R.string.setting_change_pin; requestCode = R.id.img_set_info_change_pin;
                break;

            case R.id.img_set_info_indication_to_mode:
                dialog = SettingInfoDialogFragment.newInstance(
                        appContext.getString(R.string.setting_indication_to_mode),
                        appContext.getString(R.string.setting_info_alarm_mode_to)
                );
                titleId = R.string.setting_indication_to_mode;
                requestCode = R.id.img_set_info_indication_to_mode;
                break;

            case R.id.img_set_info_indication_beacon_absence:
                dialog = SettingInfoDialogFragment.newInstance(
                        appContext.getString(R.string.setting_indication_beacon_absence),
                        appContext.getString(R.string.setting_info_alarm_out_token)
                );
                titleId = R.string.setting_indication_beacon_absence;
                requestCode = R.id.img_set_info_indication_beacon_absence;
                break;
                default:
                    return;
        }

        // Setting this fragment as target routes the dialog result to onActivityResult with the
        // chosen request code.
        dialog.setTargetFragment(this, requestCode);
        // The title string also serves as the fragment manager tag.
        dialog.show(getFragmentManager(), Application.getAppContext().getString(titleId));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCOMUpdate(ServiceUpdateEvent event)
    {
        // Unknown actions leave step at -1 and change nothing.
        int step = -1;
        switch (event.getAction()) {
            case "try_connect": {step = 0; break;}
            case "gat_connected": {step = 1; break;}
            case "gat_disconnected": {step = 2; break;}
            case "com_port": {step = 3; break;}
            case "dev_state": {step = 4; break;}
        }

        switch (step) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Every connection change returns to the update screen until fresh telemetry
                // arrives.
                showUpdateScreen();
                break;

            case 4:
                // A device-state event requests data only once isDeviceReady passes.
                if (isDeviceReady())
                    serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedData(ReceiveDateEvent event)
    {
        switch (event.getAction()) {
            // Outgoing-message echoes are ignored; only received events with a non-null message
            // reach handleMessage.
            case "send_message":
                break;
            case "receive_message":
                if (event.getMessage() != null)
                    handleMessage(event.getMessage());
                break;
        }
    }
}
