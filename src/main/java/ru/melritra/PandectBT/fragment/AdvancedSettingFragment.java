/*
 * Shows and edits the advanced settings of a device reached through IServiceHandler, polling it on
 * a timer and redrawing the screen from each telemetry reply. A Timer sends a poll every
 * updatePeriod milliseconds. Replies arrive as EventBus events on the main thread, pass through
 * handleMessage and end in showTelemetry. Each setting row opens a dialog whose result comes back
 * through onActivityResult, is compared with the current telemetry, and is sent with sendCommand
 * only when it differs. sendCommand routes through a PIN dialog until one is confirmed and pauses
 * polling before each send, while lifecycle callbacks register, reset and stop this cycle.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.RadioRelay;
import ru.melritra.PandectBT.DTO.RelayManufactureData;
import ru.melritra.PandectBT.DTO.SubHoodManufactureData;
import ru.melritra.PandectBT.DTO.Telemetry0;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.dialog.ImportantSettingPinDialog;
import ru.melritra.PandectBT.dialog.RadioButtonDialogFragment;
import ru.melritra.PandectBT.dialog.SettingDialogFragment;
import ru.melritra.PandectBT.dialog.SettingInfoDialogFragment;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.IServiceHandler;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.view.Pulse;
import ru.melritra.PandectBT.view.RadioRelayView;
import ru.melritra.PandectBT.view.SubHoodView;

/**
 * Implements five listener interfaces, so clicks, the motion switch, the relay and sub-hood views
 * and the PIN dialog all call back into this one object, which owns the telemetry and the polling
 * timer. The view fields exist only after initViews, which onCreateView runs only when onAttach
 * has stored a service handler.
 */
public class AdvancedSettingFragment extends AbstractFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioRelayView.IRadioRelaySelected, ImportantSettingPinDialog.ISecureListener, SubHoodView.ISubHoodSelected {
    /**
     * Number of RadioRelayView slots. It matches the four views built in initViews, and
     * showTelemetry clears and hides that many slots before binding the ones the telemetry
     * reports.
     */
    private static int relayCount = 4;
    /**
     * Every view and every change check reads this value. handleMessage builds it from
     * rawTelemetry, and it stays null until the first parsed reply; while it is null,
     * showTelemetry falls back to resetView.
     */
    private Telemetry0 telemetry;
    /**
     * Result of parseTelemetry0 on the last telemetry reply. A failed parse sets this to null but
     * leaves telemetry as it was.
     */
    private Telemetry0 rawTelemetry;
    /**
     * Only one timer runs at a time: startUpdateTimer stops any previous one, and stopUpdateTimer
     * nulls the field, so a second stop does nothing.
     */
    private Timer updateTimer;
    /**
     * Milliseconds, used both as the first delay and as the repeat period, so the first poll goes
     * out 1.2 s after a start and then every 1.2 s.
     */
    private int updatePeriod = 1200;
    /**
     * Set in onAttach from the hosting context and cleared in onDetach. UpdateTimerTask checks it
     * for null because a timer tick can still run after detach.
     */
    private IServiceHandler serviceHandler;
    private TextView antihijackText, relayMotionSensitivityText, statusModeText, beaconDetectionThresholdText,
            batteryLowLevelText, beaconSensitivityText, engineBlockTimeText, endHoodPolarityText, endHoodEntranceTypeText,
            hoodLockPulseWidthText, preHeaterModelText, hoodLockLogicText, connectionStateText;
    private SwitchCompat motionSensorSwitch;
    /**
     * mainLayout holds the settings and updateLayout holds the waiting screen with the connection
     * label. showTelemetry and resetView swap their visibility.
     */
    private RelativeLayout mainLayout, blockTimeContainer, updateLayout;
    private LinearLayout relayContainer, hoodLockLogicLayout, subHoodContainer;
    private ArrayList<RadioRelayView> relayViews;
    private SubHoodView subHoodView;
    /**
     * Last value read from a dialog result or from the motion switch. Each branch of
     * onActivityResult overwrites it before comparing and sending.
     */
    private int pendingValue;
    /**
     * Relay slot whose firmware request is outstanding, or -1 when there is none.
     * onFirmwareRequested(int) sets it, and every -101 reply resets it to -1, whether or not the
     * reply parses.
     */
    private int pendingRelayIndex = -1;
    /**
     * False after onResume, onCancelled and onPinIncorrect. True after onPinConfirmed, after which
     * sendCommand sends without asking again.
     */
    private boolean pinConfirmed;
    /**
     * Animated update button on the waiting screen. It runs while the link is connecting or
     * connected and stops when the link is disconnected or when telemetry is shown.
     */
    private Pulse updatePulse;

    /**
     * Cancels the running timer if there is one, and does nothing when there is none. sendCommand
     * calls it before every send, so no poll goes out while a command is waiting for its reply.
     */
    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Redraws the whole screen from telemetry. With no telemetry it returns to the waiting layout.
     * Otherwise it swaps to the main layout, stops the pulse and fills the common rows. The relay
     * block is then shown only when the device reports relays, and the sub-hood block only when it
     * reports a sub-hood.
     */
    private void showTelemetry() {
        if (telemetry == null) {
            resetView();
            return;
        }
        mainLayout.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        updatePulse.stop();
        updateTelemetryViews();
        updateMotionSwitch();
        // All four checks must pass. A device that reports relays but gives a count of zero or an
        // empty list has the whole relay block hidden.
        if (telemetry.hasRelays() && telemetry.getRelays() != null && !telemetry.getRelays().isEmpty() && telemetry.getRelayCount() != 0) {
            relayContainer.setVisibility(View.VISIBLE);
            // Every slot is cleared and hidden first, so a slot bound on an earlier reply does not
            // stay visible when the count drops, for example from 3 to 1.
            for (int i = 0; i < relayCount; ++i) {
                relayViews.get(i).clear();
                relayViews.get(i).hide();
            }
            // Binds slots 0 up to getRelayCount() minus one. The slot index is passed so the
            // view's callbacks report it back as the relay index.
            for (int i = 0; i < telemetry.getRelayCount(); ++i) {
                RadioRelay relay = telemetry.getRelays().get(i);
                relayViews.get(i).bind(relay, telemetry.isRelayTethering(), i);
            }
        } else {
            relayContainer.setVisibility(View.GONE);
        }
        if (telemetry.hasSubHood() && telemetry.getSubHood() != null) {
            subHoodContainer.setVisibility(View.VISIBLE);
            subHoodView.bind(telemetry.getSubHood(), telemetry.isSubHoodTethering());
            // A value of -1 marks a device without hood-lock logic, and that row is hidden. Any
            // other value indexes HOOD_LOCK_LOGIC_NAMES directly.
            if (telemetry.getHoodLockLogic() != -1) {
                hoodLockLogicLayout.setVisibility(View.VISIBLE);
                hoodLockLogicText.setText(HelpMethods.HOOD_LOCK_LOGIC_NAMES.get(telemetry.getHoodLockLogic()));
            } else {
                hoodLockLogicLayout.setVisibility(View.GONE);
            }
        } else {
            subHoodContainer.setVisibility(View.GONE);
        }
    }

