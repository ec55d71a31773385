/*
 * Main logged-in screen. A navigation drawer swaps between the control, setting and
 * advanced-setting fragments, and its other items send command 25, open application settings or
 * log out. A received reply with header 0 and code -103 is parsed into ManufactureData. The drawer
 * item chosen last decides whether that reply opens an info dialog or an update-type dialog. The
 * update paths set callAction and send command 24, while UpdateActivity itself is opened by
 * BaseActivity whenever the immobilizer state reads 0. The options menu and the drawer header
 * follow the connection state, and firmware downloads go through DownloadService after
 * storage-permission and network checks.
 */
package ru.melritra.PandectBT.activity.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;

import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.ManufactureData;
import ru.melritra.PandectBT.DTO.Message;
import ru.melritra.PandectBT.DTO.UpdateFile;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.dialog.EnterPinDialog;
import ru.melritra.PandectBT.dialog.InfoControlDialog;
import ru.melritra.PandectBT.dialog.SelectTypeUpdateDialog;
import ru.melritra.PandectBT.dialog.StartInternetUpdateDialog;
import ru.melritra.PandectBT.fragment.AbstractFragment;
import ru.melritra.PandectBT.fragment.AdvancedSettingFragment;
import ru.melritra.PandectBT.fragment.ControlFragment;
import ru.melritra.PandectBT.fragment.SettingFragment;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.IServiceHandler;
import ru.melritra.PandectBT.helper.Units;
import ru.melritra.PandectBT.helper.busEventClass.ReceiveDateEvent;
import ru.melritra.PandectBT.helper.busEventClass.ServiceUpdateEvent;
import ru.melritra.PandectBT.internet.DownloadService;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, IServiceHandler, EnterPinDialog.IPinListener {

    /**
     * Filled from the layout by MainActivity_ViewBinding and cleared again on unbind.
     */
    @BindView(R.id.drawer) DrawerLayout drawer;
    @BindView(R.id.navigationView) NavigationView navigationView;
    @BindView(R.id.toolbar) Toolbar toolbar;

    /**
     * The last drawer item chosen, whether or not it shows a fragment. showManufactureDialog
     * compares it by identity with the two items below to pick a dialog.
     */
    private MenuItem selectedMenuItem;
    private TextView connectionStateView;
    /**
     * Looked up in initNavigation; onCreateOptionsMenu shows these two only while the link is
     * ready.
     */
    private MenuItem loadModeItem;
    private MenuItem immobManufItem;
    // Answers the update prompt; a prompt re-created with this screen gets it again in onInit.
    private final StartInternetUpdateDialog.UpdateChoiceListener updateListener = new StartInternetUpdateDialog.UpdateChoiceListener() {
        @Override
        public void onCancel() {
            // Uses service without a check, so the service must be bound when the prompt is
            // answered.
            callAction = null;
            service.setUpdateFile(null);
        }

        @Override
        public void onConfirm(UpdateFile updateFile, ManufactureData manufactureData) {
            callAction = "internet";
            MainActivity.this.updateFile = updateFile;
            MainActivity.this.manufactureData = manufactureData;
            // Command 24 with an empty payload; BaseActivity.sendData adds the session bytes or
            // asks for a PIN first.
            sendData((byte) 24, new byte[0]);
        }
    };

    // View Actions
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 100 routes the answer to onRequestPermissionsResult, which continues the
     * download there.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                , 100);
    }

    private void showManufactureDialog(Message message) {
        // The header bytes are read as an unsigned number. Only header 0 together with code -103
        // counts as a manufacture reply; a header of 5, or any other code, makes this method do
        // nothing.
        int header = HelpMethods.bytesToUnsignedShort(message.getHeaderBytes());
        byte command = message.getCode();
        if (header == 0 &&
                command == -103) {

            Dialog dialog;
            // Parsing can return null, in which case no dialog opens and manufactureData keeps its
            // previous value.
            ManufactureData md = HelpMethods.parseManufactureData(message.getResponseBytes());
            if (md != null) {
                manufactureData = md;
                // Both device items send the same command 25, so the reply alone can't tell them
                // apart, and the item chosen last decides. Any other selection returns before
                // show, leaving only manufactureData updated.
                if (selectedMenuItem == immobManufItem) {
                    dialog = new InfoControlDialog(this, sessionDevice, md);
                } else if (selectedMenuItem == loadModeItem) {
                    dialog = new SelectTypeUpdateDialog(this, sessionDevice, md, new SelectTypeUpdateDialog.UpdateTypeListener() {
                        @Override
                        public void onLoadModeSelected() {
                            // The file-chooser path sends the same command 24 as the internet path
                            // and differs only in callAction.
                            callAction = "file_chooser";
                            sendData((byte) 24, new byte[0]);
                        }

                        @Override
                        public void onDownloadFirmware(ManufactureData manufactureData) {
                            // When permission is missing, the request continues in
                            // onRequestPermissionsResult. That method starts the download with the
                            // manufactureData field rather than with this parameter.
                            if (hasStoragePermission()) {
                                if (HelpMethods.isNetworkAvailable(getBaseContext())) {
                                    Intent intent = new Intent(MainActivity.this, DownloadService.class);
                                    intent.putExtra("manufacture", manufactureData);
                                    startService(intent);
                                } else {
                                    Toast.makeText(getBaseContext(),
                                            Application.getAppContext().getString
                                                    (R.string.text_title_internet_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                requestStoragePermission();
                            }
                        }
                    });
                } else {
                    return;
                }
                dialog.show();
            }
        }
    }

    private void initNavigation(Bundle savedInstanceState) {
        // The toolbar becomes the action bar before the drawer toggle is built on it; syncState
        // matches the toggle icon to the drawer's current state.
        setSupportActionBar(toolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        // Only a fresh start selects the main item. After recreation the fragment manager restores
        // the shown fragment, and selectedMenuItem stays null until the user picks an item.
        if (savedInstanceState == null)
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.item_main));

        // onCreateOptionsMenu uses both items without a null check, so they must be set before the
        // menu is built.
        loadModeItem = navigationView.getMenu().findItem(R.id.item_to_mode_load);
        immobManufItem = navigationView.getMenu().findItem(R.id.item_get_immob_manuf);
        View headerLayout = navigationView.getHeaderView(0);  // 0-index header
        TextView nameDevice = headerLayout.findViewById(R.id.nav_device_name1);
        connectionStateView = headerLayout.findViewById(R.id.connectionState);

        // Relies on sessionDevice having been read in BaseActivity.onCreate before onInit runs.
        nameDevice.setText(sessionDevice.getName());
    }

    private void showStatusToast(int status) {
        Toast message;
        // A status with a mapped string resource shows that text. An unmapped non-zero status
        // shows the bare number, for example an unmapped 7 shows "7", and an unmapped 0 shows
        // nothing. Integer.MIN_VALUE serves as the not-found marker.
        int errorMessage = Units.getInstance().errorMessages.get(status, Integer.MIN_VALUE);
        if (errorMessage != Integer.MIN_VALUE) {
            message = Toast.makeText(Application.getAppContext(), Application.getAppContext().getString(errorMessage), Toast.LENGTH_LONG);
        } else if (status == 0) {
            return;
        } else {
            message = Toast.makeText(Application.getAppContext(), String.valueOf(status), Toast.LENGTH_LONG);
        }
        message.show();
    }

    private void setConnectionStateText(int state) {
        // Posted to the UI thread so this method can be called from any thread. state is a string
        // resource id, resolved through getResources, which may return the application-wide set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String textState = getBaseContext().getString(R.string.text_title_state) + ": ";
                textState += getResources().getString(state);
                connectionStateView.setText(textState);
            }
        });
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        initNavigation(savedInstanceState);
        StartInternetUpdateDialog updateDialog = (StartInternetUpdateDialog) getFragmentManager().findFragmentByTag("Update");
        // The listener is not restored along with the dialog, so it has to be attached again here.
        if (updateDialog != null) updateDialog.setListener(updateListener);
    }

    // Navigation Actions
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = null;
        AbstractFragment fragment = null;

        // Stored for every item, including the ones that only send a command, so the reply handler
        // knows which item asked.
        selectedMenuItem = item;
        switch (item.getItemId()) {
            case R.id.item_main:
                transaction = manager.beginTransaction();
                fragment = ControlFragment.newInstance(Application.getAppContext());
                break;
            case R.id.item_setting:
                transaction = manager.beginTransaction();
                fragment = SettingFragment.newInstance(Application.getAppContext());
                break;
            case R.id.item_adv_setting:
                transaction = manager.beginTransaction();
                fragment = AdvancedSettingFragment.newInstance(Application.getAppContext());
                break;
            case R.id.item_application:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;

            case R.id.item_to_mode_load:
                // Command 25 only asks for data; the dialog opens later, when the reply arrives
                // through receivedData.
                sendData((byte) 25, new byte[0]);
                break;
            case R.id.item_get_immob_manuf:
                sendData((byte) 25, new byte[0]);
                break;
            case R.id.item_close_app:
                logout(true);
                break;
            case R.id.item_search:
                logout(false);
                break;
            default:
                break;
        }

        // Only fragment items replace the content
        if (transaction != null) {
            transaction.replace(R.id.fragment_content, fragment);
            transaction.commit();

            item.setChecked(true);
            setTitle(item.getTitle());
        }

        // The drawer closes for every item, even ones with no matching case.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem connectItem = menu.findItem(R.id.menu_connect),
                disconnectItem = menu.findItem(R.id.menu_disconnect);

        // connected is read once, when the menu is built; onResume and state events call
        // invalidateOptionsMenu to rebuild it.
        if (connected) {
            connectItem.setVisible(false);
            disconnectItem.setVisible(true);
        } else {
            connectItem.setVisible(true);
            disconnectItem.setVisible(false);
        }

        final int state;
        // The header text and the two device items follow isReady rather than connected, so a link
        // that is connected but not ready shows the disconnected string and hides both items.
        if (isReady()) {
            state = R.string.connect;
            loadModeItem.setVisible(true);
            immobManufItem.setVisible(true);
        } else {
            state = R.string.disconnected;
            loadModeItem.setVisible(false);
            immobManufItem.setVisible(false);
        }
        setConnectionStateText(state);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home button logs out with false instead of going back.
                logout(false);
                break;
            case R.id.menu_connect:
                // Both connect actions do nothing while the service is unbound.
                if (service != null) {
                    service.userConnect();
                }
                break;
            case R.id.menu_disconnect:
                if (service != null) {
                    service.userDisconnect();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // An empty result array counts as a denial. Only the first entry is checked, which
                // matches the single permission requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (HelpMethods.isNetworkAvailable(getBaseContext())) {
                        Intent intent = new Intent(this, DownloadService.class);
                        // Uses the manufactureData field, which is set when the last manufacture
                        // reply was parsed.
                        intent.putExtra("manufacture", manufactureData);
                        startService(intent);
                    } else {
                        Toast.makeText(getBaseContext(),
                                Application.getAppContext().getString(R.string.text_title_internet_error),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(),
                            Application.getAppContext().getString(R.string.text_error_download_service_permission),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sessionManager.isLoggedIn()) {
            // Rebuilding the menu runs onCreateOptionsMenu again, which refreshes the connect
            // items and the header state text.
            invalidateOptionsMenu();
        }
    }

    /**
     * Sticky, so the last posted event is also delivered on registration. Base handling runs
     * first. A "file" event prompts only while the immobilizer is armed and a file is present.
     * Confirming stores the file and its manufacture data, sets "internet" and sends command 24;
     * cancelling clears the service's update file.
     */
    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onServiceUpdateEvent(ServiceUpdateEvent event) {
        super.onServiceUpdateEvent(event);
        switch (event.getAction()) {
            case "gat_disconnected":
            case "dev_state":
                invalidateOptionsMenu();
                break;
            case "file":
                // The service must be bound when a "file" event arrives, because it is used here
                // without a check.
                if (service.isInNormalMode() && event.getUpdateFile() != null) {
                    // Shown with the tag "Update" so onInit can find it again and reattach
                    // updateListener after recreation.
                    StartInternetUpdateDialog.newInstance(event.getUpdateFile(),
                            event.getManufactureData(), updateListener)
                            .show(getFragmentManager(), "Update");
                }
                break;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedData(ReceiveDateEvent eventUpdate) {
        super.receivedData(eventUpdate);
        switch (eventUpdate.getAction()) {
            case "send_message":
                break;
            case "receive_message":
                Message message = eventUpdate.getMessage();
                // Only non-null messages are handled. Each one is offered to the manufacture
                // dialog and its header goes to showStatusToast, so a reply with header 0 raises a
                // toast only if 0 has a mapped message.
                if (eventUpdate.getMessage() != null) {
                    showManufactureDialog(eventUpdate.getMessage());
                    showStatusToast(HelpMethods.bytesToUnsignedShort(message.getHeaderBytes()));
                }
                break;
            case "type_error":
                break;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }
}
