/*
 * Builds and parses device frames made of a 0x02 start byte, a two-byte little-endian length, a
 * command code, a header for non-positive codes, the payload and a two-byte CRC. buildMessage
 * fills a Message, serialises it and counts its chunks. parseMessage reverses this and returns
 * null when the length field, start byte or CRC disagree with the bytes. Both run crc16 over the
 * same fields in the same order, leaving out the start byte. toHexString and indexOfStart help
 * with logging and with finding where a frame starts.
 */
package ru.melritra.PandectBT.helper.converter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.helper.Units;

public class MessageConverter {

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();


    /**
     * Конвертирует полученный ответ от устройства в строку
     *
     * @param data Массив байтов полученный от устройства
     * @return Строка вида │00 00 00 00 00 00 AA AA AA AA AA AA │
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "Date is null (Error or cmd was write)";
        }
        // Each byte takes three chars: two uppercase hex digits, then the space left by the fill.
        // So {0x0A, (byte)0xFF} gives "0A FF " with a trailing space.
        char[] hexChars = new char[data.length * 3];
        Arrays.fill(hexChars, ' ');
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 3] = hexDigits[v >>> 4];
            hexChars[j * 3 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Собирает сообщение для записи на устройство
     *
     * @param responseCode Код запроса
     * @param data         Массив байтов полезных данных для записи на устройство
     * @return Сообщение запроса
     */
    public static Message buildMessage(byte responseCode, byte[] data) {
        Message message = new Message();
        message.setCode(responseCode);
        message.setResponseBytes(data);

        // Codes are signed bytes, so only 0x01..0x7F count as flagged. 0x00 and 0x80..0xFF take
        // the header-bearing layout below.
        if (responseCode > 0) {
            message.setFlagged(true);
        } else {
            message.setFlagged(false);
        }

        // The payload length is written as two little-endian bytes, e.g. 3 bytes gives {0x03,
        // 0x00}. The short cast keeps only the low 16 bits, and a null data throws here.
        message.setLengthBytes(Converter.shortToBytes((short) data.length, ByteOrder.LITTLE_ENDIAN));

        message.setSequence(0);

        ArrayList<byte[]> crcBytes = new ArrayList<>();
        byte[] trailer;

        if (message.isFlagged()) {
            // An empty placeholder fills the STX slot so the CRC covers only LEN, CMD and DATA. It
            // is swapped for 0x02 afterwards, which keeps the list positions fixed.
            crcBytes.add(0, new byte[0]);//STX
            crcBytes.add(1, message.getLengthBytes());//LEN
            crcBytes.add(2, new byte[]{message.getCode()});//CMD
            crcBytes.add(3, message.getResponseBytes());//DATA
            trailer = crc16(Converter.concat(crcBytes));//CRC
            message.setTrailerBytes(trailer);

            crcBytes.set(0, new byte[]{2});//STX
            // The frame carries the CRC reversed, with the low byte first.
            crcBytes.add(4, Converter.reverse(message.getTrailerBytes()));//CRC

            message.setRawBytes(Converter.concat(crcBytes));
        } else {
            crcBytes.add(0, new byte[0]);//STX
            crcBytes.add(1, message.getLengthBytes());//LEN
            crcBytes.add(2, new byte[]{message.getCode()});//CMD
            // For unflagged codes the header sits between CMD and DATA and is included in the CRC.
            crcBytes.add(3, message.getHeaderBytes());//UUID
            crcBytes.add(4, message.getResponseBytes());//DATA
            trailer = crc16(Converter.concat(crcBytes));//CRC
            message.setTrailerBytes(trailer);

            crcBytes.set(0, new byte[]{2});//STX
            crcBytes.add(5, Converter.reverse(message.getTrailerBytes()));//CRC

            message.setRawBytes(Converter.concat(crcBytes));
        }

        // Rounds up, e.g. a 45-byte frame with a chunk size of 20 gives 3 chunks.
        message.setChunkCount((int) Math.ceil((double) message.getRawBytes().length / Units.maxChunkSize));
        return message;
    }

