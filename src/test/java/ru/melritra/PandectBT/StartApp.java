/*
 * Shows, without asserting anything, what the device search screen lists after the FakeImmobilizer
 * advertises once: it prints a count line, then one line per row with name, address and signal
 * strength.
 */
package ru.melritra.PandectBT;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.melritra.PandectBT.activity.search.ActivityConnect;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

/** The start command (README "Start"): a logged-out launcher start with the stand-in advertising. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        FakeImmobilizer device = Host.device();
        ActivityConnect screen = SearchTest.start();
        // advertise() reaches only LeScanCallbacks already registered with the adapter, so it must
        // come after the screen is started.
        device.advertise();
        List<View> rows = SearchTest.rows(screen);
        System.out.println(screen.getClass().getSimpleName() + ": " + rows.size() + " device(s) found");
        for (View row : rows) {
            System.out.println(SearchTest.text(row, R.id.cardview_text_device_name) + "  "
                    + SearchTest.text(row, R.id.cardview_text_device_address) + "  "
                    + SearchTest.text(row, R.id.cardview_text_device_rssi));
        }
    }
}
