/*
 * ButterKnife view binding for the base Bluetooth activity: the constructor fills toolbar from the
 * given view, and unbind clears it.
 */
package ru.melritra.PandectBT.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.melritra.PandectBT.R;

public class AbstractSupportBluetoothServiceActivity_ViewBinding implements Unbinder {
    private AbstractSupportBluetoothServiceActivity target;

    public AbstractSupportBluetoothServiceActivity_ViewBinding(AbstractSupportBluetoothServiceActivity activity, View view) {
        this.target = activity;
        // The lookup is optional, so toolbar becomes null instead of throwing when the layout
        // lacks R.id.toolbar.
        activity.toolbar = Utils.findOptionalViewAsType(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        AbstractSupportBluetoothServiceActivity target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
    }
}
