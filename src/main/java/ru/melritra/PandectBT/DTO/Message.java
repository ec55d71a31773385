package ru.melritra.PandectBT.DTO;

import java.io.Serializable;

import ru.melritra.PandectBT.helper.HelpMethods;

/**
 * Plain holder with no validation. header, length and trailer start as zero-filled arrays sized
 * by HelpMethods constants, so their getters return non-null until a setter replaces them.
 * rawBytes and responseBytes start as null.
 */
public class Message implements Serializable
{
    private int chunkCount;
    private int sequence;

    private boolean flagged;
    private byte kind;
    private byte code;

    private byte[] rawBytes;

    private byte[] headerBytes   = new byte[HelpMethods.SHORT_SIZE];
    private byte[] lengthBytes   = new byte[HelpMethods.SHORT_SIZE];
    private byte[] trailerBytes  = new byte[HelpMethods.SHORT_SIZE];
    private byte[] responseBytes;

    public Message()
    {
    }

    public void setCode(byte code)
    {
        this.code = code;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public void setTrailerBytes(byte[] trailerBytes)
    {
        this.trailerBytes = trailerBytes;
    }

    public byte[] getTrailerBytes()
    {
        return trailerBytes;
    }

    public void setKind(byte kind)
    {
        this.kind = kind;
    }

    public void setChunkCount(int chunkCount)
    {
        this.chunkCount = chunkCount;
    }

    public void setResponseBytes(byte[] responseBytes)
    {
        this.responseBytes = responseBytes;
    }

    public byte getCode()
    {
        return code;
    }

    /**
     * Replaces the default array by reference. Passing null makes getLengthBytes return null from
     * then on.
     */
    public void setLengthBytes(byte[] lengthBytes)
    {

        this.lengthBytes = lengthBytes;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setHeaderBytes(byte[] headerBytes)
    {
        this.headerBytes = headerBytes;
    }

    public void setRawBytes(byte[] rawBytes)
    {
        this.rawBytes = rawBytes;
    }


    public byte[] getResponseBytes()
    {
        return responseBytes;
    }

    public byte[] getLengthBytes()
    {
        return lengthBytes;
    }

    public byte[] getHeaderBytes()
    {
        return headerBytes;
    }

    public byte[] getRawBytes()
    {
        return rawBytes;
    }

    public int getChunkCount()
    {
        return chunkCount;
    }


    public byte getKind()
    {
        return kind;
    }


    public boolean isFlagged()
    {
        return flagged;
    }
}