    // Index of the end hood entrance type as shown in the list, which depends on the polarity
    private int entranceTypeIndex(boolean polarity, boolean entrance) {
        // Equivalent to polarity XOR entrance: (true,true) gives 0, (true,false) gives 1, (false,false) gives 0,
        // (false,true) gives 1. onActivityResult relies on this to convert between the stored flag
        // and the list index.
        return polarity ? (entrance ? 0 : 1) : (!entrance ? 0 : 1);
    }

    /**
     * Dispatches a reply first by its two-byte header read as unsigned, then by its code. Only
     * header 0 with code -116 replaces telemetry before the redraw. Other header-0 codes handle
     * their own result and return. Unknown codes and unknown headers restart polling, and that is
     * how polling resumes after sendCommand paused it.
     */
    private void handleMessage(Message message) {
        int header = HelpMethods.bytesToUnsignedShort(message.getHeaderBytes());
        switch (header) {
            // Replies with these three headers are dropped with no redraw and no change to the
            // timer.
            case 16412:
            case 20044:
            case 20045:
                return;
            case 0:
                switch (message.getCode()) {
                    case -116:
                        // A null parse returns early, so a malformed telemetry reply leaves both
                        // the screen and the timer as they were.
                        rawTelemetry = HelpMethods.parseTelemetry0(message.getResponseBytes());
                        if (rawTelemetry == null) {
                            return;
                        }
                        // telemetry is built from the parsed value through the Telemetry0
                        // constructor, and the break below then falls through to showTelemetry.
                        telemetry = new Telemetry0(rawTelemetry);
                        break;
                    case -117:
                        // Code -117 makes the main layout visible and shows a toast, then returns
                        // with no redraw and no timer restart.
                        mainLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(getContext(), Application.getAppContext().getString(R.string.text_mobilizer_date_save_toast), Toast.LENGTH_SHORT).show();
                        return;
                    case -115:
                        Toast.makeText(getActivity(), getContext().getString(R.string.text_mobilizer_date_reset), Toast.LENGTH_SHORT).show();
                        startUpdateTimer();  // the defaults show after the next read
                        return;
                    case -101: {
                        // Code -101 carries a list of relay manufacture data. The entry at
                        // pendingRelayIndex feeds the loading dialog, and an index outside the
                        // list range shows nothing.
                        List<RelayManufactureData> relay = HelpMethods.parseRelayManufactureData(message.getResponseBytes());
                        if (relay != null) {
                            if (pendingRelayIndex >= 0 && pendingRelayIndex < relay.size()) {
                                showRelayLoadingDialog(relay.get(pendingRelayIndex), pendingRelayIndex);
                            }
                        }
                        // Cleared on every -101 reply, so a later reply that follows no new
                        // request cannot open a dialog for a stale slot.
                        pendingRelayIndex = -1;
                        return;
                    }
                    // Codes -100 and -86 both end the session through logout(false), with no
                    // redraw.
                    case -100:
                        serviceHandler.logout(false);
                        return;
                    case -87: {
                        // Code -87 carries sub-hood manufacture data. A null parse shows no
                        // dialog.
                        SubHoodManufactureData subHood = HelpMethods.parseSubHoodManufactureData(message.getResponseBytes());
                        if (subHood != null) {
                            showSubHoodLoadingDialog(subHood);
                        }
                        return;
                    }
                    case -86:
                        serviceHandler.logout(false);
                        return;
                    // Any other code under header 0 restarts polling and returns without a redraw.
                    default:
                        startUpdateTimer();
                        return;
                }
                break;
            // Any header not listed above restarts polling, then leaves the switch and reaches
            // showTelemetry, which redraws from the telemetry already held.
            default:
                startUpdateTimer();
        }
        showTelemetry();
    }

