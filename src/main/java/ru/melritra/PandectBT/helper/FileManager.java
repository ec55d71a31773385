/*
 * Reads firmware update files and hands out their parts one at a time. The UpdateFile's index
 * records how many parts have gone.
 */
package ru.melritra.PandectBT.helper;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import ru.melritra.PandectBT.DTO.UpdateFile;

public final class FileManager
{
    /**
     * Returns the parsed file only when every part ends exactly at the payload end and the stored
     * CRC matches the computed one; otherwise, or on any read or parse error, null.
     */
    public static UpdateFile readUpdateFile(Context context, File file)
    {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            // The whole file is read into memory before parsing.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            UpdateFile updateFile = new UpdateFile(file.getName(), "", data);
            if (updateFile.getComplete() && updateFile.getFileCrc() == updateFile.getComputedCrc())
                return updateFile;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file's index is the number of parts sent, so it equals the part count after the last
     * one. Resend mode 0 sends the next part, 1 sends the last part again, 2 starts again from the
     * first part. Returns null when there is no part left to send.
     */
    public static byte[] getCommandData(UpdateFile file, int resendMode)
    {
        List<byte[]> chunks = file.getChunks();
        int index = file.getIndex();
        // Example with 5 parts and index 3: mode 0 sends part 3 and sets the index to 4, mode 1
        // sends part 2 and keeps 3, and mode 2 sends part 0 and sets 1.
        if (resendMode == 1 && index > 0)
            index--;
        else if (resendMode == 2)
            index = 0;
        // At index 5 in mode 0 nothing is sent and the index stays at 5.
        if (index >= chunks.size())
            return null;
        file.setIndex(index + 1);
        return chunks.get(index);
    }
}
