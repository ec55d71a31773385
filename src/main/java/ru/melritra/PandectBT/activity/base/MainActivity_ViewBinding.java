/*
 * Binds MainActivity's drawer, navigation view and toolbar from the given root view by id and
 * expected type, after the superclass binds its own fields. unbind clears the same three fields
 * again.
 */
package ru.melritra.PandectBT.activity.base;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.internal.Utils;

import com.google.android.material.navigation.NavigationView;

import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.activity.AbstractSupportBluetoothServiceActivity_ViewBinding;

public class MainActivity_ViewBinding extends AbstractSupportBluetoothServiceActivity_ViewBinding {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        super(target, source);
        this.target = target;

        target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawer'", DrawerLayout.class);
        target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigationView, "field 'navigationView'", NavigationView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // target is nulled on the first unbind, so a second call throws. This class clears its own
        // fields before the superclass unbinds the fields it set.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.drawer = null;
        target.navigationView = null;
        target.toolbar = null;

        super.unbind();
    }
}
