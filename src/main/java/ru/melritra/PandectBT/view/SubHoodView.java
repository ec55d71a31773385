/*
 * Fills the sub-hood module slot the same way RadioRelayView fills a relay slot: bind picks the
 * primary button's text, background and action from the module's online flag and the tethering
 * state, and shows the firmware button only for an online module with its secondary flag set.
 * Clicks go to the ISubHoodSelected listener, which the handlers call directly, so setListener
 * must run before any click.
 */
package ru.melritra.PandectBT.view;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.SubHoodModule;
import ru.melritra.PandectBT.R;

public class SubHoodView {

    LinearLayout container;
    private Button primaryButton;
    private Button firmwareButton;
    private ISubHoodSelected listener;

    public SubHoodView(View view, int containerId, int primaryButtonId, int firmwareButtonId) {
        container = (LinearLayout) view.findViewById(containerId);
        this.primaryButton = (Button) view.findViewById(primaryButtonId);
        this.firmwareButton = (Button) view.findViewById(firmwareButtonId);

        // The firmware button background is set once here, since bind changes just its visibility,
        // text and handler.
        this.firmwareButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
    }

    /**
     * Each call replaces the click handlers, so the tethering value captured here decides what the
     * next click does.
     */
    public void bind(final SubHoodModule subHood, final boolean tethering) {
        container.setVisibility(View.VISIBLE);
        // An online module gets the tethering toggle and possibly the firmware button.
        if (subHood.isOnline()) {
            if (tethering) {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_sub_hood_off_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_alarm_state));
            } else {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_sub_hood_on_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tethering) {
                        listener.onTetheringOff();
                    } else {
                        listener.onTetheringOn();
                    }
                }
            });
            // The firmware button needs both the online flag and the secondary flag; every other
            // case hides it.
            if (subHood.isSecondaryFlag()) {
                firmwareButton.setVisibility(View.VISIBLE);
                firmwareButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_firmware));
                firmwareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onFirmwareRequested();
                    }
                });
            } else {
                firmwareButton.setVisibility(View.GONE);
            }
        } else {
            // An offline module never shows the firmware button, whatever its secondary flag.
            firmwareButton.setVisibility(View.GONE);
            if (tethering) {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_sub_hood_off_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_alarm_state));
            } else {
                // Not tethering and offline: the button is labelled as adding the module, but its
                // click below still calls onTetheringOn, since the interface has no separate add
                // callback.
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_sub_hood_add));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tethering) {
                        listener.onTetheringOff();
                    } else {
                        listener.onTetheringOn();
                    }
                }
            });
        }
    }

    public void setListener(ISubHoodSelected listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the slot's buttons; there is one module, so none of them takes an index.
     */
    public interface ISubHoodSelected {
        void onTetheringOn();
        void onTetheringOff();
        void onFirmwareRequested();
    }
}
