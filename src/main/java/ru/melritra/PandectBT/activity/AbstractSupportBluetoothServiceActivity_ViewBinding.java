package ru.melritra.PandectBT.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.melritra.PandectBT.R;

public class AbstractSupportBluetoothServiceActivity_ViewBinding implements Unbinder {
    public AbstractSupportBluetoothServiceActivity_ViewBinding(AbstractSupportBluetoothServiceActivity activity, View view) {
        // Assigns the toolbar field that the activity marks with @BindView(R.id.toolbar).
        activity.toolbar = Utils.b(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }
}
