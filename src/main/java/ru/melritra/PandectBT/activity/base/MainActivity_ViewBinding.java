package ru.melritra.PandectBT.activity.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;

import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.AbstractSupportBluetoothServiceActivity_ViewBinding;

/**
 * Assigns the three views by id after the base bindings. The fields are package-private in
 * MainActivity so this class, in the same package, can set them.
 */
public class MainActivity_ViewBinding extends AbstractSupportBluetoothServiceActivity_ViewBinding {
    public MainActivity_ViewBinding(MainActivity target, View source) {
        super(target, source);

        target.drawer = Utils.c(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
        target.navigationView = Utils.c(source, R.id.navigationView, "field 'navigationView'", NavigationView.class);
        target.toolbar = Utils.c(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }
}
