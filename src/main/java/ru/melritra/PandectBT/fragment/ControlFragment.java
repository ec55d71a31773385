/*
 * Runs a control screen for a device reached through an IServiceHandler. It polls the device on a
 * Timer, takes incoming messages from EventBus, and redraws status views from parsed telemetry.
 * handleMessage routes each reply: it restarts or stops polling, sends follow-up commands, opens
 * info dialogs for the beacon or relay chosen earlier, or passes telemetry bytes to
 * ParseTelemetryTask. That task parses off the main thread and records in TelemetryExchanges what
 * changed since the previous Telemetry1, then updateTelemetryViews redraws. onResume registers
 * with EventBus; onPause resets the views, stops polling and unregisters.
 */
package ru.melritra.PandectBT.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.DTO.Beacon;
import ru.melritra.PandectBT.DTO.BeaconManufactureData;
import ru.melritra.PandectBT.DTO.BeaconSerialStructureData;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.RadioRelay;
import ru.melritra.PandectBT.DTO.RelayManufactureData;
import ru.melritra.PandectBT.DTO.RelaySerialStructureData;
import ru.melritra.PandectBT.DTO.SubHoodManufactureData;
import ru.melritra.PandectBT.DTO.SubHoodModule;
import ru.melritra.PandectBT.DTO.SubHoodSerialStructureData;
import ru.melritra.PandectBT.DTO.Telemetry1;
import ru.melritra.PandectBT.DTO.TelemetryExchanges;
import ru.melritra.PandectBT.adapter.ToolAdapter;
import ru.melritra.PandectBT.dialog.BeaconManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.BeaconSeriesInfoDialogFragment;
import ru.melritra.PandectBT.dialog.ImportantSettingPinDialog;
import ru.melritra.PandectBT.dialog.RelayManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.RelaySeriesInfoDialogFragment;
import ru.melritra.PandectBT.dialog.SetTimeOutDialogFragment;
import ru.melritra.PandectBT.dialog.SubHoodManufInfoDialogFragment;
import ru.melritra.PandectBT.dialog.SubHoodSeriesInfoDialogFragment;
import ru.melritra.PandectBT.helper.EndlessScrollRecyclListener;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.IServiceHandler;
import ru.melritra.PandectBT.helper.Units;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.helper.converter.Converter;
import ru.melritra.PandectBT.helper.converter.MessageConverter;
import ru.melritra.PandectBT.view.Pulse;

/**
 * Фрагмент пультового интерфейса
 */
