package ru.melritra.PandectBT.helper.converter;

import android.os.ParcelUuid;
import android.util.ArrayMap;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.melritra.PandectBT.DTO.ScanResult;
import ru.melritra.PandectBT.helper.Units;

/**
 * Static helpers for bit extraction, byte and number conversion, and parsing BLE advertising
 * records.
 */
public class Converter {
    /**
     * Appended by bytesToInt so a two-byte input fills the four-byte buffer.
     */
    private static final byte[] zeroPadding = {0x00, 0x0};
    /**
     * The Bluetooth Base UUID.
     * The 16-bit and 32-bit forms of UUID as transmitted over the air can be expanded to this form.
     */
    private static final ParcelUuid baseUuid = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
    /**
     * Извлекает бит из заданной позиции в числовом значении
     *
     * @param input
     * @param bitIndex Индекс бита, начиная с нуля (бит 0, 1, …, 8, …)
     * @return Значение бита
     */
    public static int extractBit(int input, int bitIndex) {
        // Example: input 6 (binary 110), bitIndex 1, gives 1.
        return (input >> bitIndex) & 1;
    }

    /**
     * The bits at the given indices are joined in order, so the first index becomes the most
     * significant bit. Example: input 0b1010, indices {3, 1}, gives "11", which is 3.
     */
    private static int extractBits(int input, int[] indices) {

        String mask = "";
        for (int index : indices) {
            mask = mask + String.valueOf(extractBit(input, index));
        }

        return new BigInteger(mask, 2).intValue();
    }
    /**
     * Добавляет в список UUID, прочитанные из массива байтов подряд.
     *
     * @param data
     * @return Позиция после последнего прочитанного UUID
     */
    private static int addUuids(byte[] data, int currentPos, int dataLength, final int uuidLength, List<ParcelUuid> serviceUuids) {
        // Reads one UUID per uuidLength bytes. If dataLength is not a multiple of uuidLength, the
        // last copy can run past the array and throw. Callers ignore the return value and advance
        // by the field length themselves.
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(data, currentPos, uuidLength);
            serviceUuids.add(uuidFromBytes(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Преобразует массив байтов, дополненный двумя нулевыми байтами, в число с заданным порядком байтов.
     *
     * @param data
     * @return Числовое значение
     */
    public static int bytesToInt(byte[] data, ByteOrder order) {
        // data must be exactly two bytes. More overflows put, and fewer leaves getInt short. The
        // padding goes on the high side: after the data in little-endian, before it in big-endian.
        // Example, little-endian: {0x10, 0x00} gives 16. The cast binds flip to Buffer so runtimes
        // without the ByteBuffer override still link.
        ByteBuffer buffer = ByteBuffer.allocateDirect(4).order(order);
        ((Buffer) (order == ByteOrder.BIG_ENDIAN ? buffer.put(zeroPadding).put(data) : buffer.put(data).put(zeroPadding))).flip();
        return buffer.getInt();
    }
    /**
     * Returns the manufacturer ID and its data in the array.
     *
     * @param scanRecord транслируемый / сканированный массив байтов
     * @return Массив «идентификатор производителя // Данные»
     */
    public static SparseArray<byte[]> parseManufacturerData(byte[] scanRecord) {
        // Null input, or a record with no entries, gives null rather than an empty array.
        if (scanRecord == null) {
            return null;
        }

        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        for (int index = 0; index < scanRecord.length; ) {
            //Длина на данный момент
            int length = scanRecord[index];
            //Id на данный момент
            int id = scanRecord[index];
            //Получить бит длины из первого байта
            int signalLength = extractBits(length, Units.getInstance().lengthBitIndices);
            // Stops on a zero byte, a zero length, or a field that would reach the end. This keeps
            // copyOfRange inside the array. A repeated id overwrites the earlier entry.
            if (id == 0x00 || signalLength == 0 || signalLength >= scanRecord.length - index ) break;
            index++;
            manufacturerData.put(id, Arrays.copyOfRange(scanRecord, index, index + signalLength));
            index = index + signalLength;
        }

        return manufacturerData.size() > 0 ? manufacturerData : null;
    }

    /**
     * Joins the arrays in list order. A null element throws from write.
     */
    public static byte[] concat(ArrayList<byte[]> bytes) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            for (byte[] b : bytes) {
                outputStream.write(b);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toByteArray();
    }

    /**
     * Example: 5 in little-endian order gives {0x05, 0x00}.
     */
    static byte[] shortToBytes(short i, ByteOrder order) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(order);
        bb.putShort(i);
        return bb.array();
    }

    /**
     * Throws if offset and length fall outside src.
     */
    private static byte[] copyBytes(byte[] src, final int offset, final int length) {
        byte[] dest = new byte[length];
        System.arraycopy(src, offset, dest, 0, length);
        return dest;
    }

    /**
     * Reads AD structures laid out as [length][type][length - 1 data bytes]. A truncated field
     * throws, and the catch then returns only the raw record, with -1 and MIN_VALUE marking the
     * missing numbers.
     */
    public static ScanResult parseScanRecord(final byte[] scanRecord) {
        if(scanRecord==null){
            return null;
        }

        // Разобрать байтовый массив на поля.
        int currentPos = 0;
        int advertisingFlags=-1;
        int txPowerLevel=Integer.MIN_VALUE;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        String localName =null;
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new ArrayMap<>();

        try {
            while (currentPos < scanRecord.length) {
                // The mask makes lengths above 127 positive.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length marks the end of the significant part, so the padding after it is
                // not read.
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                int fieldName = scanRecord[currentPos++] & 0xFF;
                switch (fieldName) {
                    case 0x01:
                        // Only the first flags byte is kept.
                        advertisingFlags = scanRecord[currentPos] & 0xFF;
                        break;
                    case 0x02: // Частичный список 16-битных UUID
                    case 0x03: // Полный список 16-битных UUID
                        addUuids(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 0x04: // Частичный список 32-битных UUID
                    case 0x05: // Полный список 32-битных UUID
                        addUuids(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 0x06: // Частичный список 128-битных UUID
                    case 0x07: // Полный список 128-битных UUID
                        addUuids(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 0x08: // Сокращенное локальное имя
                    case 0x09: // Полное локальное имя
                        localName = new String(copyBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 0x0A: // Мощность передачи (в дБм)
                        // Kept as a signed byte so negative dBm values survive.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 0xFF:
                        // The company id is little-endian. Bytes 0x4C 0x00 give 0x004C, which is
                        // 76.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +(scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = copyBytes(scanRecord, currentPos + 2, dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    case 0x16:
                        byte[] serviceDataUuidBytes = copyBytes(scanRecord, currentPos, 2);
                        ParcelUuid serviceDataUuid = uuidFromBytes(serviceDataUuidBytes);
                        byte[] serviceDataArray = copyBytes(scanRecord, currentPos + 2, dataLength - 2);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    default:
                        //Пропустить неизвестные типы полей
                        break;
                }
                // Advancing by dataLength, whatever the case read, keeps the next length byte
                // aligned. Unknown types are skipped the same way.
                currentPos += dataLength;
            }

            // Only the UUID list becomes null when empty. The manufacturer and service data maps
            // stay empty but non-null.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }

            return new ScanResult(serviceUuids,manufacturerData,serviceData,advertisingFlags,txPowerLevel,localName,scanRecord);
        } catch (Exception e) {
            return new ScanResult(null,null,null,-1,Integer.MIN_VALUE,null,scanRecord);

        }

    }

    /**
     * Input is in over-the-air little-endian order. Lengths other than 2, 4 or 16 throw.
     */
    private static ParcelUuid uuidFromBytes(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }

        // Обработать полную 128-битную длину.
        if (length == 16) {
            // In little-endian order, bytes 8 to 15 hold the high 64 bits.
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            UUID uuid = new UUID(
                    buffer.getLong(8),
                    buffer.getLong(0));
            return new ParcelUuid(uuid);
        }

        // Для 16-битных и 32-битных UUID мы должны развернуть полную длину Bluetooth Base UUID.
        // UUID основы Bluetooth - 0000xxxx-0000-1000-8000-00805F9B34FB.
        long shortUuid;
        if (length == 2) {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
        } else {
            shortUuid = uuidBytes[0] & 0xFF;
            shortUuid += (uuidBytes[1] & 0xFF) << 8;
            shortUuid += (uuidBytes[2] & 0xFF) << 16;
            shortUuid += (uuidBytes[3] & 0xFF) << 24;
        }
        // The short UUID fills the top 32 bits of the base UUID. Example: 16-bit 0x180F gives
        // 0000180F-0000-1000-8000-00805F9B34FB.
        long msb = baseUuid.getUuid().getMostSignificantBits() + (shortUuid << 32);
        long lsb = baseUuid.getUuid().getLeastSignificantBits();
        return new ParcelUuid(new UUID(msb, lsb));
    }

    /**
     * Reverses byte array in place.
     */
    public static byte[] reverse(byte[] data) {
        if (data == null) {
            return null;
        }
        int left = 0;
        int right = data.length - 1;

        while (left < right) {
            byte temp = data[left];
            data[left] = data[right];
            data[right] = temp;

            left++;
            right--;
        }
        return data;
    }
}
