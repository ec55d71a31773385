package ru.melritra.PandectBT;

import static org.junit.Assert.*;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.melritra.PandectBT.activity.base.MainActivity;
import ru.melritra.PandectBT.stub.FakeImmobilizer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Test
    public void connectsAndShowsTheDevice() {
        FakeImmobilizer device = Host.device();
        MainActivity main = Host.connectedMain().get();
        assertTrue(device.isConnected());
        assertTrue(device.commands.contains(23));
        assertTrue(main.isReady());
        assertEquals(1, main.getConnectionState());
        com.google.android.material.navigation.NavigationView nav = main.findViewById(R.id.navigationView);
        assertEquals(Host.NAME, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_device_name1)).getText().toString());
        System.out.println(((TextView) nav.getHeaderView(0).findViewById(R.id.connectionState)).getText());
    }
}