public class ControlFragment extends AbstractFragment implements View.OnClickListener,
        ToolAdapter.IBeaconSelected, ToolAdapter.IRadioRelaySelected, ImportantSettingPinDialog.ISecureListener, ToolAdapter.ISubHoodSelected {

    /**
     * Holds only the newest parse task. Each telemetry reply replaces the reference, and replacing
     * it does not cancel the task it held before.
     */
    private ParseTelemetryTask telemetryTask;

    /**Формат напряжения аккумулятора*/
    private NumberFormat voltageFormat = new DecimalFormat("#0.00");

    /**Последний байт команды мигания маяком*/
    private static byte blinkArgument = 5;

    /**Объект таймер для обновление статусов с мобилизатора*/
    private Timer updateTimer;
    /**Период обновлений, мс*/
    private int updateIntervalMs = 2000;

    /**
     * Placeholder shown while no telemetry is drawn. resetState and showUpdateLayout show it, and
     * updateTelemetryViews hides it. It is always toggled opposite to mainInfoLayout.
     */
    private RelativeLayout updateLayout;
    /**Виджет анимации подключения*/
    private Pulse pulse;
    /**Поле вывода статуса соединения*/
    private TextView connectionState;
    /**Контекст приложения*/
    private Context context;
    /**Разметка пультового интерфейса*/
    private View rootView2;
    /**Сервис bluetooth соединения*/
    private IServiceHandler serviceHandler;
    /**Экземпляр распарсеного сообщения*/
    private Telemetry1 telemetry;
    /**Разметка основного контента*/
    private LinearLayout mainInfoLayout;
    /**Блинкующая на скрине иконка*/
    private ImageView toModeImage;
    /**Текст статуса режима TO*/
    private TextView toStatusText;
    /**Блок температуры двигателя*/
    private RelativeLayout engineTempLayout;
    /**Текстовое поле температуры двигателя*/
    private TextView engineTemperature;
    /**Картинка капота*/
    private ImageView hoodImage;
    /**Картинка блокировки капота*/
    private ImageView securityImage;
    /**Блок времени работы вебасто*/
    private RelativeLayout webastoLayout;
    /**Надпись времени работы вебасто*/
    private TextView webastoTimeValue;
    /**Иконка кнопки управления вебасто*/
    private ImageView webastoImage;
    /**Кнопка режима TO*/
    private CardView setToButton;
    /**Текст кнопки режима TO*/
    private TextView setToText;
    /**Кнопка переключения вебасто*/
    private CardView setWebastoButton;
    /**Текст кнопки переключения вебасто*/
    private TextView setWebastoText;
    /**Значение заряда акумулятора*/
    private TextView accumulatorStatus;
    /**Статус открытия дверей*/
    private ImageView doorImage;
    /**левый слайдер*/
    private ImageView sliderLeft;
    /**правый слайдер*/
    private ImageView sliderRight;
    /**Статус выхода*/
    private ImageView statusExitImage;
    /**Картинка статуса блокировки*/
    private ImageView blockStatusImage;
    /**Надпись статуса блокировки*/
    private TextView blockStatusText;
    /**Анимация мигания*/
    private Animation blinkAnimation;

    /**
     * Read only in onActivityResult, where it decides whether a zero TO timeout goes through the
     * PIN dialog. Cleared in onResume, onCancelled and onPinIncorrect.
     */
    private boolean settingPending;

    /**
     * Horizontal list of tool cards for beacons, radio relays and the sub-hood module. Its items
     * are supplied by toolAdapter.
     */
    private RecyclerView beaconsRecycler;

    /**
     * Rebuilt on every telemetry packet. It is cleared, then filled by setBeacons, addRadioRelay
     * for each kept relay and addSubHood when the module is online, then notified once. Its
     * listeners call back into this fragment's onInfoRequested, onSerialRequested,
     * onRenameRequested, onBlinkRequested and onWebastoToggleRequested.
     */
    private ToolAdapter toolAdapter;

    /**
     * Three images, filled in initViews, for beacon zones 0 to 2. updateTelemetryViews indexes
     * them by the beacon's position in the filtered list.
     */
    private ArrayList<ImageView> beaconZoneImages;

    /**
     * Beacon last drawn in each zone. It is used to skip reloading a zone image when the beacon's
     * minor value is unchanged, and resetState empties it.
     */
    private ArrayList<Beacon> shownBeacons;

    /**
     * Two images, filled in initViews, for relay zones 0 and 1. They are indexed by position in
     * the filtered relay list.
     */
    private ArrayList<ImageView> relayZoneImages;

    /**
     * Relay last drawn in each zone. It is compared by getFlags to avoid reloading an unchanged
     * image, and resetState empties it.
     */
    private ArrayList<RadioRelay> shownRelays;

    /**
     * Set by onInfoRequested or onSerialRequested for a relay. handleMessage compares it with the
     * entries of the -101 and -92 replies, then sets it back to null whether or not an entry
     * matched.
     */
    private RadioRelay selectedRelay;

    /**
     * Set by onInfoRequested or onSerialRequested for a beacon. The -102 and -93 replies are
     * matched against its payload, then it is set back to null.
     */
    private Beacon selectedBeacon;

    /**
     * Which parts of the status changed between the previous and current telemetry.
     * ParseTelemetryTask.doInBackground writes it and updateTelemetryViews reads it. All five
     * flags true marks the first packet after a reset and forces a full redraw.
     */
    private TelemetryExchanges exchanges;

    /**Остановить таймер запроса телеметрии*/
    private void stopUpdateTimer() {
        // The null check lets this be called any number of times. A cancelled Timer cannot
        // schedule again, so the field is cleared and startUpdateTimer builds a new Timer.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * Обработчик bluetooth сообщений
     *
     * @param message сообщение от мобилизатора
     * @see Message
     */
    private void handleMessage(Message message) {
        // The header bytes are read as an unsigned short. Any nonzero header is handled by the
        // first switch and returns, so the code switch below runs only for a zero header.
        int messageHeader = HelpMethods.bytesToUnsignedShort(message.getHeaderBytes());
        // For a nonzero header, the four listed values do nothing. Any other value restarts
        // polling and shows the waiting layout.
        if (messageHeader != 0) {
            switch (messageHeader) {
                case 20031:
                    break;
                case 20033:
                    break;
                case 20044:
                    break;
                case 20045:
                    break;
                default:
                    startUpdateTimer();
                    showUpdateLayout();
                    break;
            }
            return;
        }

        // With a zero header, the reply code decides. Every code in this first group only restarts
        // polling.
        switch (message.getCode()) {
            case -107:
            case 11:
            case -117:
            case -98:
            case -97:
            case -96:
            case -95:
            case -88:
                startUpdateTimer();
                break;
            // These two codes stop polling and send command 11 with empty data. Code 11 also
            // appears above among the reply codes that restart polling.
            case -124:
            case -99:
                stopUpdateTimer();
                serviceHandler.sendData((byte) 11, new byte[0]);
                break;
            // Logs out without touching the timer.
            case -100:
            case -86:
                serviceHandler.logout(false);
                break;
            // The task is kept in telemetryTask so the onStop override can cancel it.
            case -116:
                (telemetryTask = new ParseTelemetryTask(message.getResponseBytes())).execute();
                break;
            // Stops polling and sends command 4 with argument 1. The TO-off dialog sends the same
            // command with argument 0.
            case -111:
                stopUpdateTimer();
                serviceHandler.sendData((byte) 4, new byte[]{0x01});
                break;
            // The reply is parsed into a list, and the first entry whose data equals the selected
            // beacon's payload opens a dialog. The selection is cleared and polling restarts in
            // every case, including a null parse or no selected beacon.
            case -102:
                List<BeaconManufactureData> dataList = HelpMethods.parseBeaconManufactureData(message.getResponseBytes());
                if (selectedBeacon != null && dataList != null) {
                    for (BeaconManufactureData data : dataList) {
                        if (Arrays.equals(data.getData(), selectedBeacon.getPayload())) {
                            BeaconManufInfoDialogFragment dialogFragment = BeaconManufInfoDialogFragment.newInstance(data);
                            dialogFragment.show(getFragmentManager(), BeaconManufInfoDialogFragment.tag);
                            break;
                        }
                    }
                }
                selectedBeacon = null;
                startUpdateTimer();
                break;

            // Same flow as the previous case, but the entry's header is compared with the selected
            // beacon's payload.
            case -93:
                List<BeaconSerialStructureData> beaconSerialData = HelpMethods.parseBeaconSerialData(message.getResponseBytes());
                if (selectedBeacon != null && beaconSerialData != null) {
                    for (BeaconSerialStructureData data : beaconSerialData) {
                        if (Arrays.equals(data.getHeader(), selectedBeacon.getPayload())) {
                            BeaconSeriesInfoDialogFragment dialogFragment = BeaconSeriesInfoDialogFragment.newInstance(data);
                            dialogFragment.show(getFragmentManager(), BeaconSeriesInfoDialogFragment.tag);
                            break;
                        }
                    }
                }
                selectedBeacon = null;
                startUpdateTimer();
                break;
            // Relay version of the info reply: entry data is compared with the selected relay's
            // getData, then the selection is cleared and polling resumes.
            case -101:
                List<RelayManufactureData> relayDataList = HelpMethods.parseRelayManufactureData(message.getResponseBytes());
                if (selectedRelay != null && relayDataList != null) {
                    for (RelayManufactureData data : relayDataList) {
                        if (Arrays.equals(data.getData(), selectedRelay.getData())) {
                            RelayManufInfoDialogFragment dialogFragment = RelayManufInfoDialogFragment.newInstance(data);
                            dialogFragment.show(getFragmentManager(), RelayManufInfoDialogFragment.tag);
                            break;
                        }
                    }
                }
                selectedRelay = null;
                startUpdateTimer();
                break;
            // Relay serial reply: entry header is compared with the relay's data, and the dialog
            // uses the series fragment.
            case -92:
                List<RelaySerialStructureData> relaySerialDataList = HelpMethods.parseRelaySerialData(message.getResponseBytes());
                if (selectedRelay != null && relaySerialDataList != null) {
                    for (RelaySerialStructureData data : relaySerialDataList) {
                        if (Arrays.equals(data.getHeader(), selectedRelay.getData())) {
                            RelaySeriesInfoDialogFragment dialogFragment = RelaySeriesInfoDialogFragment.newInstance(data);
                            dialogFragment.show(getFragmentManager(), RelaySeriesInfoDialogFragment.tag);
                            break;
                        }
                    }
                }
                selectedRelay = null;
                startUpdateTimer();
                break;
            // Sub-hood replies need no selection: any parsed record is shown, since the sub-hood
            // onInfoRequested and onSerialRequested store nothing.
            case -87:
                SubHoodManufactureData manufactureData = HelpMethods.parseSubHoodManufactureData(message.getResponseBytes());
                // A null parse result skips the dialog, and polling restarts either way.
                if (manufactureData != null) {
                    SubHoodManufInfoDialogFragment fragment = SubHoodManufInfoDialogFragment.newInstance(manufactureData);
                    fragment.show(getFragmentManager(), SubHoodManufInfoDialogFragment.fragmentTag);
                }
                startUpdateTimer();
                break;
            case -91:
                SubHoodSerialStructureData subHoodSerialStructureData =HelpMethods.parseSubHoodSerialData(message.getResponseBytes());
                if (subHoodSerialStructureData != null) {
                    SubHoodSeriesInfoDialogFragment fragment = SubHoodSeriesInfoDialogFragment.newInstance(subHoodSerialStructureData);
                    fragment.show(getFragmentManager(), SubHoodSeriesInfoDialogFragment.TAG);
                }
                startUpdateTimer();
                break;
            // Codes not listed leave the timer as it is. If a command stopped polling and its
            // reply lands here, polling stays off until a later event or tap restarts it.
            default:
                break;
        }
    }

    /**
     * Показать температуру двигателя
     *
     * @param telemetry телеметрия
     * @see Telemetry1
     */
    private void showEngineTemperature(Telemetry1 telemetry) {
        // Engine temperature shows only for an online sub-hood with the secondary flag; the value
        // comes from getEngineTemperature.
        if (telemetry != null && telemetry.getSubHood() != null && telemetry.getSubHood().isOnline() && telemetry.getSubHood().isSecondaryFlag()) {
            // String.format uses the default locale, so an engine temperature of 85 shows as
            // "85°C".
            engineTempLayout.setVisibility(View.VISIBLE);
            engineTemperature.setText(String.format("%d°C", telemetry.getEngineTemperature()));
        } else
            engineTempLayout.setVisibility(View.GONE);
    }

    /**
     * Установить статус выхода
     *
     * @param isStatusExit флаг статуса выхода
     * @param level           {@link Units#exitStatusIcons}
     */
    private void updateStatusExitIcon(boolean isStatusExit, int level) {
        // With the flag set, level 1 or 2 picks icon 1 or 2. Any other level leaves the previous
        // icon in place. With the flag clear, icon 0 is shown whatever the level.
        if (isStatusExit)
            switch (level) {
                case 1:
                    statusExitImage.setImageResource(Units.getInstance().exitStatusIcons.get(1));
                    break;
                case 2:
                    statusExitImage.setImageResource(Units.getInstance().exitStatusIcons.get(2));
                    break;
            }
        else
            statusExitImage.setImageResource(Units.getInstance().exitStatusIcons.get(0));
    }

    /**
     * Показать текущее состояние режима TO
     * и оставшееся время его работы
     *
     * @param mode        the mode
     * @param minutesLeft оставшееся время в минутах
     */
    private void updateToMode(int mode, int minutesLeft) {
        // The button label is looked up by the boolean value of bit 0 of mode. The caller passes
        // bit 0 of the status word, so mode is 0 or 1, and 1 means TO is on.
        setToText.setText(getResources().getString(Units.getInstance().getToCommandLabels().get(HelpMethods.isBitSet(mode, 0))));
        if (mode == 1) {
            // While on, the largest whole unit is shown and the rest is dropped. 45 minutes gives
            // 45 minutes with icon 3. 150 gives 2 hours with icon 3. 1500 gives 25 hours, which is
            // 1 day, with icon 2. Zero shows timeout icon and label 0.
            if (minutesLeft == 0) {
                toModeImage.setImageResource(Units.getInstance().timeoutIcons.get(0));
                toStatusText.setText(getResources().getString(Units.getInstance().timeoutLabels.get(0)));
            } else {
                int hoursLeft = minutesLeft / 60;
                int dayLeft = hoursLeft / 24;
                if (dayLeft == 0) {
                    hoursLeft %= 24;
                    if (hoursLeft != 0) {
                        toStatusText.setText(hoursLeft + " " + Application.getAppContext().getString(R.string.text_hours));
                    } else {
                        minutesLeft %= 60;
                        toStatusText.setText(minutesLeft + " " + Application.getAppContext().getString(R.string.text_minutes));
                    }
                    toModeImage.setImageResource(Units.getInstance().timeoutIcons.get(3));
                } else {
                    toModeImage.setImageResource(Units.getInstance().timeoutIcons.get(2));
                    toStatusText.setText(dayLeft + " " + Application.getAppContext().getString(R.string.text_days));
                }
            }
            // The status text uses the accent color while TO is on and the primary color while it
            // is off.
            toStatusText.setTextColor(ContextCompat.getColor(Application.getAppContext(), R.color.colorAccent));
        } else {
            toModeImage.setImageResource(Units.getInstance().timeoutIcons.get(1));
            toStatusText.setText(getResources().getString(Units.getInstance().timeoutLabels.get(1)));
            toStatusText.setTextColor(ContextCompat.getColor(Application.getAppContext(), R.color.colorPrimary));
        }

    }

    /**Диалог выключения режима TO*/
    private void showToOffDialog(View v) {
        // The dialog cannot be dismissed by back or outside taps, so one button must be chosen. OK
        // stops polling and sends command 4 with 0. Cancel routes through onActivityResult with
        // RESULT_CANCELED, which restarts polling.
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.text_dialog_to_off);
        builder.setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                stopUpdateTimer();
                serviceHandler.sendData((byte) 4, new byte[]{0x00});
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Intent answer = new Intent();
                // The request code is passed along, but the RESULT_CANCELED branch ignores it, so
                // only the polling restart has an effect.
                onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, answer);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Both icons are hidden when telemetry or its sub-hood is missing, or when the secondary flag
     * is clear.
     */
    private void updateLockIcons(Telemetry1 telemetry) {
        // The hood icon follows hoodOpen and the lock icon hoodLocked. The lock uses the white image
        // while hoodOpen is set and the blue one otherwise.
        if (telemetry != null && telemetry.getSubHood() != null && telemetry.getSubHood().isSecondaryFlag()) {
            hoodImage.setVisibility(telemetry.isHoodOpen() ? View.VISIBLE : View.GONE);
            securityImage.setVisibility(telemetry.isHoodLocked() ? View.VISIBLE : View.GONE);
            securityImage.setImageResource(!telemetry.isHoodOpen() ? R.drawable.hood_locked_blue : R.drawable.hood_locked_white);
        } else {
            hoodImage.setVisibility(View.GONE);
            securityImage.setVisibility(View.GONE);
        }
    }

    /**
     * Получить экземпляр текущего фрагмента
     *
     * @return интсанс фрагмента
     */
    public static ControlFragment newInstance(Context context) {
        // The Bundle is empty. The context and the localized item_control title are set on the
        // instance itself. The context is later used by initViews for the recycler's layout
        // manager.
        Bundle args = new Bundle();
        ControlFragment fragment = new ControlFragment();
        fragment.setArguments(args);
        fragment.setContext(context);
        fragment.setTitle(context.getString(R.string.item_control));
        return fragment;
    }

    /**
     * OK stops polling and sends command 40 with three zero bytes. This is the same three-byte
     * layout as the start command built in onActivityResult: a flag byte followed by two timeout
     * bytes, here flag 0 and zero minutes.
     */
    private void showWebastoOffDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.text_dialog_webasto_off);
        builder.setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                stopUpdateTimer();
                serviceHandler.sendData((byte) 40, new byte[]{0x00, 0x00, 0x00});
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Intent answer = new Intent();
                onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, answer);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Поменять картинку и текст кнопки вебасто
     * и показать оставшееся время работы
     *
     * @param telemetry текущая телеметрия
     */
    private void updateWebastoState(Telemetry1 telemetry) {
        // telemetry must be non-null. The button shows only for a sub-hood with the secondary flag
        // and a nonzero status, and the time row only while preHeaterOn is set.
        if (telemetry.getSubHood() != null && telemetry.getSubHood().isSecondaryFlag() && telemetry.getSubHood().getStatus() != 0) {
            // The label is looked up by preHeaterOn. While the heater runs, the image switches to
            // the off icon, since tapping the button then offers to turn it off.
            setWebastoButton.setVisibility(View.VISIBLE);
            setWebastoText.setText(getResources().getString(Units.getInstance().getWebastoCommandLabels().get(telemetry.isPreHeaterOn())));
            webastoImage.setImageResource(telemetry.isPreHeaterOn() ? R.drawable.webasto_im_off : R.drawable.webasto_im_on);
            if (telemetry.isPreHeaterOn()) {
                webastoLayout.setVisibility(View.VISIBLE);
                // Reads the fragment field rather than the parameter. The only caller,
                // updateTelemetryViews, passes that same field, so both refer to one object.
                updateWebastoTime(this.telemetry.getPreHeaterMinutes());
                return;
            }
        } else {
            setWebastoButton.setVisibility(View.GONE);
        }
        // Reached when the heater is off or the button is hidden. The return above skips this line
        // while the heater runs.
        webastoLayout.setVisibility(View.GONE);

    }

    /**
     * Выставить соответсвующий статус блокировки
     */
    private void updateBlockStatus(int mode) {
        // mode indexes both the icon list and the label list in Units. Modes 8 through 23 blink in
        // the accent color, so 8 blinks and 24 does not.
        blockStatusImage.setImageResource(Units.getInstance().blockStatusIcons.get(mode));
        if (mode >= 8 && mode < 24) {
            blockStatusImage.startAnimation(blinkAnimation);
            blockStatusText.setTextColor(ContextCompat.getColor(Application.getAppContext(), R.color.colorAccent));
        } else {
            blockStatusImage.clearAnimation();
            blockStatusText.setTextColor(ContextCompat.getColor(Application.getAppContext(), R.color.colorPrimary));
        }
        blockStatusText.setText(Units.getInstance().blockStatusLabels.get(mode));
    }

    /**
     * Обновить мигание иконки режима TO
     *
     * @param mode состояние режима
     */
    private void updateToModeAnimation(int mode) {
        // Only 1 starts blinking. startAnimation restarts the shared blinkAnimation on this view,
        // and clearAnimation stops it.
        if (mode == 1)
            toModeImage.startAnimation(blinkAnimation);
        else
            toModeImage.clearAnimation();
    }

    /**
     * Показать оставшееся время работы вебасто
     *
     * @param remainingTime оставшееся время в минутах
     */
    private void updateWebastoTime(int remainingTime) {
        // Zero clears the text. Otherwise only the largest whole unit is shown: 59 shows 59
        // minutes, 200 shows 3 hours, 2000 is 33 hours and shows 1 day.
        if (remainingTime == 0)
            webastoTimeValue.setText("");
        else {
            int hoursLeft = remainingTime / 60;
            int dayleft = hoursLeft / 24;
            if (dayleft == 0) {
                hoursLeft %= 24;
                if (hoursLeft == 0) {
                    int minuteLeft = remainingTime % 60;
                    webastoTimeValue.setText("" + minuteLeft + " " + Application.getAppContext().getString(R.string.text_minutes));
                } else
                    webastoTimeValue.setText("" + hoursLeft + " " + Application.getAppContext().getString(R.string.text_hours));
            } else
                webastoTimeValue.setText("" + dayleft + " " + Application.getAppContext().getString(R.string.text_days));
        }
    }

    /**
     * Отображаем текущий статус соединения с мобилем
     */
    private void updateConnectionState() {
        // getLinkState is read as a connection state: 0, 1 and 2 map to disconnected, connecting and
        // connected. Any other value leaves the text and pulse as they are.
        switch (serviceHandler.getLinkState()) {
            case 1:
                connectionState.setText(R.string.text_bl_state_connecting);
                pulse.start();
                break;
            // The pulse keeps running while connecting and connected. updateTelemetryViews stops
            // it once data has been drawn.
            case 2:
                connectionState.setText(R.string.text_bl_state_connected);
                pulse.start();
                break;
            case 0:
                connectionState.setText(R.string.text_bl_state_disconnected);
                pulse.stop();
                break;
            default:
                break;
        }
    }

    /**
     * Сброс в начальное состояние
     */
    private void resetState() {
        // Returns the screen to its waiting state. Nulling telemetry makes the next parse set
        // every exchanges flag and redraw in full. This needs initViews to have run, since it
        // touches views, lists and the adapter. It is called from onResume, onPause, connection
        // events and a parse with no stored telemetry.
        updateLayout.setVisibility(View.VISIBLE);
        mainInfoLayout.setVisibility(View.GONE);
        blockStatusImage.clearAnimation();
        toModeImage.clearAnimation();
        telemetry = null;
        selectedBeacon = null;
        shownRelays.clear();
        shownBeacons.clear();
        // The adapter is cleared and notified at once, so the tool list empties on screen without
        // waiting for telemetry.
        toolAdapter.clear();
        toolAdapter.notifyDataSetChanged();
        updateConnectionState();
    }

    /**
     * Инициализируем вьюхи основной разметки
     */
    private void initViews() {
        // Must run before any update method. It needs rootView2 inflated and an attached activity,
        // because display metrics come from getActivity.
        mainInfoLayout = rootView2.findViewById(R.id.layout_main_info);
        // One animation instance is shared by the block status icon and the TO icon.
        blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        updateLayout = rootView2.findViewById(R.id.layout_update);
        connectionState = rootView2.findViewById(R.id.text_connection_state);
        pulse = new Pulse(rootView2, R.id.bluetooth_update_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the pulse restarts polling when the device is ready and connects only
                // in state 0. In any other state it does nothing.
                if (isDeviceReady()) {
                    startUpdateTimer();
                } else if (serviceHandler.getLinkState() == 0) {
                    stopUpdateTimer();
                    serviceHandler.connect();
                }
            }
        });
        setToButton = rootView2.findViewById(R.id.butt_set_to);
        setToButton.setOnClickListener(this);
        securityImage = rootView2.findViewById(R.id.image_security);
        hoodImage = rootView2.findViewById(R.id.image_hood);
        engineTemperature = rootView2.findViewById(R.id.text_engine_temperature);
        engineTempLayout = rootView2.findViewById(R.id.eng_temper_layout);
        webastoLayout = rootView2.findViewById(R.id.webasto_layout);
        webastoTimeValue = rootView2.findViewById(R.id.webasto_time_value);
        setToText = rootView2.findViewById(R.id.butt_set_to_text);
        setWebastoButton = rootView2.findViewById(R.id.butt_set_webasto);
        webastoImage = rootView2.findViewById(R.id.image_webasto_button);
        setWebastoButton.setOnClickListener(this);
        setWebastoText = rootView2.findViewById(R.id.butt_set_webasto_text);
        ImageView backView = rootView2.findViewById(R.id.image_control_main_back);
        // The background image is chosen from Units.languageFlags by the language stored in the
        // settings manager.
        backView.setImageResource(Units.getInstance().languageFlags.get(Application.getSettingManager().getLanguage()));
        toStatusText = rootView2.findViewById(R.id.textview_to_status);
        toModeImage = rootView2.findViewById(R.id.image_to_mode);
        doorImage = rootView2.findViewById(R.id.image_door);
        sliderRight = rootView2.findViewById(R.id.image_slider_right);
        sliderLeft = rootView2.findViewById(R.id.image_slider_left);
        // The slider arrows start hidden and are shown only by the scroll listener below.
        sliderLeft.setVisibility(View.INVISIBLE);
        sliderRight.setVisibility(View.INVISIBLE);
        statusExitImage = rootView2.findViewById(R.id.image_status_exit);
        accumulatorStatus = rootView2.findViewById(R.id.textview_accumulator_status);
        blockStatusImage = rootView2.findViewById(R.id.image_block_status);
        blockStatusText = rootView2.findViewById(R.id.textview_block_status);

        // Each tool card is a third of the screen width, rounded up: 1080 px gives 360 and 1081
        // gives 361, so about three cards fit across.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int itemSize = (int) Math.ceil((double) screenWidth / 3.0D);

        LinearLayoutManager toolsManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        beaconsRecycler = rootView2.findViewById(R.id.recycler_beacons);
        beaconsRecycler.setLayoutManager(toolsManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.HORIZONTAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.divider));
        beaconsRecycler.addItemDecoration(dividerItemDecoration);
        toolAdapter = new ToolAdapter(getContext());
        toolAdapter.setBeaconListener(this);
        toolAdapter.setRadioRelayListener(this);
        toolAdapter.setSubHoodListener(this);
        // The arrows follow the scroll position. In the middle both show. At the start only the
        // right one shows. At the end only the left one shows. When the list cannot scroll,
        // neither shows.
        beaconsRecycler.addOnScrollListener(new EndlessScrollRecyclListener() {
            @Override
            public void onScrolledMiddle() {
                sliderRight.setVisibility(View.VISIBLE);
                sliderLeft.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoScroll() {
                sliderRight.setVisibility(View.INVISIBLE);
                sliderLeft.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onScrolledToEnd() {
                sliderRight.setVisibility(View.INVISIBLE);
                sliderLeft.setVisibility(View.VISIBLE);
            }

            @Override
            public void onScrolledToStart() {
                sliderRight.setVisibility(View.VISIBLE);
                sliderLeft.setVisibility(View.INVISIBLE);
            }
        });
        toolAdapter.setItemWidth(itemSize);
        beaconsRecycler.setAdapter(toolAdapter);

        // updateTelemetryViews addresses beacon zones 0 to 2 and relay zones 0 and 1 by list
        // position.
        beaconZoneImages = new ArrayList<>();
        beaconZoneImages.add(rootView2.findViewById(R.id.beacon_zone_image_0));
        beaconZoneImages.add(rootView2.findViewById(R.id.beacon_zone_image_1));
        beaconZoneImages.add(rootView2.findViewById(R.id.beacon_zone_image_2));
        // The size argument only sets capacity; the list stays empty until updateTelemetryViews
        // adds entries.
        shownBeacons = new ArrayList<>(beaconZoneImages.size());

        relayZoneImages = new ArrayList<>();
        relayZoneImages.add(rootView2.findViewById(R.id.relay_zone_image_0));
        relayZoneImages.add(rootView2.findViewById(R.id.relay_zone_image_1));
        shownRelays = new ArrayList<>(relayZoneImages.size());

    }

    /**
     * Готово ли устройство
     *
     * @return boolean формат
     */
    private boolean isDeviceReady() {
        // Both the service's ready flag and an immobilizer state of 1 are needed. This check gates
        // starting the poll in onResume, on dev_state events and on a pulse tap.
        return serviceHandler.isReady() && serviceHandler.getImmobilizerState() == 1;
    }

    /**
     * Needs telemetry and exchanges to be non-null; ParseTelemetryTask stores both before
     * onPostExecute calls this. The four calls below run on every packet, while the icon block
     * after them depends on exchanges.
     */
    private void updateTelemetryViews() {
        updateToMode(HelpMethods.getBit(telemetry.getStatusWord(), 0), telemetry.getServiceMinutes());
        updateWebastoState(telemetry);
        showEngineTemperature(telemetry);
        updateLockIcons(telemetry);

        // A full TelemetryExchanges means a first packet, so door, TO blink, exit icon and block
        // status all redraw. Otherwise each flag redraws one part: armed the block status, relayOn
        // the door (bit 3), siren the TO blink (bit 0), and doorOpen the exit icon (bit 2).
        if (exchanges.matches(new TelemetryExchanges(true, true, true, true, true))) {
            doorImage.setImageResource(Units.getInstance().doorIcons.get(HelpMethods.getBit(telemetry.getStatusWord(), 3)));
            updateToModeAnimation(HelpMethods.getBit(telemetry.getStatusWord(), 0));
            updateStatusExitIcon(HelpMethods.isBitSet(telemetry.getStatusWord(), 2), telemetry.getLevel());
            updateBlockStatus(telemetry.getMode());

        } else {
            if (exchanges.getArmed())
                updateBlockStatus(telemetry.getMode());
            if (exchanges.getRelayOn())
                doorImage.setImageResource(Units.getInstance().doorIcons.get(HelpMethods.getBit(telemetry.getStatusWord(), 3)));
            if (exchanges.getSiren())
                updateToModeAnimation(HelpMethods.getBit(telemetry.getStatusWord(), 0));
            if (exchanges.getDoorOpen())
                updateStatusExitIcon(HelpMethods.isBitSet(telemetry.getStatusWord(), 2), telemetry.getLevel());
        }

        // getBatteryVoltage is read as millivolts: 12450 shows as "12.45V". Zero is written as "0V"
        // instead of "0.00V".
        if (telemetry.getBatteryVoltage() == 0)
            accumulatorStatus.setText("0V");
        else
            accumulatorStatus.setText(voltageFormat.format(((double) telemetry.getBatteryVoltage()) / 1000) + "V");

        // The adapter and all zone images are cleared on every packet and refilled below before
        // the closing call to notifyDataSetChanged().
        toolAdapter.clear();
        for (ImageView imageView : beaconZoneImages)
            imageView.setVisibility(View.GONE);
        for (ImageView imageView : relayZoneImages) {
            imageView.setVisibility(View.GONE);
        }


        // Beacons with bit 0 of major clear are removed from the telemetry's own list, so later
        // reads of getBeacons see only kept entries. The beacon list is used without a null check,
        // while the relay list may be null.
        List<Beacon> beacons = telemetry.getBeacons();
        Iterator<Beacon> bIterator = beacons.iterator();
        while (bIterator.hasNext()) {
            Beacon beacon = bIterator.next();
            if (!HelpMethods.isBitSet(beacon.getMajor(), 0)) {
                bIterator.remove();
            }
        }
        List<RadioRelay> relays = telemetry.getRelays();
        if (relays != null) {
            Iterator<RadioRelay> iterator = relays.iterator();
            while (iterator.hasNext()) {
                RadioRelay radioRelay = iterator.next();
                // Relays are kept only when their value has bit RadioRelay.OFFSET_BASE set; others
                // are removed from the telemetry's list.
                if (!HelpMethods.isBitSet(radioRelay.getValue(), RadioRelay.OFFSET_BASE)) {
                    iterator.remove();
                }
            }
        }

        // complectationIndex is the total count of kept relays and beacons, and it selects the
        // image set. For example, 2 beacons and 1 relay give 3. The zone index and the beacon's
        // minor, or the relay's flags, then pick the drawable. The two-argument get falls back to
        // image_no.
        toolAdapter.setBeacons(telemetry.getSequence(), beacons);
        int relayCount = relays != null ? relays.size() : 0;
        int complectationIndex = relayCount + beacons.size();

        for (Beacon beacon : beacons) {
            // indexOf returns the first equal element, so zoneIndex equals the loop position
            // unless two beacons compare equal.
            int zoneIndex = beacons.indexOf(beacon);
            beaconZoneImages.get(zoneIndex).setVisibility(View.VISIBLE);

            // A zone already drawn reloads its image only when minor changed, and the stored
            // beacon is always replaced. A zone not yet drawn appends the beacon and loads its
            // image.
            if (!shownBeacons.isEmpty() && shownBeacons.size() - 1 >= zoneIndex) {
                Log.d("View", "Beacon 2");
                if (shownBeacons.get(zoneIndex).getMinor() != beacon.getMinor()) {
                    Log.d("View", "Beacon 3");
                    beaconZoneImages.get(zoneIndex)
                            .setImageResource(
                                    Units.getInstance().beaconImages
                                            .get(complectationIndex)
                                            .get(zoneIndex)
                                            .get(beacon.getMinor(), R.drawable.image_no)
                            );
                }

                shownBeacons.set(zoneIndex, beacon);
            } else {
                Log.d("View", "Beacon 1");
                // This branch runs when the list size is at most zoneIndex. Zones are visited in
                // order 0, 1, 2 and each visit leaves the size above its index, so the size equals
                // zoneIndex here and the insert appends.
                shownBeacons.add(zoneIndex, beacon);
                beaconZoneImages.get(zoneIndex)
                        .setImageResource(
                                Units.getInstance().beaconImages
                                        .get(complectationIndex)
                                        .get(zoneIndex)
                                        .get(beacon.getMinor(), R.drawable.image_no)
                        );
            }
        }
        // The count check also covers a null relay list. Relay images take relayCount as an extra
        // index level between the image set and the zone.
        if (relayCount != 0) {
            for (RadioRelay relay : relays) {
                int zoneIndex = relays.indexOf(relay);
                relayZoneImages.get(zoneIndex).setVisibility(View.VISIBLE);

                if (!shownRelays.isEmpty() && shownRelays.size() - 1 >= zoneIndex) {
                    Log.d("View", "Relay 2");
                    if (shownRelays.get(zoneIndex).getFlags() != relay.getFlags()) {
                        Log.d("View", "Relay 3");
                        relayZoneImages.get(zoneIndex)
                                .setImageResource(
                                        Units.getInstance().relayImages
                                                .get(complectationIndex)
                                                .get(relayCount)
                                                .get(zoneIndex)
                                                .get(relay.getFlags(), R.drawable.image_no)
                                );
                    }

                    shownRelays.set(zoneIndex, relay);
                    // Every kept relay reaches the adapter in both branches. Beacons reach it
                    // earlier through setBeacons, together with the telemetry sequence value.
                    toolAdapter.addRadioRelay(relay);

                } else {
                    Log.d("View", "Relay 1");
                    shownRelays.add(zoneIndex, relay);
                    toolAdapter.addRadioRelay(relay);
                    relayZoneImages.get(zoneIndex)
                            .setImageResource(
                                    Units.getInstance().relayImages
                                            .get(complectationIndex)
                                            .get(relayCount)
                                            .get(zoneIndex)
                                            .get(relay.getFlags(), R.drawable.image_no)
                            );
                }
            }
        }
        // The sub-hood card is added only while the module reports online.
        if (telemetry.getSubHood() != null && telemetry.getSubHood().isOnline()) {
            toolAdapter.addSubHood(telemetry.getSubHood());
        }
        // A single notify follows all adds. Then the data layout replaces the placeholder and the
        // pulse stops.
        toolAdapter.notifyDataSetChanged();
        mainInfoLayout.setVisibility(View.VISIBLE);
        updateLayout.setVisibility(View.GONE);
        pulse.stop();
    }

    /**
     * Swaps only the two layouts; the timer, telemetry and adapter are left as they are.
     */
    private void showUpdateLayout() {
        mainInfoLayout.setVisibility(View.GONE);
        updateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stopping first leaves at most one Timer running. The first request fires at once and then
     * every updateIntervalMs, 2000 ms. Runs happen on the Timer's own thread, not the main thread.
     */
    private void startUpdateTimer() {
        stopUpdateTimer();
        updateTimer = new Timer();
        updateTimer.schedule(new UpdateTimerTask(), 0, updateIntervalMs);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // UpdateTimerTask checks this field before each send, so a run that fires after detach
        // sends nothing.
        serviceHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are set up only when onAttach has stored a handler; otherwise the layout is
        // returned without wiring.
        rootView2 = inflater.inflate(R.layout.fragment_main, container, false);
        setHasOptionsMenu(true);

        if (serviceHandler != null) {
            initViews();
            showUpdateLayout();
        }

        return rootView2;
    }

    @Override
    public void onPinConfirmed(byte code, byte[] data) {
        stopUpdateTimer();
        serviceHandler.sendData(code, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are the view ids given in setTargetFragment. RESULT_OK sends the chosen
        // setting. RESULT_CANCELED restarts polling. Any other result code does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case R.id.image_webasto_button:
                    // A missing extra reads as 0. The payload is flag byte 1 followed by the
                    // timeout from shortToBytes; allocate(3) leaves room for exactly two timeout
                    // bytes, and ByteBuffer.put throws BufferOverflowException if more are given.
                    int minutesTimeOut = data.getIntExtra(SetTimeOutDialogFragment.resultKey, 0);
                    stopUpdateTimer();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(3);
                    byteBuffer.put((byte) 1);
                    byteBuffer.put(HelpMethods.shortToBytes((short) minutesTimeOut));
                    serviceHandler.sendData((byte) 40, byteBuffer.array());
                    break;
                case R.id.image_to_mode:
                    minutesTimeOut = data.getIntExtra(SetTimeOutDialogFragment.resultKey, 0);
                    // A zero timeout with no pending setting asks for a PIN first, and
                    // onPinConfirmed later sends command 17 with the zero bytes. Polling is not
                    // stopped while the PIN dialog is open. Other timeouts are sent at once after
                    // stopping polling.
                    if (minutesTimeOut == 0 && !settingPending) {
                        ImportantSettingPinDialog dialog = ImportantSettingPinDialog.newInstance(
                                this,
                                Application.getAppContext().getString(R.string.text_attent_to_setting),
                                (byte) 17,
                                HelpMethods.shortToBytes((short) minutesTimeOut)
                        );
                        dialog.show(getFragmentManager(), getResources().getString(R.string.setting_to_time_out));
                    } else {
                        stopUpdateTimer();
                        serviceHandler.sendData((byte) 17, HelpMethods.shortToBytes((short) minutesTimeOut));
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED)
            startUpdateTimer();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement IServiceHandler. A failed cast is rethrown with a
            // message naming the context.
            serviceHandler = (IServiceHandler) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IServiceHandler");
        }
    }

    @Override
    public void onBlinkRequested(Beacon beacon) {
        // The buffer is one byte longer than the payload and is filled exactly. The reversed
        // payload comes first, then blinkArgument; for example, a 4-byte payload gives a 5-byte
        // command 21.
        ByteBuffer buffer = ByteBuffer.allocate(beacon.getPayload().length + 1);
        buffer.put(Converter.reverse(beacon.getPayload()));
        buffer.put(blinkArgument);
        stopUpdateTimer();
        serviceHandler.sendData((byte) 21, buffer.array());
    }

    @Override
    public void onRenameRequested(RadioRelay relay) {
        // Shows a rename dialog with the relay data in hex and a default name. Polling is left
        // running.
        HelpMethods.showRenameDialog(getContext(),  R.string.text_dialog_set_relay_name, MessageConverter.toHexString(relay.getData())
                , Application.getAppContext().getString(R.string.text_name_rele));
    }

    @Override
    public void onWebastoToggleRequested(SubHoodModule module) {
        // The screen's own pre-heater button works out the direction from the telemetry.
        onClick(setWebastoButton);
    }

    @Override
    public void onPause() {
        // resetState runs before unregistering, and EventBus events stop arriving until onResume
        // registers again.
        super.onPause();
        resetState();
        stopUpdateTimer();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancelled() {
        // Polling is not restarted here. It kept running while the PIN dialog was open, because
        // the zero-timeout path in onActivityResult does not stop it.
        settingPending = false;
        Toast.makeText(getContext(), Application.getAppContext().getString(R.string.text_canceled), Toast.LENGTH_SHORT).show();
    }

    /**
     * Used by initViews for the recycler's layout manager; newInstance sets it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onInfoRequested(Beacon beacon) {
        // The beacon is stored so handleMessage can match it in the -102 and -93 replies. Polling
        // stops before command 26 is sent.
        selectedBeacon = beacon;
        stopUpdateTimer();
        serviceHandler.sendData((byte) 26, new byte[]{});
    }

    @Override
    public void onInfoRequested(RadioRelay relay) {
        // The relay is stored for matching in the -101 and -92 replies. Polling stops before
        // command 27 is sent.
        selectedRelay = relay;
        stopUpdateTimer();
        serviceHandler.sendData((byte) 27, new byte[]{});
    }

    @Override
    public void onInfoRequested(SubHoodModule module) {
        // No selection is stored, because the sub-hood replies show any parsed record. Polling
        // stops before command 41.
        stopUpdateTimer();
        serviceHandler.sendData((byte) 41, new byte[]{});
    }

    @Override
    public void onResume() {
        // Registration comes first so connection events arrive. Polling starts only when the
        // device is ready, and resetState then puts the views in the waiting state without
        // touching the timer.
        super.onResume();
        settingPending = false;
        EventBus.getDefault().register(this);

        if (isDeviceReady()) {
            startUpdateTimer();
        }

        resetState();

    }

    @Override
    public void onPinIncorrect() {
        // Clears the pending flag and shows an error toast. Polling is left as it was.
        settingPending = false;
        Toast.makeText(getContext(), Application.getAppContext().getString(R.string.text_error_pin_response), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onRenameRequested(Beacon beacon) {
        // Shows a rename dialog with the beacon payload in hex and a default beacon name.
        HelpMethods.showRenameDialog(getContext(),  R.string.text_dialog_set_transponder_name, MessageConverter.toHexString(beacon.getPayload())
                , Application.getAppContext().getString(R.string.text_name_beacon));
    }

    @Override
    public void onSerialRequested(RadioRelay relay) {
        // Stores the relay for the -92 reply, stops polling and sends command 36.
        selectedRelay = relay;
        stopUpdateTimer();
        serviceHandler.sendData((byte) 36, new byte[]{});
    }

    @Override
    public void onSerialRequested(SubHoodModule module) {
        // Stops polling and sends command 37; the -91 reply needs no selection.
        stopUpdateTimer();
        serviceHandler.sendData((byte) 37, new byte[]{});
    }

    @Override
    public void onSerialRequested(Beacon beacon) {
        // Stores the beacon for the -93 reply, stops polling and sends command 35.
        selectedBeacon = beacon;
        stopUpdateTimer();
        serviceHandler.sendData((byte) 35, new byte[]{});
    }

    @Override
    public void onRenameRequested(SubHoodModule module) {
        // Shows a rename dialog with the module payload in hex and a default sub-hood name.
        HelpMethods.showRenameDialog(getContext(),  R.string.text_dialog_set_sub_hood_module_name, MessageConverter.toHexString(module.getPayload())
                , Application.getAppContext().getString(R.string.text_name_sub_hood));
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(false) does not interrupt a running doInBackground. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so the views are not redrawn after stop.
        if (telemetryTask != null)
            telemetryTask.cancel(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.butt_set_to:
                // telemetry must be non-null here. Bit 0 of the status word set means TO is on, so
                // the tap offers to turn it off. Otherwise the timeout picker opens, and its
                // result returns with request code image_to_mode.
                if (HelpMethods.isBitSet(telemetry.getStatusWord(), 0)) {
                    showToOffDialog(v);
                } else {
                    // Picker labels come from the to_time_out_values string array and the option
                    // values from Units.getToTimeOutOptions.
                    SetTimeOutDialogFragment dialog = SetTimeOutDialogFragment.newInstance(
                            getResources().getString(R.string.setting_to_time_out),
                            Application.getAppContext().getResources().getStringArray(R.array.to_time_out_values),
                            Units.getInstance().getToTimeOutOptions(getContext())
                    );
                    dialog.setTargetFragment(this, R.id.image_to_mode);
                    dialog.show(getFragmentManager(), getResources().getString(R.string.setting_to_time_out));
                }
                break;
            case R.id.butt_set_webasto:
                // preHeaterOn set opens the off dialog. Clear, it opens the picker, whose result
                // returns with request code R.id.image_webasto_button.
                if (telemetry.isPreHeaterOn()) {
                    showWebastoOffDialog(v);
                } else {
                    SetTimeOutDialogFragment dialog = SetTimeOutDialogFragment.newInstance(
                            getResources().getString(R.string.setting_webasto_time_out),
                            Application.getAppContext().getResources().getStringArray(R.array.webasto_time_out_values),
                            Units.getInstance().getWebastoTimeOutOptions(getContext())
                    );
                    dialog.setTargetFragment(this, R.id.image_webasto_button);
                    dialog.show(getFragmentManager(), getResources().getString(R.string.setting_webasto_time_out));
                }
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedCOMUpdate(ServiceUpdateEvent event) {
        // Delivered on the main thread. The four connection actions stop polling and reset the
        // views. dev_state restarts polling only when the device is ready. Other actions are
        // ignored.
        switch (event.getAction()) {
            case "try_connect":
            case "gat_connected":
            case "gat_disconnected":
            case "com_port":
                stopUpdateTimer();
                resetState();
                break;
            case "dev_state":
                if (isDeviceReady()) {
                    startUpdateTimer();
                }
                break;
            default:
                break;

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedData(ReceiveDateEvent event) {
        // Only received messages are handled; the echo of a sent message is ignored.
        switch (event.getAction()) {
            case "send_message":
                break;
            case "receive_message":
                handleMessage(event.getMessage());
                break;
        }
    }

    /**
     * Разбор телеметрии в фоне и отображение результата
     */
    private class ParseTelemetryTask extends AsyncTask<Void, Void, Void> {

        /**
         * Raw response bytes of one telemetry reply, parsed once in doInBackground.
         */
        byte[] data;

        public ParseTelemetryTask(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // On a null parse nothing is stored. onPostExecute then tests the fragment's field, so
            // after an earlier success it redraws the previous telemetry with the previous
            // exchanges. The error toast appears only when no telemetry is stored.
            Telemetry1 telemetry = HelpMethods.parseTelemetry1(data);
            if (telemetry != null) {
                if (ControlFragment.this.telemetry == null)
                    exchanges = new TelemetryExchanges(true, true, true, true, true);
                else {
                    exchanges = new TelemetryExchanges();
                    // Each comparison sets one flag: bit 0 sets siren, bit 3 relayOn, mode armed,
                    // bit 2 doorOpen and bit 8 tamper. For example, words 0001 and 1001 in binary
                    // differ only in bit 3, which sets relayOn.
                    if (HelpMethods.getBit(ControlFragment.this.telemetry.getStatusWord(), 0) != HelpMethods.getBit(telemetry.getStatusWord(), 0))
                        exchanges.setSiren(true);
                    if (HelpMethods.getBit(ControlFragment.this.telemetry.getStatusWord(), 3) != HelpMethods.getBit(telemetry.getStatusWord(), 3))
                        exchanges.setRelayOn(true);
                    if (ControlFragment.this.telemetry.getMode() != telemetry.getMode())
                        exchanges.setArmed(true);
                    if (HelpMethods.getBit(ControlFragment.this.telemetry.getStatusWord(), 2) != HelpMethods.getBit(telemetry.getStatusWord(), 2))
                        exchanges.setDoorOpen(true);
                    if (HelpMethods.getBit(ControlFragment.this.telemetry.getStatusWord(), 8) != HelpMethods.getBit(telemetry.getStatusWord(), 8))
                        exchanges.setTamper(true);
                }

                // Both this field and exchanges are written on the background thread and read by
                // onPostExecute on the main thread.
                ControlFragment.this.telemetry = telemetry;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // isAdded skips drawing when the task finishes after the fragment has left its
            // activity.
            if (isAdded()) {
                if (telemetry != null)
                    updateTelemetryViews();
                else {
                    resetState();
                    Toast.makeText(Application.getAppContext(),
                            Application.getAppContext().getString(R.string.text_mobilizer_date_error_toast),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Задача периодического запроса телеметрии
     */
    private class UpdateTimerTask extends TimerTask {
        /**
         * Each run sends one request with command DEFAULT_FILL_BYTE and data byte 1, on the
         * Timer's thread, every updateIntervalMs.
         */
        @Override
        public void run() {

            // The onDetach() override nulls this field while a scheduled run can still fire, hence the
            // check.
            if (serviceHandler != null)
                serviceHandler.sendData(HelpMethods.DEFAULT_FILL_BYTE, new byte[]{0x01});
        }
    }
}
