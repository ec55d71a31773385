/*
 * Gathers static helpers shared across the app: parsers that turn raw device byte payloads into
 * telemetry and manufacture DTOs, bit and byte converters, battery and signal level bucketing, and
 * Android utilities such as a rename dialog, a network check and an app restart. The offset and
 * length constants define the packet layouts that the parsers read. The telemetry parsers widen
 * each 16-bit little-endian field through a 4-byte buffer padded with ZERO_PAD_BYTES. They then
 * return null when any field equals a marker value. The label SparseArrays are filled from string
 * resources when the class loads, and scan results are matched by service UUID plus manufacturer
 * serial.
 */
package ru.melritra.PandectBT.helper;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.ParcelUuid;
import android.text.InputFilter;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.BeaconManufactureData;
import ru.melritra.PandectBT.DTO.BeaconSerialStructureData;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.RelayManufactureData;
import ru.melritra.PandectBT.DTO.RelaySerialStructureData;
import ru.melritra.PandectBT.DTO.ScanResult;
import ru.melritra.PandectBT.DTO.SubHoodManufactureData;
import ru.melritra.PandectBT.DTO.SubHoodModule;
import ru.melritra.PandectBT.DTO.SubHoodSerialStructureData;
import ru.melritra.PandectBT.DTO.Telemetry0;
import ru.melritra.PandectBT.DTO.Telemetry1;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.service.ble.BluetoothControlService;

/**
 * Вспомогательные функции, константы и общие объекты
 */

public class HelpMethods {

    /**
     * Byte width of a 16-bit field.
     */
    public static final Integer SHORT_SIZE = 2;
    /**
     * Together with TELEMETRY0_START this exclusive end bounds the 4-byte status word at bytes 1
     * to 4, so byte 0 is never read by either telemetry parser.
     */
    public static final Integer TELEMETRY0_INT_END = 5;
    /**
     * Exclusive end of the 2-byte field that starts at TELEMETRY0_FIELD_J_START, so it covers
     * bytes 11 and 12.
     */
    public static final Integer TELEMETRY0_J_END = 13;
    public static int TELEMETRY0_START = 1;
    /**
     * Bytes 5 to 10 are read one each as Java bytes, so a raw 0xFF arrives at the setter as -1.
     */
    public static int TELEMETRY0_MODE_BYTE = 5;
    public static int TELEMETRY0_MOTION_SENSITIVITY_BYTE = 6;
    public static int TELEMETRY0_BEACON_SENSITIVITY_BYTE = 7;
    public static int TELEMETRY0_BYTE_G = 8;
    public static int TELEMETRY0_BYTE_H = 9;
    public static int TELEMETRY0_BEACON_THRESHOLD_BYTE = 10;
    public static int TELEMETRY0_FIELD_J_START = 11;
    public static int TELEMETRY0_ANTI_HIJACK_BYTE = 13;
    /**
     * Each START/END pair uses an exclusive END: O covers bytes 14-15, Q covers 16-17 and S covers
     * 18-19, and each is read as a 2-byte little-endian value.
     */
    public static int TELEMETRY0_FIELD_O_START = 14;
    public static int TELEMETRY0_FIELD_O_END = 16;
    public static int TELEMETRY0_FIELD_Q_START = 16;
    public static int TELEMETRY0_FIELD_Q_END = 18;
    public static int TELEMETRY0_FIELD_S_START = 18;
    public static int TELEMETRY0_FIELD_S_END = 20;
    /**
     * Bytes 36 and 37, widened to an unsigned int the same way as the other 2-byte fields.
     */
    public static int TELEMETRY0_ENGINE_BLOCK_TIME_START = 36;
    public static int TELEMETRY0_ENGINE_BLOCK_TIME_END = 38;
    /**
     * Telemetry1 layout: W at bytes 5-6, service minutes at 7-8, then a 65-byte sensor block from
     * 9 to 73, which ends just before the single byte at 74.
     */
    public static int TELEMETRY1_FIELD_W_START = 5;
    public static int TELEMETRY1_FIELD_W_LENGTH = 2;
    public static int TELEMETRY1_SERVICE_MINUTES_START = 7;
    public static int TELEMETRY1_SERVICE_MINUTES_LENGTH = 2;
    public static int TELEMETRY1_SENSOR_START = 9;
    public static int TELEMETRY1_BYTE_B = 74;
    public static int TELEMETRY1_PRE_HEATER_MINUTES_START = 75;
    public static int TELEMETRY1_PRE_HEATER_MINUTES_LENGTH = 2;
    public static int TELEMETRY1_FIELD_E_START = 77;
    public static int TELEMETRY1_FIELD_E_LENGTH = 52;
    public static int TELEMETRY1_MODULE_G_START = 129;
    public static int TELEMETRY1_MODULE_G_LENGTH = 4;
    public static int TELEMETRY1_MODULE_I_BYTE = 133;
    public static int TELEMETRY1_MODULE_J_START = 134;
    public static int TELEMETRY1_MODULE_J_LENGTH = 6;
    public static int TELEMETRY1_ENGINE_TEMPERATURE_BYTE = 140;
    public static int TELEMETRY1_BYTE_M = 141;
    public static int TELEMETRY1_BATTERY_VOLTAGE_START = 142;
    public static int TELEMETRY1_BATTERY_VOLTAGE_LENGTH = 2;
    /**
     * Bytes 38 to 44 follow the engine block time. TELEMETRY0_HOOD_LOCK_LOGIC_BYTE at 45 is the
     * first byte past the mandatory part of the packet.
     */
    public static int TELEMETRY0_FIELD_P_START = 38;
    public static int TELEMETRY0_FIELD_P_LENGTH = 7;
    public static int TELEMETRY0_HOOD_LOCK_LOGIC_BYTE = 45;
    /**
     * Sixteen bytes at 20 to 35, between the end of field S and the engine block time, handed
     * whole to parseRelays.
     */
    public static int TELEMETRY0_ARRAY_S_START = 20;
    public static int TELEMETRY0_ARRAY_S_LENGTH = 16;
    /**
     * The manufacture record is contiguous: serial 0-9, firmware type 10-25, model 26-41, int
     * 42-45, 8 bytes at 46-53, firmware version 54-61 and int 62-65, which is 66 bytes, the
     * minimum that parseManufactureData checks.
     */
    public static int MANUFACTURE_SERIAL_NUMBER_START = 0;
    public static int MANUFACTURE_SERIAL_NUMBER_END = 10;
    public static int MANUFACTURE_FIRMWARE_TYPE_START = 10;
    public static int MANUFACTURE_FIRMWARE_TYPE_LENGTH = 16;
    public static int MANUFACTURE_MODEL_START = 26;
    public static int MANUFACTURE_MODEL_LENGTH = 16;
    public static int MANUFACTURE_INT_A_START = 42;
    public static int MANUFACTURE_INT_A_LENGTH = 4;
    public static int MANUFACTURE_FIELD_C_START = 46;
    public static int MANUFACTURE_FIELD_C_LENGTH = 8;
    public static int MANUFACTURE_FIRMWARE_VERSION_START = 54;
    public static int MANUFACTURE_FIRMWARE_VERSION_LENGTH = 8;
    public static int MANUFACTURE_INT_G_START = 62;
    public static int MANUFACTURE_INT_G_LENGTH = 4;
    /**
     * Beacon, relay and sub-hood records share one shape. Each starts with a 6-byte address. It is
     * followed by either an 8-byte version and a 4-byte serial (18 bytes in all) or a 10-byte serial
     * number (16 bytes in all).
     */
    public static int BEACON_MANUFACTURE_FIELD_A_LENGTH = 6;
    public static int BEACON_VERSION_LENGTH = 8;
    public static int BEACON_MANUFACTURE_INT_LENGTH = 4;
    public static int BEACON_SERIAL_FIELD_B_LENGTH = 10;
    public static int RELAY_SERIAL_FIELD_A_LENGTH = 6;
    public static int RELAY_VERSION_LENGTH = 8;
    public static int RELAY_MANUFACTURE_INT_LENGTH = 4;
    public static int RELAY_SERIAL_FIELD_B_LENGTH = 10;
    public static int SUBHOOD_MANUFACTURE_FIELD_A_LENGTH = 6;
    public static int SUBHOOD_VERSION_LENGTH = 8;
    public static int SUBHOOD_MANUFACTURE_INT_LENGTH = 4;
    public static int SUBHOOD_SERIAL_FIELD_B_LENGTH = 10;

