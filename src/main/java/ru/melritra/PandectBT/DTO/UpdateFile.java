/*
 * Splits an update image into a 16-byte header, 8-byte meta, length-prefixed chunks and a trailing
 * 4-byte little-endian CRC. It also computes its own CRC over everything before that trailer, so
 * callers can compare getFileCrc with getComputedCrc. index is a cursor kept for callers and
 * starts at 0. Data shorter than 28 bytes makes one of the copyOfRange calls throw.
 */
package ru.melritra.PandectBT.DTO;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.melritra.PandectBT.helper.CRC32;
import ru.melritra.PandectBT.helper.HelpMethods;

public class UpdateFile implements Serializable {
    private byte[] body;
    private byte[] header;
    private byte[] meta;
    private List<byte[]> chunks;
    private boolean complete;
    private int index;
    private long fileCrc;
    private long computedCrc;

    public UpdateFile(String model, String version, byte[] data) throws Exception {
        body = Arrays.copyOfRange(data, 0, data.length - 4);
        header = Arrays.copyOfRange(data, 0, 16);
        meta = Arrays.copyOfRange(data, 16, 24);
        byte[] payload = Arrays.copyOfRange(data, 24, data.length - 4);
        index = 0;
        chunks = new ArrayList<>();
        // each chunk is prefixed with its 2-byte little-endian length
        for (int i = 0; i < payload.length; ) {
            ByteBuffer out = ByteBuffer.allocateDirect(4);
            out.order(ByteOrder.LITTLE_ENDIAN).put(payload, i, 2).put(HelpMethods.ZERO_PAD_BYTES).flip();
            int length = out.getInt();
            i = i + 2;

            chunks.add(Arrays.copyOfRange(payload, i, length + i));
            i = i + length;
            complete = (i == payload.length);
        }
        fileCrc = ByteBuffer.wrap(Arrays.copyOfRange(data, data.length - 4, data.length)).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{}).getInt() & 0xFFFFFFFFL;
        computedCrc = new CRC32().calculate(0xFFFFFFFF, body);
    }

    public long getComputedCrc() {
        return computedCrc;
    }

    public long getFileCrc() {
        return fileCrc;
    }

    public int getIndex() {
        return index;
    }

    public List<byte[]> getChunks() {
        return chunks;
    }

    public byte[] getHeader() {
        return header;
    }

    public byte[] getMeta() {
        return meta;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean getComplete() {
        return complete;
    }
}
