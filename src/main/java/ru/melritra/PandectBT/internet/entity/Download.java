/*
 * Plain mutable holder with no logic of its own; every field is 0 until set.
 */
package ru.melritra.PandectBT.internet.entity;

/**
 * Download progress shown in the notification: percent done and the sizes in MB.
 */
public class Download
{
    /**
     * Whole numbers only, so a size under one MB reads as 0.
     */
    private int progress;
    private int currentSize;
    private int totalSize;

    public int getProgress()
    {
        return progress;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public int getCurrentSize()
    {
        return currentSize;
    }

    public void setCurrentSize(int currentSize)
    {
        this.currentSize = currentSize;
    }

    public void setTotalSize(int totalSize)
    {
        this.totalSize = totalSize;
    }
}