    /**
     * Конвертирует массив байтов, полученный от устройства, в сообщение
     *
     * @param responses Сообщение, полученное от устройства
     * @return Сообщение или null, если длина или CRC не совпадают
     */
    public static Message parseMessage(byte[] responses) {
        Message message = new Message();
        // responses must already begin at a frame start. An array shorter than the Units offsets
        // throws instead of returning null.
        message.setKind(responses[Units.getInstance().startByteOffset]);//TYPE
        message.setLengthBytes(Arrays.copyOfRange(responses, Units.getInstance().lengthOffset, Units.getInstance().codeOffset));
        message.setCode(responses[Units.getInstance().codeOffset]);//CMD код запроса

        if (message.getCode() > 0) {
            message.setFlagged(true);
        } else {
            message.setFlagged(false);
        }
        //DATA
        if (message.isFlagged()) {
            // The payload is responses.length minus frameOverhead bytes long. The unflagged branch
            // uses the larger overhead, which includes the header.
            message.setResponseBytes(Arrays.copyOfRange(responses, Units.dataOffset, responses.length + Units.dataOffset - Units.frameOverhead));
        } else {
            message.setResponseBytes(Arrays.copyOfRange(responses, Units.uuidDataOffset, responses.length + Units.uuidDataOffset - Units.uuidFrameOverhead));
            //UUID
            message.setHeaderBytes(Arrays.copyOfRange(responses, Units.getInstance().uuidOffset, Units.getInstance().uuidOffset + Units.getInstance().uuidLength));
        }

        // bytesToInt expects exactly two bytes, so lengthOffset to codeOffset must span two.
        if (Converter.bytesToInt(message.getLengthBytes(), ByteOrder.LITTLE_ENDIAN) != message.getResponseBytes().length)
            return null;
        //CRC
        byte[] source;
        ArrayList<byte[]> crcBytes = new ArrayList<>();
        if (message.isFlagged()) {
            crcBytes.add(message.getLengthBytes());
            crcBytes.add(new byte[]{message.getCode()});
            crcBytes.add(message.getResponseBytes());
            source = crc16(Converter.concat(crcBytes));
        } else {
            crcBytes.add(message.getLengthBytes());
            crcBytes.add(new byte[]{message.getCode()});
            crcBytes.add(message.getHeaderBytes());
            crcBytes.add(message.getResponseBytes());
            source = crc16(Converter.concat(crcBytes));
        }

        // The CRC arrives low byte first while crc16 returns the high byte first, so the trailer
        // is reversed before the comparison.
        message.setTrailerBytes(Converter.reverse(Arrays.copyOfRange(responses, responses.length - Units.getInstance().crcLength, responses.length)));
        message.setRawBytes(responses);

        // The first byte must be 0x02 and the CRC must match; otherwise the result is null.
        if (message.getKind() != 2 || !Arrays.equals(message.getTrailerBytes(), source))
            return null;
        // The header is reversed only after the check, because the CRC was computed over the
        // header in wire order.
        message.setHeaderBytes(Converter.reverse(message.getHeaderBytes()));
        return message;
    }

    /**
     * Returns the index of the first 0x02 byte, or -1 when there is none.
     */
    public static int indexOfStart(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0xFFFF. It processes each byte most
     * significant bit first and applies no final XOR.
     */
    private static byte[] crc16(byte[] bytes) {
        int polynomial = 0x1021;
        int crc = 0xFFFF;
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // Bits shifted above bit 15 never feed back, since the test reads only bit 15, so
                // a single mask at the end is enough.
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        ByteBuffer bb = ByteBuffer.allocate(4).putInt(crc);
        ((Buffer) bb).flip();

        byte[] bytesResult = bb.array();
        // putInt writes big-endian, so the last two of the four bytes hold the CRC high byte then
        // low byte, e.g. 0x1234 gives {0x12, 0x34}.
        return Arrays.copyOfRange(bytesResult, bytesResult.length - 2, bytesResult.length);
    }


}//MessageConverter