    /**
     * Cut points in dBm for getRssiLevel. They are private and read nowhere else.
     */
    private static byte RSSI_THRESHOLD_GOOD = -60;
    private static byte RSSI_THRESHOLD_FAIR = -70;
    private static byte RSSI_THRESHOLD_POOR = -80;

    public static byte DEFAULT_FILL_BYTE = 0xC;

    public static final long[] DEFAULT_DELAY_MILLIS = new long[]{1000, 1000};

    static {
        ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Appended after two little-endian data bytes, so the following 4-byte getInt yields the
     * 16-bit value without a sign.
     */
    public static final byte[] ZERO_PAD_BYTES = new byte[]{0, 0};
    /**
     * Serves as both the lookup default and the rejected value in isSerialValid, so a missing
     * entry and an entry equal to these four bytes are treated alike.
     */
    public static final byte[] UNSET_SERIAL_BYTES = new byte[]{0xF, 0xF, 0xF, 0xF};

    /**
     * Maps each index to the string at that position in the resource array. It is built when the
     * class first loads and calls Application.getAppContext(), so that context must be usable
     * before any HelpMethods member is touched. SparseArray.get returns null for an index past the
     * array.
     */
    static public SparseArray<String> STATE_MODE_NAMES = new SparseArray<String>() {{
        String[] stateModes = Application.getAppContext().getResources().getStringArray(R.array.state_mode_values);
        for (int i = 0; i < stateModes.length; i++) put(i, stateModes[i]);
    }};

    static public SparseArray<String> ANTI_HIJACK_NAMES = new SparseArray<String>() {{
        String[] antiHiJack = Application.getAppContext().getResources().getStringArray(R.array.antiHiJack_values);
        for (int i = 0; i < antiHiJack.length; i++) put(i, antiHiJack[i]);
    }};

    static public SparseArray<String> END_HOOD_POLARITY_NAMES = new SparseArray<String>() {{
        String[] endHoodPolarities = Application.getAppContext().getResources().getStringArray(R.array.end_hood_polarity_values);
        for (int i = 0; i < endHoodPolarities.length; i++) put(i, endHoodPolarities[i]);
    }};

    static public SparseArray<String> END_HOOD_INPUT_TYPE_NAMES = new SparseArray<String>() {{
        String[] endHoodInputTypes = Application.getAppContext().getResources().getStringArray(R.array.end_hood_input_type_values);
        for (int i = 0; i < endHoodInputTypes.length; i++) put(i, endHoodInputTypes[i]);
    }};

    static public SparseArray<String> PRE_HEATER_MODEL_NAMES = new SparseArray<String>() {{
        String[] preHeaterModels = Application.getAppContext().getResources().getStringArray(R.array.pre_heater_model_values);
        for (int i = 0; i < preHeaterModels.length; i++) put(i, preHeaterModels[i]);
    }};

    static public SparseArray<String> HOOD_LOCK_LOGIC_NAMES = new SparseArray<String>() {{
        String[] hoodLockModels = Application.getAppContext().getResources().getStringArray(R.array.hood_lock_logic_values);
        for (int i = 0; i < hoodLockModels.length; i++) put(i, hoodLockModels[i]);
    }};

    /**
     * Holds a boxed Integer 0. removeZeroBytes widens each byte to int before contains, so the
     * comparison is Integer to Integer and a zero byte matches.
     */
    private static ArrayList<Integer> ZERO_BYTE_VALUES = new ArrayList<Integer>() {{
        add(0);
    }};

    /**
     * Buckets: up to 10 gives 0, above 10 up to 20 gives 1, above 20 up to 50 gives 2, above 50 up
     * to 80 gives 3, and anything higher gives 4. For example, 35.0 gives 2 and 10.0 gives 0. The
     * check for 100 or more returns the same 4 as the final branch, only earlier.
     */
    public static int getBatteryLevel(double percent) {
        if (percent <= 10.0) return 0;
        if (percent >= 100.0) return 4;
        else if (percent <= 20.0) return 1;
        else if (percent > 20.0 &&
                percent <= 50.0) return 2;
        else if (percent > 50.0 &&
                percent <= 80.0) return 3;
        else return 4;
    }

    /**
     * Compares against -80, -70 and -60 dBm after the byte thresholds widen to int. For example,
     * -75 is at least -80 and below -70, so it gives 1, while exactly -60 gives 3.
     */
    public static int getRssiLevel(int rssi) {
        if (rssi < RSSI_THRESHOLD_POOR)
            return 0; // Плохой сигнал
        else if (rssi >= RSSI_THRESHOLD_POOR && rssi < RSSI_THRESHOLD_FAIR)
            return 1; // Средний сигнал
        else if (rssi >= RSSI_THRESHOLD_FAIR && rssi < RSSI_THRESHOLD_GOOD)
            return 2; // Хороший сигнал
        else return 3; // Отличный сигнал
    }

    /**
     * Get the value of a bit at position {@code pos} in an {@code int}.
     */
    public static int getBit(int n, int pos) {
        // Shifts the wanted bit to position 0 and masks it, for example getBit(4, 2) = (100 >> 2)
        // & 1 = 1.
        return (n >> pos) & 1;
    }

    /**
     * Return a new value by replacing a bit at position {@code pos} with a value
     * {@code val} in an {@code int}.
     */
    public static int withBit(int n, int pos, boolean val) {
        // For example, withBit(10, 0, true) gives 1010 | 0001 = 1011 = 11, and withBit(10, 1,
        // false) gives 1010 & ~0010 = 1000 = 8.
        return val ? n | (1 << pos) : n & ~(1 << pos);
    }

    /**
     * Pack specified bits of {@code n} into an integer value. The bit taken from
     * {@code pos[0]} becomes the most significant one, the bit from the last
     * position the least significant one.
     */
    public static int packBits(int n, int[] pos) {
        String nStr = Integer.toBinaryString(n);
        String s = "";
        // Builds a string of binary digits in the order of pos. For example, n = 6 (110) with pos
        // {2, 0} gives "10", which is 2. An empty pos leaves the string empty, and the BigInteger
        // constructor then throws NumberFormatException. More than 31 positions overflow, and
        // intValue keeps only the low 32 bits.
        for (int p : pos) s += String.valueOf(getBit(n, p));
        BigInteger num = new BigInteger(s, 2);
        return num.intValue();
    }

    /**
     * Return the color associated with a specific attribute in the current theme.
     */
    public static int getThemeColor(Context context, int id) {
        TypedValue typedValue = new TypedValue();
        // The fresh TypedValue makes the resource id argument 0, so the attribute is resolved
        // through the context's theme. getColor falls back to 0 when the attribute has no color,
        // and recycle must come after the read because it hands the array back for reuse.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{id});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Перезапуск приложения с запуском MainActivity
     */
    public static void restartApp() {
        Context context = Application.getAppContext();
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with this request code
        // before creating a new one. The alarm must be set before System.exit(0) ends the process.
        // The system then starts MainActivity about one second later by wall-clock time, and an
        // RTC alarm does not wake a sleeping device.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        System.exit(0);
    }

    /**
     * Диалог на переименование имени устройства
     *
     * @param context    контекст
     * @param strResId   заголовок окна
     * @param keyDevName ключ
     * @param nameDevice имя
     */
    public static void showRenameDialog(Context context, int strResId, final String keyDevName, final String nameDevice) {
        final AlertDialog.Builder rename = new AlertDialog.Builder(context);
        rename.setCancelable(false);
        rename.setMessage(strResId);
        // The field is prefilled from the name manager, which is given both keyDevName and
        // nameDevice, and the cursor is placed after the last character.
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rename.setView(input);
        String name = Application.getNameManager().getName(keyDevName, nameDevice);
        input.setText(name);
        input.setSelection(input.getText().length());
        InputFilter[] filterArray = new InputFilter[1];
        // LengthFilter(12) stops input past 12 characters, so in practice the OK check only has to
        // reject empty text.
        filterArray[0] = new InputFilter.LengthFilter(12);
        input.setFilters(filterArray);

        rename.setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Stores the typed text under keyDevName only when it holds 1 to 12 characters.
                // Empty text shows a toast instead of saving.
                if (input.getText().length() > 0 && input.getText().length() <= 12) {
                    String uuid = input.getText().toString();
                    Application.getNameManager().saveName(keyDevName, uuid);
                    dialog.dismiss();
                } else
                    Toast.makeText(Application.getAppContext(), "Length must be greater than 0 and less than 12", Toast.LENGTH_SHORT).show();
            }
        });

