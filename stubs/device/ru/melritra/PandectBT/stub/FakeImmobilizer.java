// A stand-in for the immobilizer device, for runs under Robolectric. It is not the real device:
// it is written only from what the app writes and parses, and it answers every request from its
// own state (PIN, mode, settings, relays, pre-heater, service mode). It advertises to the
// adapter's LeScanCallbacks and serves the GATT link through Robolectric's ShadowBluetoothGatt:
// it takes the app's callback, puts itself in between, and delivers every callback on the main
// looper, as Android delivers them asynchronously. Tests run the main looper to let it answer.
package ru.melritra.PandectBT.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FakeImmobilizer {
    // GATT service (also the advertised UUID), notify and write characteristics, CCC descriptor.
    public static final UUID SERVICE = UUID.fromString("00000004-cb9e-c5be-2316-6278917f8a2f");
    public static final UUID NOTIFY = UUID.fromString("00004001-cb9e-c5be-2316-6278917f8a2f");
    public static final UUID WRITE = UUID.fromString("00004002-cb9e-c5be-2316-6278917f8a2f");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] UNSET_SERIAL = {0x0F, 0x0F, 0x0F, 0x0F};
    public static final int WRONG_PIN = 20043;
    /** Without a further firmware part for this long, the device restarts into normal mode. */
    public static final long PART_IDLE_MS = 2000;
    static final int CHUNK = 20;
    /** Telemetry0 layout: 1..4 status word (bit 0 motion sensor, 2 service mode indication, 3 beacon
     *  absence indication, 4 relays, 9..10 relay count, 11 relay pairing, 12 sub-hood, 13 sub-hood
     *  pairing, 14 hood end polarity, 15 hood input type), 5 mode, 6 level, 7 ext level, 8 accel,
     *  9 pitch, 10 roll, 11..12, 13 anti-hijack, 14..15 battery low mV, 16..17, 18..19 (bits 5..8
     *  relay on), 20..35 relays, 36..37 block time, 38..44 sub-hood (word, pulse width, pre-heater
     *  model), 45 hood lock logic. */
    static final byte[] DEFAULT_SETTINGS = new byte[46];
    static {
        DEFAULT_SETTINGS[6] = 50;
        DEFAULT_SETTINGS[7] = 3;
        DEFAULT_SETTINGS[10] = -70;
        DEFAULT_SETTINGS[14] = (byte) 3000; DEFAULT_SETTINGS[15] = (byte) (3000 >> 8);
        DEFAULT_SETTINGS[36] = 10;
        DEFAULT_SETTINGS[42] = (byte) 250;
    }

    public final BluetoothDevice device;
    public final String address;
    public final String name;
    private final ShadowBluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** 1 normal, 0 loading. */
    public int state = 1;
    private byte[] pin = {0, 0};
    /** False: connection attempts are not answered (out of range). */
    public boolean reachable = true;
    public int rssi = -60;
    public byte[] settings = DEFAULT_SETTINGS.clone();
    public byte[] saved = DEFAULT_SETTINGS.clone();
    public boolean serviceMode;
    public int serviceMinutes;
    public int preHeaterMinutes;
    public final boolean[] relayOn = new boolean[4];
    public byte[][] beacons = new byte[5][6];
    public byte[][] relays = new byte[4][6];
    public byte[] subHood = new byte[6];
    /** Extra telemetry1 status bits, level 0..2, temperature in C, voltage in mV. */
    public int telemetryFlags;
    public int level = 2;
    public int temperature = 20;
    public int voltage = 12600;
    /** Telemetry1 blocks: per beacon the major (bit 0 present, bits 1..2 zone, bit 3 near), per
     *  relay the value (bit 0 present, bits 1..2 state), the sub-hood flags (bit 0 online, bit 1
     *  linked) and type (non-zero: a pre-heater is fitted). */
    public final int[] beaconMajor = new int[5];
    public final int[] relayValue = new int[4];
    public int subHoodFlags;
    public int subHoodType;
    /** Non-zero: a fault; every command but 23 is answered with this status and does nothing. */
    public int faultStatus;
    public String serial = "0000000001";
    public String deviceName = "IMMO";
    public String model = "IMMO-1";
    public String firmwareVersion = "1.0";
    /** Codes of all well-formed frames received, and the firmware parts. */
    public final List<Integer> commands = new ArrayList<>();
    public final List<byte[]> parts = new ArrayList<>();
    /** Statuses for the next commands with code statusCommand (firmware parts unless set), in order;
     *  a non-zero one refuses its command with that code. */
    public int statusCommand = 1;
    public final List<Integer> partStatus = new ArrayList<>();

    private Link link;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    private FakeImmobilizer(BluetoothAdapter bluetoothAdapter, String address, String name) {
        this.address = address;
        this.name = name;
        adapter = Shadow.extract(bluetoothAdapter);
        device = bluetoothAdapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
    }

    public static FakeImmobilizer install(BluetoothAdapter adapter, String address, String name) {
        return new FakeImmobilizer(adapter, address, name);
    }

    /** Four decimal digits, packed as the app packs them ("1234" -> 0x12 0x34). */
    public void setPin(String value) {
        pin = new byte[]{(byte) Integer.parseInt(value.substring(0, 2), 16), (byte) Integer.parseInt(value.substring(2, 4), 16)};
    }

    public String getPin() {
        return String.format("%02X%02X", pin[0], pin[1]);
    }

    public boolean isConnected() {
        return link != null;
    }

    /** Delivers this device's advertising to every LeScanCallback registered with the adapter.
     *  Manufacturer payload: header 0x10 (key 16, 1 byte) type 2 = base block, header 0x11 (key 17,
     *  1 byte) bits, bit 0 = mode (1 normal, 0 loading). */
    public void advertise() {
        advertise(SERVICE, new byte[]{0x10, 2, 0x11, (byte) state});
    }

    /** Advertising with another service UUID or manufacturer payload (e.g. UNSET_SERIAL). */
    public void advertise(UUID service, byte[] manufacturerPayload) {
        byte[] record = scanRecord(service, manufacturerPayload, name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** AD structures: flags, complete 128-bit UUID list, complete local name, manufacturer data 0xFFFF. */
    public static byte[] scanRecord(UUID service, byte[] manufacturerPayload, String localName) {
        byte[] nameBytes = localName.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length + 4 + manufacturerPayload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06});
        b.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        b.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        b.put((byte) (manufacturerPayload.length + 3)).put((byte) 0xFF).putShort((short) 0xFFFF).put(manufacturerPayload);
        return b.array();
    }

    /** The device ends the link (as on a restart); the app sees a disconnect. */
    public void dropLink() {
        Link l = link;
        if (l != null) {
            ((ShadowBluetoothGatt) Shadow.extract(l.gatt)).notifyDisconnection(address);
        }
    }

    private void restart(int newState) {
        state = newState;
        dropLink();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        Link l = new Link(gatt, shadowGatt, notify);
        shadowGatt.setGattCallback(l);
        if (reachable) {
            l.post(() -> shadowGatt.notifyConnection(address));
        }
    }

    /** Sits between the shadow GATT and the app's callback; nothing is delivered after close(). */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        boolean notifying;

        Link(BluetoothGatt gatt, ShadowBluetoothGatt shadow, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = shadow.getGattCallback();
            this.notify = notify;
        }

        void post(Runnable r) {
            main.post(() -> {
                if (!shadow.isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = this;
                rx.reset();
            } else if (link == this) {
                link = null;
            }
            post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            post(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] chunk = characteristic.getValue().clone();
            post(() -> app.onCharacteristicWrite(g, characteristic, status));
            if (link == this) receive(this, chunk);
        }

        void send(byte[] piece) {
            post(() -> {
                if (link != this || !notifying) return;
                notify.setValue(piece);
                app.onCharacteristicChanged(gatt, notify, piece);
            });
        }
    }

    /** Frame: STX 0x02, LEN (2, little-endian, DATA length), CMD, DATA, CRC (2, low byte first). */
    private void receive(Link l, byte[] chunk) {
        rx.write(chunk, 0, chunk.length);
        byte[] b = rx.toByteArray();
        if (b[0] != 2) {
            rx.reset();
            return;
        }
        if (b.length < 4) return;
        int total = ((b[1] & 0xFF) | (b[2] & 0xFF) << 8) + (b[3] > 0 ? 6 : 8);
        if (b.length < total) return;
        rx.reset();
        int crc = crc16(b, 1, total - 3);
        if (b.length != total || b[3] <= 0 || ((b[total - 2] & 0xFF) | (b[total - 1] & 0xFF) << 8) != crc) return;
        handle(l, b[3], Arrays.copyOfRange(b, 4, total - 2));
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, MSB first). */
    static int crc16(byte[] b, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** Reply: STX, LEN (DATA length), CMD | 0x80, STATUS (2, little-endian), DATA, CRC; 20-byte pieces. */
    private void reply(Link l, int cmd, int status, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(data.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).putShort((short) data.length).put((byte) (cmd | 0x80)).putShort((short) status).put(data);
        b.putShort((short) crc16(b.array(), 1, data.length + 5));
        byte[] frame = b.array();
        for (int i = 0; i < frame.length; i += CHUNK) {
            l.send(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK)));
        }
    }

    /** Every command but 23 starts with the 2-byte PIN. Loading mode takes only 1, 23 and 25;
     *  normal mode takes everything but 1. Commands outside this, and payloads too short for their
     *  command, get no answer. */
    private void handle(Link l, int cmd, byte[] data) {
        commands.add(cmd);
        if (state == 0 ? cmd != 1 && cmd != 23 && cmd != 25 : cmd == 1) return;
        if (cmd != 23 && (data.length < 2 || data[0] != pin[0] || data[1] != pin[1])) {
            reply(l, cmd, WRONG_PIN, new byte[0]);
            return;
        }
        if (faultStatus != 0 && cmd != 23) {
            reply(l, cmd, faultStatus, new byte[0]);
            return;
        }
        int partRefused = cmd == statusCommand && !partStatus.isEmpty() ? partStatus.remove(0) : 0;
        if (partRefused != 0) {
            reply(l, cmd, partRefused, new byte[0]);
            return;
        }
        byte[] out;
        try {
            out = answer(cmd, cmd == 23 ? data : Arrays.copyOfRange(data, 2, data.length));
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        if (out != null) reply(l, cmd, 0, out);
        // 24: the device restarts into loading mode once its reply is out.
        if (cmd == 24) main.post(() -> restart(0));
    }

    /** Applies the command to the state and returns the reply data, or null for no reply. */
    private byte[] answer(int cmd, byte[] p) {
        ByteBuffer s = ByteBuffer.wrap(settings).order(ByteOrder.LITTLE_ENDIAN);
        byte[] out = new byte[0];
        switch (cmd) {
            case 23: out = new byte[]{(byte) state}; break;
            case 0x0C:
                if (p[0] != 0 && p[0] != 1) return null;
                out = p[0] == 1 ? telemetry1() : settings.clone();
                break;
            case 17: serviceMinutes = u16(p, 0); serviceMode = true; break;
            case 4: serviceMode = p[0] == 1; break;
            case 40: preHeaterMinutes = p[0] == 1 ? u16(p, 1) : 0; break;
            case 3: s.putInt(1, bit(s.getInt(1), 0, p[0] == 1)); break;
            case 0x10: s.putInt(1, s.getInt(1) ^ 1 << 2); break;
            case 0x14: s.putInt(1, s.getInt(1) ^ 1 << 3); break;
            case 14: settings[5] = p[0]; break;
            case 6: settings[6] = p[0]; break;
            case 7: settings[7] = p[0]; break;
            case 8: settings[10] = p[0]; break;
            case 5: settings[13] = p[0]; break;
            case 15: settings[14] = p[0]; settings[15] = p[1]; break;
            case 34: settings[36] = p[0]; settings[37] = p[1]; break;
            case 39:
                s.putInt(1, bit(bit(s.getInt(1), 14, (p[0] & 1) != 0), 15, (p[0] & 2) != 0));
                settings[42] = p[1]; settings[43] = p[2]; settings[44] = p[3];
                break;
            case 44: settings[45] = p[0]; break;
            case 0x0B: saved = settings.clone(); break;
            case 0x0D: settings = DEFAULT_SETTINGS.clone(); break;
            case 0x16: pin = new byte[]{p[0], p[1]}; break;
            case 25: out = manufacture(); break;
            case 24: break;
            case 1:
                parts.add(p);
                final int count = parts.size();
                main.postDelayed(() -> {
                    if (parts.size() == count && state == 0) restart(1);
                }, PART_IDLE_MS);
                break;
            case 26: out = records(beacons, true); break;
            case 35: out = records(beacons, false); break;
            case 27: out = records(relays, true); break;
            case 36: out = records(relays, false); break;
            case 41: out = records(new byte[][]{subHood}, true); break;
            case 37: out = records(new byte[][]{subHood}, false); break;
            case 29: relayOn[p[0]] = p[1] == 1; s.putShort(18, (short) bit(s.getShort(18), 5 + p[0], p[1] == 1)); break;
            // Pairing: relay (30 with its index, 31 for a new one) sets status bit 11, the sub-hood
            // (38) bit 13; 32 ends both.
            case 30: case 31: s.putInt(1, bit(s.getInt(1), 11, true)); break;
            case 38: s.putInt(1, bit(s.getInt(1), 13, true)); break;
            case 32: s.putInt(1, bit(bit(s.getInt(1), 11, false), 13, false)); break;
            case 21: case 28: case 33: case 42: break;
            default: return null;
        }
        return out;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int bit(int word, int index, boolean value) {
        return value ? word | 1 << index : word & ~(1 << index);
    }

    /** Telemetry1: 1..4 status word, 5..6 close bits, 7..8 service minutes left, 9..73 five beacons
     *  (major, interval, flags, 6-byte id), 74 level, 75..76 pre-heater minutes, 77..128 four relays
     *  (value, mode, 6-byte id, level), 129..139 sub-hood, 140 temperature, 141 current, 142..143 mV. */
    private byte[] telemetry1() {
        ByteBuffer b = ByteBuffer.allocate(144).order(ByteOrder.LITTLE_ENDIAN);
        int word = telemetryFlags | (serviceMode ? 1 : 0) | (preHeaterMinutes > 0 ? 1 << 15 : 0);
        for (int i = 0; i < 4; i++) word = bit(word, 9 + i, relayOn[i]);
        b.put(0, (byte) 1).putInt(1, word).putShort(7, (short) (serviceMode ? serviceMinutes : 0));
        for (int i = 0; i < 5; i++) b.putInt(9 + 4 * i, beaconMajor[i]);
        for (int i = 0; i < 5; i++) System.arraycopy(beacons[i], 0, b.array(), 44 + 6 * i, 6);
        b.put(74, (byte) level).putShort(75, (short) preHeaterMinutes);
        for (int i = 0; i < 4; i++) b.putInt(77 + 4 * i, relayValue[i]);
        for (int i = 0; i < 4; i++) System.arraycopy(relays[i], 0, b.array(), 97 + 6 * i, 6);
        b.putInt(129, subHoodFlags).put(133, (byte) subHoodType);
        System.arraycopy(subHood, 0, b.array(), 134, 6);
        b.put(140, (byte) temperature).putShort(142, (short) voltage);
        return b.array();
    }

    /** 0..10 serial, 10..26 name, 26..42 model, 42..46 id, 46..54 date, 54..62 firmware version, 62..66. */
    private byte[] manufacture() {
        ByteBuffer b = ByteBuffer.allocate(66).order(ByteOrder.LITTLE_ENDIAN);
        b.put(text(serial, 10)).put(text(deviceName, 16)).put(text(model, 16)).putInt(1).put(text("20240101", 8))
                .put(text(firmwareVersion, 8)).putInt(0);
        return b.array();
    }

    /** Per id: 6-byte id, then 8-byte date and 4-byte serial (manufacture) or a 10-byte serial. */
    private static byte[] records(byte[][] ids, boolean manufacture) {
        ByteBuffer b = ByteBuffer.allocate(ids.length * (manufacture ? 18 : 16)).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ids.length; i++) {
            b.put(ids[i]);
            if (manufacture) b.put(text("20240101", 8)).putInt(i + 1);
            else b.put(text(String.format("%010d", i + 1), 10));
        }
        return b.array();
    }

    private static byte[] text(String value, int length) {
        return Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), length);
    }
}
