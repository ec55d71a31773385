/*
 * Bitwise CRC-32 over a byte array, without a lookup table.
 */
package ru.melritra.PandectBT.helper;

/**
 * Reflected CRC-32 (polynomial 0xEDB88320) with a final XOR of all ones. Seeded with 0xFFFFFFFF it
 * gives 0xCBF43926 for "123456789".
 */
public class CRC32
{
    public long calculate(int initial, byte[] data)
    {
        int crc = initial;
        for (byte b : data)
        {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                // -(crc & 1) is all ones only when the low bit is set, so the polynomial is XORed
                // in just then.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc & 0xFFFFFFFFL;
    }
}