        rename.setNeutralButton(R.string.text_button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removes the stored name for keyDevName whatever the field currently holds.
                Application.getNameManager().removeName(keyDevName);
                dialog.dismiss();
            }
        });
        rename.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        rename.create().show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // before isConnected.
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Valid only when key 65535 is present and its bytes differ from UNSET_SERIAL_BYTES. A missing
     * key returns the default, which equals itself, so the result is false.
     */
    @SuppressWarnings("SameParameterValue")
    private static boolean isSerialValid(SparseArray<byte[]> manufacturerData) {
        // 65535 - ключ данных производителя
        return !Arrays.equals(manufacturerData.get(65535, UNSET_SERIAL_BYTES), UNSET_SERIAL_BYTES);
    }


    /**
     * Запущен ли сервис
     *
     * @param serviceClass Класс сервиса
     * @param context      Контекст
     * @return Результат работы
     */
    public static boolean isServiceRunning(Class<BluetoothControlService> serviceClass, Context context) {
        // Walks every running service, with the limit set to Integer.MAX_VALUE, and returns on the
        // first fully qualified class name that matches. On Android 8 and later this list holds
        // only the caller's own services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service
                : manager.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }


    private static boolean containsUuid(List<ParcelUuid> parcelUuids, UUID uuidService) {
        // A null list gives false without building the ParcelUuid.
        if (parcelUuids != null) {
            ParcelUuid uuid = new ParcelUuid(uuidService);
            for (ParcelUuid parcelUuid : parcelUuids) {
                // Compares the string forms of the two UUIDs, so only an exact textual match
                // counts.
                if (parcelUuid.toString().compareTo(uuid.toString()) == 0) {
                    return true;
                }
            }
        }
        return false;
    }


    public static boolean isScanResultMatch(ScanResult scanResult) {
        // A result matches only when it advertises the service UUID held by Units.getInstance()
        // and its manufacturer entry passes isSerialValid. A null service UUID list fails the
        // first test.
        return containsUuid(scanResult.getServiceUuids(), Units.getInstance().serviceUuid) && isSerialValid(scanResult.getManufacturerData());
    }

    private static boolean isTelemetry0Valid(Telemetry0 telemetry) {
        // Rejects the record when any field equals its marker: 127 for mode, beacon sensitivity,
        // limit, percent and offset, -128 for code and state, and Integer.MAX_VALUE for status
        // word, voltage, total and count. One match is enough for the parser to return null.
        return telemetry.getMode() != 127 &&
                telemetry.getBeaconSensitivity() != 127 &&
                telemetry.getLimit() != 127 &&
                telemetry.getPercent() != 127 &&
                telemetry.getOffset() != 127 &&
                telemetry.getCode() != -128 &&
                telemetry.getStatusWord() != Integer.MAX_VALUE &&
                telemetry.getState() != -128 &&
                telemetry.getVoltage() != Integer.MAX_VALUE &&
                telemetry.getTotal() != Integer.MAX_VALUE &&
                telemetry.getCount() != Integer.MAX_VALUE;
    }

    private static boolean isTelemetry1Valid(Telemetry1 telemetry1) {
        // A null beacon list, Integer.MAX_VALUE battery voltage or service minutes, or level 127
        // makes parseTelemetry1 return null.
        return telemetry1.getBeacons() != null &&
                telemetry1.getBatteryVoltage() != Integer.MAX_VALUE &&
                telemetry1.getServiceMinutes() != Integer.MAX_VALUE &&
                telemetry1.getLevel() != 127;
    }

    public static byte[] hexStringToBytes(String p) {
        // Expects four decimal digit characters, each packed as one nibble, so "1234" gives {0x12,
        // 0x34}. A string of any other length leaves ch at zero and returns {0, 0}. A character
        // that is not 0-9 makes Integer.parseInt throw NumberFormatException.
        byte[] ch = new byte[4];
        byte[] bt = new byte[2];
        if (4 == p.length()) {
            for (int i = 0; i < p.length(); i++) {
                ch[i] = (byte) Integer.parseInt(String.valueOf(p.charAt(i)));
            }

        }
        bt[0] = (byte) (ch[0] << 4);
        bt[0] |= ch[1];

        bt[1] = (byte) (ch[2] << 4);
        bt[1] |= ch[3];

        return bt;
    }

    public static byte[] shortToBytes(short p) {
        // Little-endian, so 0x1234 gives {0x34, 0x12}. This is the opposite byte order to
        // bytesToUnsignedShort.
        ByteBuffer b = ByteBuffer.allocate(SHORT_SIZE);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(p);
        return b.array();
    }

    public static byte[] removeZeroBytes(byte[] nonZeroBytes) {
        List<Byte> list = new ArrayList<>();
        for (Byte byt : nonZeroBytes) {
            // Drops every zero byte and keeps the order of the rest, so {5, 0, 7, 0} gives {5, 7}.
            // Input that is empty or all zeros gives an empty array.
            if (!ZERO_BYTE_VALUES.contains((int) byt)) list.add(byt);
        }
        byte[] returnByteArray = new byte[list.size()];
        for (int i = 0; i < returnByteArray.length; i++) returnByteArray[i] = list.get(i);
        return returnByteArray;
    }

    public static byte[] concatBytes(byte[] left, byte[] right) {
        // The result holds left followed by right, and its length is the sum of the two lengths. A
        // null argument throws NullPointerException.
        ByteBuffer buffer = ByteBuffer.allocate(left.length + right.length);
        buffer.put(left);
        buffer.put(right);
        return buffer.array();
    }

    public static int bytesToUnsignedShort(byte[] twoByteArray) {
        // Big-endian, with masks that stop sign extension: {0x12, 0x34} gives 4660 and {0xFF,
        // 0xFF} gives 65535, not -1. The array needs at least two bytes, and any beyond the second
        // are ignored.
        return (twoByteArray[0] & 0xFF) << 8 | twoByteArray[1] & 0xFF;
    }

    public static boolean isBitSet(int bitstring, int offset) {
        // Gives the same answer as getBit(bitstring, offset) == 1.
        return (((bitstring >> offset) & 1) == 1);
    }

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) return "Date is null (Error or cmd was write)";
        // Uses three characters per byte, and the third of each stays a space. For example, {0x0A,
        // 0xFF} gives "0A FF " with a trailing space, and an empty array gives "".
        char[] buf = new char[bytes.length * 3];
        Arrays.fill(buf, ' ');
        for (int i = 0; i < bytes.length; i++) {
            int cur = bytes[i] &0xFF;    // unsigned value of the byte
            // The unsigned byte shifted right by 4 gives the high nibble, 0 to 15, and masking
            // with 0x0F gives the low nibble.
            buf[i * 3] = HEX_DIGITS[cur >>> 4];
            buf[i * 3 + 1] = HEX_DIGITS[cur & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Reads five consecutive 18-byte records (6-byte address, 8-byte version, 4-byte little-endian
     * serial), 90 bytes from offset 0. Input under 90 bytes, or any failure inside, gives null
     * rather than a partial list. A null array throws.
     */
    public static List<BeaconManufactureData> parseBeaconManufactureData(byte[] value) {
        if (value.length >= 90) {
            // Record i starts at 18 * i. The length check keeps every range inside the array.
            int index = 0;
            List<BeaconManufactureData> data = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                try {
                    BeaconManufactureData manufactureData = new BeaconManufactureData();

                    manufactureData.setData(Arrays.copyOfRange(value, index, index + BEACON_MANUFACTURE_FIELD_A_LENGTH));
                    index += BEACON_MANUFACTURE_FIELD_A_LENGTH;

                    manufactureData.setVersion(Arrays.copyOfRange(value, index, index + BEACON_VERSION_LENGTH));
                    index += BEACON_VERSION_LENGTH;

                    // Four bytes read little-endian, so {1, 0, 0, 0} gives 1.
                    manufactureData.setReservedFlag(ByteBuffer.wrap(Arrays.copyOfRange(value, index, index + BEACON_MANUFACTURE_INT_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    index += BEACON_MANUFACTURE_INT_LENGTH;

                    data.add(manufactureData);
                } catch (Exception e) {
                    return null;
                }
            }
            return data;
        }
        return null;
    }

    /**
     * Five consecutive 16-byte records (6-byte address, 10-byte serial number) exactly fill the 80
     * bytes required.
     */
    public static List<BeaconSerialStructureData> parseBeaconSerialData(byte[] value) {
        if (value.length >= 80) {
            int index = 0;
            List<BeaconSerialStructureData> data = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                try {
                    BeaconSerialStructureData serialStructureData = new BeaconSerialStructureData();

                    // Record i starts at 16 * i: 6 header bytes, then 10 body bytes.
                    serialStructureData.setHeader(Arrays.copyOfRange(value, index, index + BEACON_MANUFACTURE_FIELD_A_LENGTH));
                    index += BEACON_MANUFACTURE_FIELD_A_LENGTH;

                    serialStructureData.setBody(Arrays.copyOfRange(value, index, index + BEACON_SERIAL_FIELD_B_LENGTH));
                    index += BEACON_SERIAL_FIELD_B_LENGTH;

                    data.add(serialStructureData);
                } catch (Exception e) {
                    return null;
                }
            }
            return data;
        }
        return null;
    }

    public static ManufactureData parseManufactureData(byte[] value) {
        // Bytes past 66 are ignored. An exception is logged under tag "AAA" and ends in null, the
        // same result as input that is too short.
        if (value.length >= 66) {
            try {
                ManufactureData data = new ManufactureData();
                data.setSerialNumber(Arrays.copyOfRange(value, MANUFACTURE_SERIAL_NUMBER_START, MANUFACTURE_SERIAL_NUMBER_END));
                data.setFirmwareType(Arrays.copyOfRange(value, MANUFACTURE_FIRMWARE_TYPE_START, MANUFACTURE_FIRMWARE_TYPE_START + MANUFACTURE_FIRMWARE_TYPE_LENGTH));
                data.setModel(Arrays.copyOfRange(value, MANUFACTURE_MODEL_START, MANUFACTURE_MODEL_START + MANUFACTURE_MODEL_LENGTH));
                // Bytes 42 to 45 read little-endian, so {2, 1, 0, 0} gives 258.
                data.setReservedCount(ByteBuffer.wrap(Arrays.copyOfRange(value, MANUFACTURE_INT_A_START, MANUFACTURE_INT_A_START + MANUFACTURE_INT_A_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                data.setReservedBytes(Arrays.copyOfRange(value, MANUFACTURE_FIELD_C_START, MANUFACTURE_FIELD_C_START + MANUFACTURE_FIELD_C_LENGTH));
                data.setFirmwareVersion(Arrays.copyOfRange(value, MANUFACTURE_FIRMWARE_VERSION_START, MANUFACTURE_FIRMWARE_VERSION_START + MANUFACTURE_FIRMWARE_VERSION_LENGTH));
                data.setReservedFlag(ByteBuffer.wrap(Arrays.copyOfRange(value, MANUFACTURE_INT_G_START, MANUFACTURE_INT_G_START + MANUFACTURE_INT_G_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                return data;
            } catch (Exception e) {
                Log.e("AAA", e.getMessage());
            }
        }
        return null;
    }

    public static List<RelaySerialStructureData> parseRelaySerialData(byte[] value) {
        // Four 16-byte records fill 64 bytes. One try spans the whole loop, so any failure logs
        // and returns null rather than a partial list.
        if (value.length >= 64) {
            try {
                List<RelaySerialStructureData> data = new ArrayList<>();
                int index = 0;
                for (int i = 0; i < 4; i++) {
                    RelaySerialStructureData serialData = new RelaySerialStructureData();
                    serialData.setHeader(Arrays.copyOfRange(value, index, index + RELAY_SERIAL_FIELD_A_LENGTH));
                    index += RELAY_SERIAL_FIELD_A_LENGTH;

                    serialData.setBody(Arrays.copyOfRange(value, index, index + RELAY_SERIAL_FIELD_B_LENGTH));
                    index += RELAY_SERIAL_FIELD_B_LENGTH;

                    data.add(serialData);
                }
                return data;
            } catch (Exception e) {
                Log.e("AAA", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Four 18-byte records, 72 bytes in total. The address width comes from
     * RELAY_SERIAL_FIELD_A_LENGTH.
     */
    public static List<RelayManufactureData> parseRelayManufactureData(byte[] value) {
        if (value.length >= 72) {
            try {
                List<RelayManufactureData> data = new ArrayList<>();
                int index = 0;
                for (int i = 0; i < 4; i++) {
                    RelayManufactureData manufactureData = new RelayManufactureData();
                    // Record i starts at 18 * i, and the version and serial widths come from the
                    // RELAY constants.
                    manufactureData.setData(Arrays.copyOfRange(value, index, index + RELAY_SERIAL_FIELD_A_LENGTH));
                    index += RELAY_SERIAL_FIELD_A_LENGTH;

                    manufactureData.setVersion(Arrays.copyOfRange(value, index, index + RELAY_VERSION_LENGTH));
                    index += RELAY_VERSION_LENGTH;

                    manufactureData.setReservedFlag(ByteBuffer.wrap(Arrays.copyOfRange(value, index, index + RELAY_MANUFACTURE_INT_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                    index += RELAY_MANUFACTURE_INT_LENGTH;

                    data.add(manufactureData);
                }
                return data;
            } catch (Exception e) {
                Log.e("AAA", e.getMessage());
            }
        }
        return null;
    }

    /**
     * One 18-byte record: 6-byte address, 8-byte version, 4-byte little-endian serial.
     */
    public static SubHoodManufactureData parseSubHoodManufactureData(byte[] value) {
        if (value.length >= 18) {
            try {
                SubHoodManufactureData data = new SubHoodManufactureData();
                // The three fields sit at offsets 0-5, 6-13 and 14-17.
                data.setData(Arrays.copyOfRange(value, 0, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH));

                data.setVersion(Arrays.copyOfRange(value, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH + SUBHOOD_VERSION_LENGTH));

                data.setReservedFlag(ByteBuffer.wrap(Arrays.copyOfRange(value, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH + SUBHOOD_VERSION_LENGTH, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH + SUBHOOD_VERSION_LENGTH + SUBHOOD_MANUFACTURE_INT_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                return data;
            } catch (Exception e) {
                Log.e("AAA", e.getMessage());
            }
        }
        return null;
    }

    /**
     * One 16-byte record: 6-byte address, 10-byte serial number.
     */
    public static SubHoodSerialStructureData parseSubHoodSerialData(byte[] value) {
        if (value.length >= 16) {
            try {
                SubHoodSerialStructureData data = new SubHoodSerialStructureData();
                // Header at bytes 0-5 and body at 6-15. Bytes from 16 on are ignored.
                data.setHeader(Arrays.copyOfRange(value, 0, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH));

                data.setBody(Arrays.copyOfRange(value, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH, SUBHOOD_MANUFACTURE_FIELD_A_LENGTH + SUBHOOD_SERIAL_FIELD_B_LENGTH));
                return data;
            } catch (Exception e) {
                Log.e("AAA", e.getMessage());
            }
        }
        return null;
    }

    public static Telemetry0 parseTelemetry0(byte[] value) {
        if (value != null) {
            // Created outside the try so the catch block can still validate whatever was filled in
            // before a failure.
            Telemetry0 data = new Telemetry0();
            try {
                //BIT_FLAGS //UNIT32
                data.setStatusWord(ByteBuffer.wrap(Arrays.copyOfRange(value, TELEMETRY0_START, TELEMETRY0_INT_END)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                //PRESENCE, STATE_MODE //UNIT8
                data.setMode(value[TELEMETRY0_MODE_BYTE]);
                //LEVEL //UNIT8
                data.setPercent(value[TELEMETRY0_MOTION_SENSITIVITY_BYTE]);
                //EXT_LEVEL //UNIT8
                data.setBeaconSensitivity(value[TELEMETRY0_BEACON_SENSITIVITY_BYTE]);
                //ACCEL //INT8
                data.setState(value[TELEMETRY0_BYTE_G]);
                //PITCH //INT8
                data.setOffset(value[TELEMETRY0_BYTE_H]);
                //ROLL //INT8
                data.setLimit(value[TELEMETRY0_BEACON_THRESHOLD_BYTE]);

                // One 4-byte little-endian buffer is reused for every 2-byte field: two data
                // bytes, then ZERO_PAD_BYTES, then flip, which sets limit 4 and position 0 for
                // getInt. For example, bytes {0x34, 0x12} give 4660 and {0xFF, 0xFF} give 65535.
                ByteBuffer digits = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
                //RELIABILITY, SMS // INT16
                ((Buffer) digits.put(Arrays.copyOfRange(value, TELEMETRY0_FIELD_J_START, TELEMETRY0_J_END))
                        .put(ZERO_PAD_BYTES)).flip();
                // After getInt the position equals the limit of 4, so each later field clears the
                // buffer first. A put without clear would throw BufferOverflowException.
                data.setCount(digits.getInt());
                //TEMPERATURE
                data.setCode(value[TELEMETRY0_ANTI_HIJACK_BYTE]);
                //DEVICE_VOLTAGE // INT16
                ((Buffer) digits).clear();
                ((Buffer) digits.put(Arrays.copyOfRange(value, TELEMETRY0_FIELD_O_START, TELEMETRY0_FIELD_O_END))
                        .put(ZERO_PAD_BYTES)).flip();
                data.setVoltage(digits.getInt());
                //DEVICE_CURRENT // INT16
                ((Buffer) digits).clear();
                ((Buffer) digits.put(Arrays.copyOfRange(value, TELEMETRY0_FIELD_Q_START, TELEMETRY0_FIELD_Q_END))
                        .put(ZERO_PAD_BYTES)).flip();
                data.setTotal(digits.getInt());
                //SENSORS // INT16
                ((Buffer) digits).clear();
                ((Buffer) digits.put(Arrays.copyOfRange(value, TELEMETRY0_FIELD_S_START, TELEMETRY0_FIELD_S_END))
                        .put(ZERO_PAD_BYTES)).flip();
                // setCapacity must come first, because parseRelays is given getCapacity() before
                // bytes 20 to 35 are read.
                data.setCapacity(digits.getInt());
                // The relay array at bytes 20-35 is read only when hasRelays, after the capacity
                // is already set.
                if (data.hasRelays()) {
                    data.parseRelays(data.getCapacity(), Arrays.copyOfRange(value, TELEMETRY0_ARRAY_S_START, TELEMETRY0_ARRAY_S_START + TELEMETRY0_ARRAY_S_LENGTH));
                }
                //CUSTOM_TELEMETRY // INT16
                ((Buffer) digits).clear();
                ((Buffer) digits.put(Arrays.copyOfRange(value, TELEMETRY0_ENGINE_BLOCK_TIME_START, TELEMETRY0_ENGINE_BLOCK_TIME_END))
                        .put(ZERO_PAD_BYTES)).flip();
                // Arrays.copyOfRange pads with zeros when a range runs past the end of the packet,
                // so the ranged reads here do not throw for a short packet. Only direct indexing
                // such as value[5] does.
                data.setTimeout(digits.getInt());
                //LAST_GPS_TIME // BINARY ARRAY 7
                data.parseSubHood(Arrays.copyOfRange(value, TELEMETRY0_FIELD_P_START, TELEMETRY0_FIELD_P_START + TELEMETRY0_FIELD_P_LENGTH));
                // optional trailing byte, present only in longer packets
                if ((value.length - 1) >= TELEMETRY0_HOOD_LOCK_LOGIC_BYTE) {
                    // Requires a length of at least 46. Shorter packets leave the hood lock logic
                    // unset.
                    data.setHoodLockLogic(value[TELEMETRY0_HOOD_LOCK_LOGIC_BYTE]);
                }
                if (isTelemetry0Valid(data)) return data;
                else return null;
            } catch (Exception e) {
                // The partly filled object goes through the same check. For example, an 8-byte
                // packet throws at value[8] after mode and percent are set, and the result is that
                // object or null, whichever isTelemetry0Valid decides.
                if (isTelemetry0Valid(data)) return data;
                else return null;
            }
        }
        return null;
    }

    public static Telemetry1 parseTelemetry1(byte[] value) {
        if (value != null) {
            // Built outside the try so the catch block can validate a partial result, as in
            // parseTelemetry0.
            Telemetry1 data = new Telemetry1();
            try {
                //BIT_FLAGS UNIT32
                data.setStatusWord(ByteBuffer.wrap(Arrays.copyOfRange(value, TELEMETRY0_START, TELEMETRY0_INT_END)).order(ByteOrder.LITTLE_ENDIAN).getInt());

                //BEACON_CLOSE_BITS //BINARY ARRAY 16
                byte[] close_bits = Arrays.copyOfRange(value, TELEMETRY1_FIELD_W_START, TELEMETRY1_FIELD_W_START + TELEMETRY1_FIELD_W_LENGTH);
                // A 4-byte little-endian buffer with ZERO_PAD_BYTES turns each 2-byte field into
                // an unsigned int, and it is cleared before each reuse.
                ByteBuffer b = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) b.put(close_bits).put(ZERO_PAD_BYTES)).flip();
                data.setSequence(b.getInt());

                //TECH_BITS //BINARY ARRAY 16
                byte[] tech_bits = Arrays.copyOfRange(value, TELEMETRY1_SERVICE_MINUTES_START, TELEMETRY1_SERVICE_MINUTES_START + TELEMETRY1_SERVICE_MINUTES_LENGTH);
                ((Buffer) b).clear();
                ((Buffer) b.put(tech_bits).put(ZERO_PAD_BYTES)).flip();
                // Bytes 7-8, so {0x3C, 0x00} gives 60.
                data.setServiceMinutes(b.getInt());

                //SENSORS // 32 - 64
                int fill = getBit(data.getStatusWord(), 1);
                // Bit 1 of the status word is passed as fill along with bytes 9-73, so a status
                // word of 2 gives fill 1 and 1 gives fill 0.
                data.parseBeacons(fill, Arrays.copyOfRange(value, TELEMETRY1_SENSOR_START, TELEMETRY1_SENSOR_START + 65));

                //LEVEL //UNIT8
                data.setLevel(value[TELEMETRY1_BYTE_B]);
                //WAKE_UP_ALARM //UNIT16
                byte[] wake_up_alarm = Arrays.copyOfRange(value, TELEMETRY1_PRE_HEATER_MINUTES_START, TELEMETRY1_PRE_HEATER_MINUTES_START + TELEMETRY1_PRE_HEATER_MINUTES_LENGTH);
                ((Buffer) b).clear();
                ((Buffer) b.put(wake_up_alarm).put(ZERO_PAD_BYTES)).flip();
                // Bytes 75-76, unsigned.
                data.setPreHeaterMinutes(b.getInt());

                //SCANNED_BEACONS_STATE //BINARY ARRAY 52
                ((Buffer) b).clear();
                // The full status word goes in with the 52 bytes at 77-128.
                data.parseRelays(data.getStatusWord(), Arrays.copyOfRange(value, TELEMETRY1_FIELD_E_START, TELEMETRY1_FIELD_E_START + TELEMETRY1_FIELD_E_LENGTH));

                //MODULE
                SubHoodModule module = new SubHoodModule();
                //SERIAL //INT32
                module.decodeFlags(ByteBuffer.wrap(Arrays.copyOfRange(value, TELEMETRY1_MODULE_G_START, TELEMETRY1_MODULE_G_START + TELEMETRY1_MODULE_G_LENGTH)).order(ByteOrder.LITTLE_ENDIAN).getInt());
                //SUBHOOD_TYPE
                module.setStatus(value[TELEMETRY1_MODULE_I_BYTE]);
                //MODEL
                module.setPayload(Arrays.copyOfRange(value, TELEMETRY1_MODULE_J_START, TELEMETRY1_MODULE_J_START + TELEMETRY1_MODULE_J_LENGTH));
                //DEVICE_CURRENT
                b = ByteBuffer.allocateDirect(2).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) b.put(value[TELEMETRY1_BYTE_M]).put((byte) 0)).flip();
                // The 2-byte buffer holds byte 141 as its low byte and zero as its high byte, so
                // getShort yields 0 to 255. For example, 0xFA gives 250.
                module.setVoltage(b.getShort());
                // The module is attached only after all its fields are set.
                data.setSubHood(module);

                //TEMPERATURE //INT8
                data.setEngineTemperature(value[TELEMETRY1_ENGINE_TEMPERATURE_BYTE]);
                //DEVICE_VOLTAGE //INT16
                b = ByteBuffer.allocateDirect(4).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) b.put(Arrays.copyOfRange(value, TELEMETRY1_BATTERY_VOLTAGE_START, TELEMETRY1_BATTERY_VOLTAGE_START + TELEMETRY1_BATTERY_VOLTAGE_LENGTH)).put(ZERO_PAD_BYTES)).flip();
                // Bytes 142-143 widened without sign, so {0x10, 0x27} gives 10000.
                data.setBatteryVoltage(b.getInt());

                if (isTelemetry1Valid(data)) return data;
                else return null;
            } catch (Exception e) {
                // Same fallback as parseTelemetry0: a packet cut short returns whatever was parsed
                // if it passes isTelemetry1Valid, and null otherwise.
                if (isTelemetry1Valid(data)) return data;
                else return null;
            }
        }
        return null;
    }
}