    /**
     * Builds a confirm dialog that cannot be cancelled. OK sends command 28 with the relay index
     * as its one byte, going through sendCommand and therefore through the PIN check.
     */
    private void showRelayLoadingDialog(RelayManufactureData manufactureData, int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        // getVersion() is decoded with the platform default charset and appended to the message.
        builder.setMessage(Application.getAppContext().getString(R.string.text_dialog_relay_loading_mode_on) + new String(manufactureData.getVersion()));
        builder.setPositiveButton(R.string.text_button_ok, (dialog, which) -> {
            sendCommand((byte) 28, new byte[]{(byte) index});
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.text_button_cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same flow as the relay dialog, for the sub-hood. The message ends with the version bytes
     * decoded with the default charset, and OK sends command 42 with an empty payload.
     */
    private void showSubHoodLoadingDialog(SubHoodManufactureData manufactureData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(Application.getAppContext().getString(R.string.text_dialog_sub_hood_loading_mode_on) + new String(manufactureData.getVersion()));
        builder.setPositiveButton(R.string.text_button_ok, (dialog, which) -> {
            sendCommand((byte) 42, new byte[]{});
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.text_button_cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private byte[] buildSettingPayload(boolean polarity, boolean entrance, short pulseWidth, byte preHeaterModel) {
        // withBit is called with bit 0 for polarity and bit 1 for entrance on a zero start value.
        // Example: polarity true, entrance false, pulse 250, model 3 gives flag 0x01, the two
        // bytes of 250, then 0x03.
        byte flags = (byte) HelpMethods.withBit((byte) HelpMethods.withBit(0, 0, polarity), 1, entrance);
        // Four bytes: the flag byte, the bytes from shortToBytes, then the model byte.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(flags);
        buffer.put(HelpMethods.shortToBytes(pulseWidth));
        buffer.put(preHeaterModel);
        // array() returns the buffer's backing array of the four allocated bytes.
        return buffer.array();
    }

    private void sendCommand(byte command, byte[] payload) {
        // Until a PIN has been confirmed, every command first opens the PIN dialog, which carries
        // the command and payload back through onPinConfirmed. After confirmation, later commands
        // go straight out until onCancelled, onPinIncorrect or onResume clears pinConfirmed.
        if (!pinConfirmed) {
            // The dialog gets this fragment as its listener, along with the command and payload.
            // The send itself happens later, in onPinConfirmed, not here.
            ImportantSettingPinDialog.newInstance(this,
                    Application.getAppContext().getString(R.string.text_attent_advanc_setting),
                    command, payload).show(getFragmentManager(), Application.getAppContext().getString(R.string.text_attent_advanc_setting));
        } else {
            // Polling stops before the send, so no poll goes out while the command is in flight.
            // handleMessage restarts the timer on replies it does not recognise and on code -115.
            stopUpdateTimer();
            serviceHandler.sendData(command, payload);
        }
    }

    /**
     * Confirms a reset. OK sends command 13 with an empty payload through sendCommand.
     */
    private void showResetDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.text_dialog_reset_setting);
        builder.setPositiveButton(R.string.text_button_ok, (dialog, which) -> {
            sendCommand((byte) 13, new byte[]{});
            dialog.dismiss();
        });
        // Cancel passes RESULT_CANCELED to this fragment's onActivityResult, which acts only on
        // RESULT_OK, so only the superclass call runs before the dialog closes.
        builder.setNegativeButton(R.string.text_button_cancel, (dialog, which) -> {
            Intent resultIntent = new Intent();
            onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, resultIntent);
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns current XOR polarity, the same XOR as entranceTypeIndex. Applying it twice with the
     * same polarity gives the original value back.
     */
    private boolean applyToggle(boolean polarity, boolean current) {
        if (polarity) {
            return !current;
        }
        return current;
    }

    /**
     * Builds the fragment with an empty argument bundle and sets its title from the context.
     * initContext has an empty body, so the context is used only for the title string.
     */
    public static AdvancedSettingFragment newInstance(Context context) {
        Bundle bundle = new Bundle();
        AdvancedSettingFragment fragment = new AdvancedSettingFragment();
        fragment.setArguments(bundle);
        fragment.initContext(context);
        fragment.setTitle(context.getString(R.string.item_adv_setting));
        return fragment;
    }

    /**
     * Has an empty body. newInstance still calls it, but nothing is stored from the context.
     */
    public void initContext(Context context) {
    }

    /**
     * resetView calls this, so every return to the waiting layout refreshes the link label and the
     * pulse state.
     */
    private void updateConnectionState() {
        switch (serviceHandler.getLinkState()) {
            // The value from getLinkState() picks the label and whether the pulse animates. Values other
            // than 0, 1 and 2 leave both unchanged.
            case 1:
                connectionStateText.setText(R.string.text_bl_state_connecting);
                updatePulse.start();
                break;
            case 2:
                connectionStateText.setText(R.string.text_bl_state_connected);
                updatePulse.start();
                break;
            case 0:
                connectionStateText.setText(R.string.text_bl_state_disconnected);
                updatePulse.stop();
                break;
        }
    }

    /**
     * Blanks the common value texts and the hood-lock logic text, swaps to the waiting layout and
     * refreshes the link label. telemetry itself is kept, so the next showTelemetry after a reply
     * redraws everything. The engine block, end-hood, pulse-width and pre-heater texts are left as
     * they were.
     */
    private void resetView() {
        antihijackText.setText("");
        relayMotionSensitivityText.setText("");
        statusModeText.setText("");
        beaconDetectionThresholdText.setText("");
        batteryLowLevelText.setText("");
        beaconSensitivityText.setText("");
        mainLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);
        hoodLockLogicText.setText("");
        updateConnectionState();
    }

    /**
     * The device counts as connected only when getImmobilizerState() returns 1. This check gates
     * polling in onResume, in the dev_state event and on the update button.
     */
    private boolean isServiceConnected() {
        return serviceHandler.getImmobilizerState() == 1;
    }

    /**
     * Fills the rows that every device has from telemetry. The end-hood, pulse-width and
     * pre-heater rows are filled only when hasSubHood() is true, and they read values through
     * getSubHood().
     */
    private void updateTelemetryViews() {
        // A value of -1 marks no engine block time. The row is hidden and its text is left
        // unchanged.
        if (telemetry.getTimeout() != -1) {
            blockTimeContainer.setVisibility(View.VISIBLE);
            // The U+200E left-to-right mark keeps the number ahead of its unit in right-to-left
            // layouts. For a timeout of 30 the text is the mark, 30, a space and the seconds
            // label.
            engineBlockTimeText.setText("\u200e" + telemetry.getTimeout() + " " + Application.getAppContext().getString(R.string.text_title_sec));
        } else {
            blockTimeContainer.setVisibility(View.GONE);
        }
        // The name lists are indexed directly by the telemetry values, so getCode() and getMode()
        // must be valid indices into ANTI_HIJACK_NAMES and STATE_MODE_NAMES.
        antihijackText.setText(getString(R.string.text_title_state) + ": " + HelpMethods.ANTI_HIJACK_NAMES.get(telemetry.getCode()));
        relayMotionSensitivityText.setText("\u200e" + telemetry.getPercent() + " %");
        beaconSensitivityText.setText(getString(R.string.text_title_level) + ": " + telemetry.getBeaconSensitivity());
        beaconDetectionThresholdText.setText(telemetry.getLimit() + " dB");
        batteryLowLevelText.setText(telemetry.getVoltage() + " mV");
        statusModeText.setText(getString(R.string.text_title_state) + ": " + HelpMethods.STATE_MODE_NAMES.get(telemetry.getMode()));
        if (telemetry.hasSubHood()) {
            // The polarity boolean indexes END_HOOD_POLARITY_NAMES as 1 for true and 0 for false.
            endHoodPolarityText.setText(getString(R.string.text_title_state) + ": " + HelpMethods.END_HOOD_POLARITY_NAMES.get(telemetry.isEndHoodPolarity() ? 1 : 0));
            endHoodEntranceTypeText.setText(getString(R.string.text_title_state) + ": "
                    + HelpMethods.END_HOOD_INPUT_TYPE_NAMES.get(entranceTypeIndex(telemetry.isEndHoodPolarity(), telemetry.isEndHoodEntrance())));
            // Shown in tens of milliseconds using integer division, so a signal of 255 shows as 25
            // x10ms and the last digit is dropped. onClick and onActivityResult use the same
            // factor of 10.
            hoodLockPulseWidthText.setText(telemetry.getSubHood().getSignal() / 10 + " x10ms");
            // The sub-hood's getVoltage() value indexes PRE_HEATER_MODEL_NAMES, and
            // buildSettingPayload sends the same value back as the model byte.
            preHeaterModelText.setText(HelpMethods.PRE_HEATER_MODEL_NAMES.get(telemetry.getSubHood().getVoltage()));
        }
    }

    /**
     * Looks up every view under rootView and wires the listeners. It must run before any telemetry
     * is shown, because showTelemetry and resetView use these fields without null checks. Every
     * settings row and every info icon uses this fragment as its click listener, and onClick tells
     * them apart by view id.
     */
    private void initViews() {
        mainLayout = rootView.findViewById(R.id.layout_main_mob);
        updateLayout = rootView.findViewById(R.id.layout_update);
        connectionStateText = rootView.findViewById(R.id.text_connection_state);
        updatePulse = new Pulse(rootView, R.id.bluetooth_update_button, v -> {
            // A tap restarts polling when connected. When getLinkState() is 0 it stops polling and
            // connects again instead.
            if (isServiceConnected()) {
                startUpdateTimer();
            } else if (serviceHandler.getLinkState() == 0) {
                stopUpdateTimer();
                serviceHandler.connect();
            }
        });

        motionSensorSwitch = rootView.findViewById(R.id.switch_radiorele_motion_sensor);
        motionSensorSwitch.setOnCheckedChangeListener(this);
        rootView.findViewById(R.id.layout_setting_sensivity_rele_mot_sensor).setOnClickListener(this);
        relayMotionSensitivityText = rootView.findViewById(R.id.text_setting_sensivity_rele_mot_sensor);
        rootView.findViewById(R.id.layout_antihijack).setOnClickListener(this);
        antihijackText = rootView.findViewById(R.id.text_setting_antirob_value);
        rootView.findViewById(R.id.layout_setting_status_mode).setOnClickListener(this);
        statusModeText = rootView.findViewById(R.id.text_setting_status_mode_value);
        rootView.findViewById(R.id.layout_setting_beacon_detection_threshold).setOnClickListener(this);
        beaconDetectionThresholdText = rootView.findViewById(R.id.text_setting_beacon_detection_threshold);
        rootView.findViewById(R.id.layout_setting_sensivity_beacon_sensor).setOnClickListener(this);
        beaconSensitivityText = rootView.findViewById(R.id.text_setting_sensivity_beacon_sensor);
        rootView.findViewById(R.id.layout_setting_battery_low_level).setOnClickListener(this);
        engineBlockTimeText = rootView.findViewById(R.id.text_setting_engine_block_time_value);
        blockTimeContainer = rootView.findViewById(R.id.layout_block_time_container);
        rootView.findViewById(R.id.layout_setting_engine_block_time).setOnClickListener(this);

        rootView.findViewById(R.id.img_set_info_radiorele_motion_sensor).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_sensivity_rele_mot_sensor).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_antihijack).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_status_mode).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_beacon_detection_threshold).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_sensivity_beacon_sensor).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_battery_low_level).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_radio_relay).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_engine_block_time).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_sub_hood).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_bonnet_end_suspension_status).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_pre_heater_model).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_hood_lock_control_pulse_width).setOnClickListener(this);
        rootView.findViewById(R.id.img_set_info_end_hood_entrance_type).setOnClickListener(this);

        batteryLowLevelText = rootView.findViewById(R.id.text_setting_battery_low_level);
        relayContainer = rootView.findViewById(R.id.layout_relay_container);
        subHoodContainer = rootView.findViewById(R.id.layout_sub_hood_container);

        // Slots are added in order 0 to 3, so the list index equals the relay index that
        // showTelemetry binds and that commands carry.
        relayViews = new ArrayList<>();
        relayViews.add(new RadioRelayView(rootView, R.id.layout_relay_0, R.id.text_relay_number_0,
                R.id.switch_relay_enable_0, R.id.butt_add_relay_0, R.id.butt_update_firmware_0));
        relayViews.add(new RadioRelayView(rootView, R.id.layout_relay_1, R.id.text_relay_number_1,
                R.id.switch_relay_enable_1, R.id.butt_add_relay_1, R.id.butt_update_firmware_1));
        relayViews.add(new RadioRelayView(rootView, R.id.layout_relay_2, R.id.text_relay_number_2,
                R.id.switch_relay_enable_2, R.id.butt_add_relay_2, R.id.butt_update_firmware_2));
        relayViews.add(new RadioRelayView(rootView, R.id.layout_relay_3, R.id.text_relay_number_3,
                R.id.switch_relay_enable_3, R.id.butt_add_relay_3, R.id.butt_update_firmware_3));
        for (RadioRelayView relayView : relayViews) {
            relayView.setListener(this);
        }
        // Built with its layout and its two button ids, and given this fragment as listener like
        // the relay views.
        subHoodView = new SubHoodView(rootView, R.id.layout_sub_hood, R.id.butt_add_sub_hood, R.id.butt_update_sub_hood_firware);
        subHoodView.setListener(this);

        endHoodPolarityText = rootView.findViewById(R.id.text_setting_bonnet_end_suspension_status);
        rootView.findViewById(R.id.layout_setting_end_hood_polarity).setOnClickListener(this);
        endHoodEntranceTypeText = rootView.findViewById(R.id.text_setting_end_hood_entrance_type);
        rootView.findViewById(R.id.layout_setting_end_hood_entrance_type).setOnClickListener(this);
        hoodLockPulseWidthText = rootView.findViewById(R.id.text_setting_hood_lock_control_pulse_width);
        rootView.findViewById(R.id.layout_setting_hood_lock_control_pulse_width).setOnClickListener(this);
        preHeaterModelText = rootView.findViewById(R.id.text_setting_pre_heater_model);
        rootView.findViewById(R.id.layout_setting_pre_heater_model).setOnClickListener(this);
        hoodLockLogicLayout = rootView.findViewById(R.id.layout_setting_hood_lock_logic);
        hoodLockLogicLayout.setOnClickListener(this);
        hoodLockLogicText = rootView.findViewById(R.id.text_setting_hood_lock_logic);

        rootView.findViewById(R.id.img_set_info_hood_lock_logic).setOnClickListener(this);
        // Both buttons get a fresh background drawable from the application context. Their clicks
        // also reach onClick, for the save command and for the reset dialog.
        Button saveBut = rootView.findViewById(R.id.butt_save_mobilizer);
        saveBut.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
        saveBut.setOnClickListener(this);
        Button defaultMobBut = rootView.findViewById(R.id.butt_default_mobilizer);
        defaultMobBut.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
        defaultMobBut.setOnClickListener(this);
    }

    /**
     * Sets the switch from bit 0 of the status word. setChecked fires the change listener when the
     * state changes, but onCheckedChanged then finds bit 0 already equal to isChecked and sends
     * nothing, so a redraw is not echoed back to the device.
     */
    private void updateMotionSwitch() {
        if (telemetry != null) {
            int currentFlags = telemetry.getStatusWord();
            motionSensorSwitch.setChecked(HelpMethods.isBitSet(currentFlags, 0));
        }
    }

    /**
     * Stops any running timer first, so repeated calls never leave two timers polling.
     */
    private void startUpdateTimer() {
        stopUpdateTimer();
        updateTimer = new Timer();
        // The ticks run on the Timer's own background thread, not on the main thread.
        updateTimer.schedule(new UpdateTimerTask(), updatePeriod, updatePeriod);
    }

    /**
     * After this the handler is null, which is the case the check in UpdateTimerTask covers.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        serviceHandler = null;
    }

    /**
     * onAttach runs before this in the fragment lifecycle and throws when the context is not an
     * IServiceHandler, so the handler is normally set when this check runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_adv_setting, container, false);
        if (serviceHandler != null) {
            initViews();
        }
        return rootView;
    }

    /**
     * Sends command 32 with an empty payload through the PIN gate.
     */
    @Override
    public void onTetheringOff() {
        sendCommand((byte) 32, new byte[]{});
    }

    /**
     * The PIN dialog calls this with the command and payload that sendCommand gave it. It marks
     * the PIN as confirmed until the next cancel, wrong PIN or resume, then does what the
     * confirmed branch of sendCommand does: stop polling and send.
     */
    @Override
    public void onPinConfirmed(byte command, byte[] payload) {
        pinConfirmed = true;
        stopUpdateTimer();
        serviceHandler.sendData(command, payload);
    }

    /**
     * Two-byte payload: the relay index, then 1 for on. onRelayOff sends the same command 29 with
     * 0 as the second byte.
     */
    @Override
    public void onRelayOn(int index) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) index);
        buffer.put((byte) 1);
        sendCommand((byte) 29, buffer.array());
    }

    /**
     * Receives dialog results. The request code is the id of the row that opened the dialog in
     * onClick. Each branch reads the chosen value, compares it with the current telemetry and
     * sends only when it differs, so picking the value already set sends nothing. Any result other
     * than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case R.id.layout_antihijack:
                    // Radio dialogs return the chosen list index, and a missing extra reads as 0.
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getCode()) {
                        sendCommand((byte) 5, new byte[]{(byte) pendingValue});
                    }
                    break;
                case R.id.layout_setting_sensivity_rele_mot_sensor:
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getPercent()) {
                        // The byte sent is 100 minus the chosen value, while the check compares
                        // getPercent() directly. Choosing 30 sends 70.
                        sendCommand((byte) 6,
                                new byte[]{(byte) (100 - pendingValue)});
                    }
                    break;
                case R.id.layout_setting_status_mode:
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getMode()) {
                        sendCommand((byte) 14,
                                new byte[]{(byte) pendingValue});
                    }
                    break;
                case R.id.layout_setting_beacon_detection_threshold:
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getLimit()) {
                        // The threshold value, a negative dB figure as shown, is cast to one byte
                        // in two's complement, so -80 is sent as 0xB0.
                        sendCommand((byte) 8,
                                new byte[]{(byte) pendingValue});
                    }
                    break;
                case R.id.layout_setting_sensivity_beacon_sensor:
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getBeaconSensitivity()) {
                        // Sent as 7 minus the chosen level: level 2 sends 5, and level 7 sends 0.
                        sendCommand((byte) 7,
                                new byte[]{(byte) (7 - pendingValue)});
                    }
                    break;
                case R.id.layout_setting_battery_low_level:
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getVoltage()) {
                        // The int is narrowed to a short before shortToBytes, so values up to
                        // 32767 keep their value.
                        sendCommand((byte) 15, HelpMethods.shortToBytes((short) pendingValue));
                    }
                    break;
                case R.id.layout_setting_engine_block_time:
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0);
                    if (pendingValue != telemetry.getTimeout()) {
                        // Uses the same two-byte encoding as the battery level, under command 34.
                        sendCommand((byte) 34, HelpMethods.shortToBytes((short) pendingValue));
                    }
                    break;
                case R.id.layout_setting_end_hood_polarity:
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    boolean polarity = pendingValue == 1;
                    // Only a polarity change sends here. The entrance flag is recomputed as new
                    // polarity XOR shown entrance index, so the displayed entrance type stays the
                    // same. Example: old polarity false, flag true gives index 1; new polarity
                    // true gives flag false, and entranceTypeIndex(true, false) is still 1.
                    if (polarity != telemetry.isEndHoodPolarity()) {
                        sendCommand((byte) 39,
                                buildSettingPayload(polarity, applyToggle(polarity,
                                        entranceTypeIndex(telemetry.isEndHoodPolarity(), telemetry.isEndHoodEntrance()) == 1),
                                        (short) telemetry.getSubHood().getSignal(),
                                        (byte) telemetry.getSubHood().getVoltage()));
                    }
                    break;
                case R.id.layout_setting_end_hood_entrance_type:
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    boolean entrance = pendingValue == 1;
                    // This is the inverse of entranceTypeIndex: the flag stored is polarity XOR chosen
                    // index. Example: polarity true, index 1 gives flag false, and
                    // entranceTypeIndex(true, false) returns 1 again.
                    boolean toggled = applyToggle(telemetry.isEndHoodPolarity(), entrance);
                    if (toggled != telemetry.isEndHoodEntrance()) {
                        sendCommand((byte) 39,
                                buildSettingPayload(telemetry.isEndHoodPolarity(), toggled,
                                        (short) telemetry.getSubHood().getSignal(),
                                        (byte) telemetry.getSubHood().getVoltage()));
                    }
                    break;
                case R.id.layout_setting_hood_lock_control_pulse_width:
                    // The dialog works in tens of milliseconds, so the result is multiplied back:
                    // choosing 30 gives 300, which is compared with getSignal() and sent as the
                    // pulse-width short.
                    pendingValue = data.getIntExtra(SettingDialogFragment.valueKey, 0) * 10;
                    if (pendingValue != telemetry.getSubHood().getSignal()) {
                        // Command 39 always carries all four sub-hood fields. This branch and the
                        // pre-heater branch resend the current values with only the edited field
                        // changed, and the two end-hood branches also recompute the entrance flag.
                        sendCommand((byte) 39,
                                buildSettingPayload(telemetry.isEndHoodPolarity(), telemetry.isEndHoodEntrance(),
                                        (short) pendingValue, (byte) telemetry.getSubHood().getVoltage()));
                    }
                    break;
                case R.id.layout_setting_pre_heater_model:
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    // The model index is compared with getSubHood().getVoltage(), the same value
                    // updateTelemetryViews shows, and is sent as the last payload byte.
                    if (pendingValue != telemetry.getSubHood().getVoltage()) {
                        sendCommand((byte) 39,
                                buildSettingPayload(telemetry.isEndHoodPolarity(), telemetry.isEndHoodEntrance(),
                                        (short) telemetry.getSubHood().getSignal(), (byte) pendingValue));
                    }
                    break;
                case R.id.layout_setting_hood_lock_logic:
                    pendingValue = data.getIntExtra(RadioButtonDialogFragment.valueKey, 0);
                    // Hood-lock logic is sent as a single byte under command 44.
                    if (pendingValue != telemetry.getHoodLockLogic()) {
                        sendCommand((byte) 44, new byte[]{(byte) pendingValue});
                    }
                    break;
            }
        }
    }

    /**
     * The host must implement IServiceHandler. A failed cast is rethrown with a message that names
     * the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            serviceHandler = (IServiceHandler) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IServiceHandler");
        }
    }

    /**
     * Unregisters from EventBus, stops the timer and returns to the waiting layout, so the screen
     * stays waiting after a resume until fresh telemetry arrives.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        stopUpdateTimer();
        resetView();
    }

    /**
     * Clears the PIN confirmation so the next command asks for the PIN again, and shows a cancel
     * toast.
     */
    @Override
    public void onCancelled() {
        pinConfirmed = false;
        Toast.makeText(getActivity(), Application.getAppContext().getString(R.string.text_canceled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the slot before sending command 27, so a -101 reply in handleMessage knows which
     * relay's data to show.
     */
    @Override
    public void onFirmwareRequested(int index) {
        pendingRelayIndex = index;
        sendCommand((byte) 27, new byte[]{(byte) index});
    }

    /**
     * Each resume forgets the PIN, registers for events and starts polling only when the device is
     * connected. resetView runs last, so the waiting layout shows until a telemetry reply arrives.
     */
    @Override
    public void onResume() {
        super.onResume();
        pinConfirmed = false;
        EventBus.getDefault().register(this);
        if (isServiceConnected()) {
            startUpdateTimer();
        }
        resetView();
    }

    /**
     * Like onCancelled, this resets the PIN flag, here with an error toast.
     */
    @Override
    public void onPinIncorrect() {
        pinConfirmed = false;
        Toast.makeText(getActivity(), Application.getAppContext().getString(R.string.text_error_pin_response), Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends command 30 with the slot index as its one byte.
     */
    @Override
    public void onTetheringOn(int index) {
        sendCommand((byte) 30, new byte[]{(byte) index});
    }

    /**
     * Declares that this fragment contributes to the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Sends command 31 with an empty payload.
     */
    @Override
    public void onAddRelay() {
        sendCommand((byte) 31, new byte[]{});
    }

    @Override
    public void onRelayOff(int index) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) index);
        buffer.put((byte) 0);
        sendCommand((byte) 29, buffer.array());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The overload without an index sends command 41 with an empty payload.
     */
    @Override
    public void onFirmwareRequested() {
        sendCommand((byte) 41, new byte[]{});
    }

    @Override
    public void onTetheringOn() {
        // The overload without an index sends command 38 with an empty payload.
        sendCommand((byte) 38, new byte[]{});
    }

    /**
     * Only the motion switch is handled. Command 3 goes out only when telemetry exists and bit 0
     * of the status word differs from the new state, which also filters out the calls made by
     * updateMotionSwitch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_radiorele_motion_sensor:
                pendingValue = (byte) (isChecked ? 1 : 0);
                if (telemetry != null) {
                    int currentFlags = telemetry.getStatusWord();
                    if (HelpMethods.isBitSet(currentFlags, 0) != isChecked) {
                        sendCommand((byte) 3,
                                new byte[]{(byte) (isChecked ? 1 : 0)});
                    }
                }
                break;
        }
    }

    /**
     * Setting rows open a dialog prefilled from telemetry, with this fragment as target and the
     * row id as request code, which onActivityResult then switches on. Info icons open a text-only
     * dialog. The two buttons either save with command 11 or open the reset dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_antihijack:
                RadioButtonDialogFragment dialog = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_antirob),
                        Application.getAppContext().getString(R.string.text_title_state), HelpMethods.ANTI_HIJACK_NAMES, telemetry.getCode());
                dialog.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_antihijack);
                dialog.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_antirob));
                break;
            case R.id.layout_setting_sensivity_rele_mot_sensor: {
                SettingDialogFragment dialog1 = SettingDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_motion_sensitivity),
                        "%", false, true, telemetry.getPercent(), 100, 0);
                dialog1.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_sensivity_rele_mot_sensor);
                dialog1.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motion_sensitivity));
                break;
            }
            case R.id.layout_setting_beacon_detection_threshold: {
                SettingDialogFragment dialog3 = SettingDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_motor_lock),
                        "dB", true, false, telemetry.getLimit(), 0, -127);
                dialog3.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_beacon_detection_threshold);
                dialog3.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motor_lock));
                break;
            }
            case R.id.layout_setting_sensivity_beacon_sensor: {
                SettingDialogFragment dialog5 = SettingDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_shake_sensitivity),
                        Application.getAppContext().getString(R.string.text_title_level), false, true, telemetry.getBeaconSensitivity(), 7, 0);
                dialog5.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_sensivity_beacon_sensor);
                dialog5.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_shake_sensitivity));
                break;
            }
            case R.id.layout_setting_status_mode: {
                RadioButtonDialogFragment dialog4 = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_status_mode),
                        getString(R.string.text_title_state), HelpMethods.STATE_MODE_NAMES, telemetry.getMode());
                dialog4.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_status_mode);
                dialog4.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_status_mode));
                break;
            }
            case R.id.layout_setting_battery_low_level: {
                SettingDialogFragment dialog6 = SettingDialogFragment.newInstance(requireContext().getString(R.string.setting_battery_level),
                        "mV", false, false, telemetry.getVoltage(), 3300, 0);
                dialog6.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_battery_low_level);
                dialog6.show(getFragmentManager(), requireContext().getString(R.string.setting_battery_level));
                break;
            }
            case R.id.layout_setting_engine_block_time: {
                SettingDialogFragment dialog8 = SettingDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_engine_block_time),
                        Application.getAppContext().getString(R.string.text_title_sec), false, false, telemetry.getTimeout(), 60, 1);
                dialog8.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_engine_block_time);
                dialog8.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_engine_block_time));
                break;
            }
            case R.id.layout_setting_end_hood_polarity: {
                RadioButtonDialogFragment dialog10 = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_end_hood_polarity),
                        Application.getAppContext().getString(R.string.text_title_state), HelpMethods.END_HOOD_POLARITY_NAMES,
                        telemetry.isEndHoodPolarity() ? 1 : 0);
                dialog10.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_end_hood_polarity);
                dialog10.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_end_hood_polarity));
                break;
            }
            case R.id.layout_setting_end_hood_entrance_type: {
                RadioButtonDialogFragment dialog11 = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_end_hood_entrance_type),
                        Application.getAppContext().getString(R.string.text_title_state), HelpMethods.END_HOOD_INPUT_TYPE_NAMES,
                        entranceTypeIndex(telemetry.isEndHoodPolarity(), telemetry.isEndHoodEntrance()));
                dialog11.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_end_hood_entrance_type);
                dialog11.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_end_hood_entrance_type));
                break;
            }
            case R.id.layout_setting_hood_lock_control_pulse_width: {
                SettingDialogFragment dialog12 = SettingDialogFragment.newInstance(
                        Application.getAppContext().getString(R.string.setting_hood_lock_control_pulse_width),
                        "x10ms", false, false, telemetry.getSubHood().getSignal() / 10, 255, 0);
                dialog12.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_hood_lock_control_pulse_width);
                dialog12.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motion_sensitivity));
                break;
            }
            case R.id.layout_setting_pre_heater_model: {
                RadioButtonDialogFragment dialog13 = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_pre_heater_model),
                        "", HelpMethods.PRE_HEATER_MODEL_NAMES, telemetry.getSubHood().getVoltage());
                dialog13.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_pre_heater_model);
                dialog13.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_pre_heater_model));
                break;
            }
            case R.id.layout_setting_hood_lock_logic: {
                RadioButtonDialogFragment dialog14 = RadioButtonDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_hood_lock_logic),
                        "", HelpMethods.HOOD_LOCK_LOGIC_NAMES, telemetry.getHoodLockLogic());
                dialog14.setTargetFragment(AdvancedSettingFragment.this, R.id.layout_setting_hood_lock_logic);
                dialog14.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_hood_lock_logic));
                break;
            }
            case R.id.img_set_info_antihijack: {
                DialogFragment dialog15 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_antirob),
                        Application.getAppContext().getString(R.string.setting_info_antihijack));
                dialog15.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_antihijack);
                dialog15.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_antirob));
                break;
            }
            case R.id.img_set_info_sensivity_rele_mot_sensor: {
                DialogFragment dialog16 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_motion_sensitivity),
                        Application.getAppContext().getString(R.string.setting_info_sensitivity_motion_sensor));
                dialog16.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_sensivity_rele_mot_sensor);
                dialog16.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motion_sensitivity));
                break;
            }
            case R.id.img_set_info_radio_relay: {
                DialogFragment dialog17 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.text_title_radiorelay),
                        Application.getAppContext().getString(R.string.setting_info_radiorelay));
                dialog17.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_radio_relay);
                dialog17.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_battery_level));
                break;
            }
            case R.id.img_set_info_beacon_detection_threshold: {
                DialogFragment dialog18 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_motor_lock),
                        Application.getAppContext().getString(R.string.setting_info_threshold_detection_mark));
                dialog18.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_beacon_detection_threshold);
                dialog18.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motor_lock));
                break;
            }
            case R.id.img_set_info_sensivity_beacon_sensor: {
                DialogFragment dialog19 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_shake_sensitivity),
                        Application.getAppContext().getString(R.string.setting_info_sensitivity_motion_sensor_token));
                dialog19.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_sensivity_beacon_sensor);
                dialog19.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_shake_sensitivity));
                break;
            }
            case R.id.img_set_info_battery_low_level: {
                DialogFragment dialog20 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_battery_level),
                        Application.getAppContext().getString(R.string.setting_info_low_battery_level));
                dialog20.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_battery_low_level);
                dialog20.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_battery_level));
                break;
            }
            case R.id.img_set_info_engine_block_time: {
                DialogFragment dialog21 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_engine_block_time),
                        Application.getAppContext().getString(R.string.setting_info_block_engine));
                dialog21.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_engine_block_time);
                dialog21.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_engine_block_time));
                break;
            }
            case R.id.img_set_info_status_mode: {
                DialogFragment dialog23 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_status_mode),
                        Application.getAppContext().getString(R.string.setting_info_status_exit));
                dialog23.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_status_mode);
                dialog23.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_status_mode));
                break;
            }
            case R.id.img_set_info_sub_hood: {
                DialogFragment dialog24 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.text_title_sub_hood),
                        Application.getAppContext().getString(R.string.setting_info_sub_hood));
                dialog24.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_sub_hood);
                dialog24.show(getFragmentManager(), Application.getAppContext().getString(R.string.text_title_sub_hood));
                break;
            }
            case R.id.img_set_info_radiorele_motion_sensor: {
                DialogFragment dialog25 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_motion_detector),
                        Application.getAppContext().getString(R.string.setting_info_motion_sensor_radiorele));
                dialog25.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_radiorele_motion_sensor);
                dialog25.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_motion_detector));
                break;
            }
            case R.id.img_set_info_hood_lock_control_pulse_width: {
                DialogFragment dialog26 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_hood_lock_control_pulse_width),
                        Application.getAppContext().getString(R.string.setting_info_hood_lock_control_pulse_width));
                dialog26.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_hood_lock_control_pulse_width);
                dialog26.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_hood_lock_control_pulse_width));
                break;
            }
            case R.id.img_set_info_pre_heater_model: {
                DialogFragment dialog27 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_pre_heater_model),
                        Application.getAppContext().getString(R.string.setting_info_preheater_model));
                dialog27.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_pre_heater_model);
                dialog27.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_pre_heater_model));
                break;
            }
            case R.id.img_set_info_bonnet_end_suspension_status: {
                DialogFragment dialog28 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_end_hood_polarity),
                        Application.getAppContext().getString(R.string.setting_info_end_hood_polarity));
                dialog28.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_bonnet_end_suspension_status);
                dialog28.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_end_hood_polarity));
                break;
            }
            case R.id.img_set_info_end_hood_entrance_type: {
                DialogFragment dialog29 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_end_hood_entrance_type),
                        Application.getAppContext().getString(R.string.setting_info_end_hood_entrance_type));
                dialog29.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_end_hood_entrance_type);
                dialog29.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_end_hood_entrance_type));
                break;
            }
            case R.id.img_set_info_hood_lock_logic: {
                DialogFragment dialog30 = SettingInfoDialogFragment.newInstance(Application.getAppContext().getString(R.string.setting_hood_lock_logic),
                        Application.getAppContext().getString(R.string.setting_info_hood_lock_logic));
                dialog30.setTargetFragment(AdvancedSettingFragment.this, R.id.img_set_info_hood_lock_logic);
                dialog30.show(getFragmentManager(), Application.getAppContext().getString(R.string.setting_hood_lock_logic));
                break;
            }
            case R.id.butt_save_mobilizer:
                // Sends command 11 with an empty payload through the PIN gate.
                sendCommand((byte) 11, new byte[]{});
                break;
            case R.id.butt_default_mobilizer:
                showResetDialog(v);
                break;
        }
    }

    /**
     * Connection-change events stop polling and return to the waiting layout. dev_state restarts
     * polling only when the device reports connected, and other actions are ignored. Delivery is
     * on the main thread, so views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCOMUpdate(ServiceUpdateEvent received) {
        switch (received.getAction()) {
            case "try_connect":
            case "com_port":
            case "gat_connected":
            case "gat_disconnected":
                stopUpdateTimer();
                resetView();
                break;
            case "dev_state":
                if (isServiceConnected()) {
                    startUpdateTimer();
                }
                break;
        }
    }

    /**
     * Only received messages with a non-null body reach handleMessage, and send_message events are
     * ignored. Delivery is on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedData(ReceiveDateEvent event) {
        switch (event.getAction()) {
            case "send_message":
                break;
            case "receive_message":
                if (event.getMessage() != null) {
                    handleMessage(event.getMessage());
                }
                break;
        }
    }

    // Periodically requests fresh device data
    private class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            // Each tick sends DEFAULT_FILL_BYTE with a one-byte zero payload straight to the
            // handler, without going through sendCommand or the PIN check. Nothing is sent once
            // onDetach has cleared the handler.
            if (serviceHandler != null) {
                serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0});
            }
        }
    }
}
