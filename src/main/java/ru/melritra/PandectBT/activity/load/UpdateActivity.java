/*
 * Copies a picked file into the app cache and parses and CRC-checks it with
 * FileManager.readUpdateFile. Only a file that passes is kept in updateFile, and startIfReady
 * alone hands it to the service and starts sending. startIfReady runs after a pick, after binding
 * and on every device state event, so these three may come in any order. Progress is read from the
 * service's send events together with the file's index.
 */
package ru.melritra.PandectBT.activity.load;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.FileManager;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;

/**
 * Firmware update screen. Once the service is bound and the device is in loading mode (state 0),
 * it hands the chosen file to the service and starts the transfer; the progress follows the parts
 * sent.
 */
public class UpdateActivity extends LoadActivity
{
    /**
     * Request code for the chooser; results with other codes go to LoadActivity.
     */
    private static final int REQUEST_FILE = 2;

    private TextView fileText;
    private ProgressBar progress;
    private TextView progressText;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_update;
    }

    @Override
    protected void onInit(Bundle savedInstanceState)
    {
        setupToolbar(true);
        // The text reads "name address", or only the address when the device has no name.
        String name = sessionDevice.getName();
        ((TextView) findViewById(R.id.text_update_device)).setText(name != null ? name + " " + sessionDevice.getAddress() : sessionDevice.getAddress());
        if (manufactureData != null)
            ((TextView) findViewById(R.id.text_update_current_version)).setText(new String(manufactureData.getFirmwareVersion()));
        fileText = findViewById(R.id.text_update_file);
        progress = findViewById(R.id.progress_update);
        progressText = findViewById(R.id.text_update_progress);
        findViewById(R.id.button_choose_file).setOnClickListener(view -> openChooser());
        showFile();
        // A saved state means the screen was re-created, so the chooser is not opened again. It
        // opens by itself only when the screen was started with the file_chooser action.
        if (savedInstanceState == null && "file_chooser".equals(callAction))
            openChooser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openChooser()
    {
        // CATEGORY_OPENABLE limits the choice to content that openInputStream can read. The type
        // filter accepts any file, and the format is checked only after copying.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE);
    }

    /**
     * Shows the new version of the chosen file; empty while there is none.
     */
    private void showFile()
    {
        fileText.setText(updateFile == null ? "" : new String(updateFile.getMeta()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_FILE)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // A cancelled or empty pick leaves the current file and progress as they were.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        // The picked content is copied to a file so that it is read like a downloaded one.
        File file = new File(getCacheDir(), "update.bin");
        // The fixed name means each pick overwrites the previous copy, and both streams are closed
        // before the copy is parsed.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
        }
        catch (IOException e)
        {
            // After a failed copy the file is gone, so readUpdateFile cannot open it and returns
            // null, and the format error below is shown.
            file.delete();
        }
        UpdateFile picked = FileManager.readUpdateFile(this, file);
        if (picked == null)
        {
            Toast.makeText(this, R.string.text_title_error_file_format, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only a file that parsed and passed its CRC check replaces the current one.
        updateFile = picked;
        showFile();
        startIfReady();
    }

    /**
     * The service drops its file on every (re)connect, so the file is handed over again once the
     * service is bound and the device is in loading mode, unless the service is already sending it.
     */
    private void startIfReady()
    {
        // The check is by reference: a new pick is a new object and is handed over even with the
        // same content, while the object already set is not sent twice.
        if (updateFile == null || service == null || getImmobilizerState() != 0 || getUpdateFile() == updateFile)
            return;
        setUpdateFile(updateFile);
        startFileTransfer();
    }

    @Override
    protected void onServiceBound()
    {
        super.onServiceBound();
        // Nothing is started for a screen that is already closing.
        if (!isFinishing())
            startIfReady();
    }

    @Override
    public void onServiceUpdateEvent(ServiceUpdateEvent event)
    {
        // LoadActivity handles the event first, so the views below show the state it leaves
        // behind.
        super.onServiceUpdateEvent(event);
        // The views exist only when a device was found.
        if (sessionDevice == null)
            return;
        switch (event.getAction())
        {
            case "dev_state":
                // A state change may put the device into loading mode, which is when a transfer
                // can start.
                startIfReady();
                break;
            case "file_form_error":
            case "file_comp_error":
                // LoadActivity has dropped the file; the user may choose another one.
                progress.setProgress(0);
                progressText.setText("");
                showFile();
                break;
            default:
                break;
        }
    }

    @Override
    public void receivedData(ReceiveDateEvent event)
    {
        // Read on each event; while it is null no progress is shown.
        UpdateFile file = getUpdateFile();
        // Command 1 carries a file part; the file's index is the number of parts sent.
        if ("send_message".equals(event.getAction()) && event.getMessage().getCode() == 1 && file != null)
        {
            // Example: with 40 parts and an index of 10, the bar stands at a quarter and the text
            // reads "10/40". The maximum is set every time because a new file can have another
            // part count.
            progress.setMax(file.getChunks().size());
            progress.setProgress(file.getIndex());
            progressText.setText(file.getIndex() + "/" + file.getChunks().size());
        }
    }
}
