/*
 * Fills one radio relay slot of a screen: an index label, an on/off switch, a primary button and a
 * firmware button, all found by id in the constructor. bind chooses the layout from bits of the
 * relay value: with the OFFSET_BASE bit set, the relay is treated as present and gets the switch,
 * a tethering toggle and, with SIZE_A set, a firmware button; without it, only the primary button
 * remains, offering to add a relay or to end tethering. User actions go to the IRadioRelaySelected
 * listener along with the relay index, and the handlers call the listener directly, so setListener
 * must run before any click.
 */
package ru.melritra.PandectBT.view;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.DTO.RadioRelay;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;

public class RadioRelayView {

    /**
     * Shown by bind and hidden by hide; the other controls sit inside it.
     */
    LinearLayout container;
    private TextView indexText;
    private SwitchCompat relaySwitch;
    private Button primaryButton;
    private Button firmwareButton;
    private IRadioRelaySelected listener;

    public RadioRelayView(View view, int containerId, int indexTextId, int switchId, int primaryButtonId,
                          int firmwareButtonId) {
        container = (LinearLayout) view.findViewById(containerId);
        this.indexText = (TextView) view.findViewById(indexTextId);
        this.relaySwitch = (SwitchCompat) view.findViewById(switchId);
        this.primaryButton = (Button) view.findViewById(primaryButtonId);
        this.firmwareButton = (Button) view.findViewById(firmwareButtonId);

        // The firmware button background is set only here, since bind changes just its visibility,
        // text and click handler.
        this.firmwareButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
    }

    /**
     * Empties the two texts only; visibility and listeners from the last bind stay in place.
     */
    public void clear() {
        indexText.setText("");
        primaryButton.setText("");
    }

    /**
     * relayIndex is zero-based: index 0 is labelled "1", and the same zero-based value reaches the
     * listener.
     */
    public void bind(final RadioRelay radioRelay, final boolean tethering, final int relayIndex) {
        container.setVisibility(View.VISIBLE);
        this.indexText.setText(String.valueOf(relayIndex + 1));
        // A set OFFSET_BASE bit selects the installed-relay layout; otherwise the add or
        // tethering-off layout below is used.
        if (HelpMethods.isBitSet(radioRelay.getValue(), RadioRelay.OFFSET_BASE)) {
            this.relaySwitch.setVisibility(View.VISIBLE);
            // Detached first: the previous bind's listener would send this refresh back as a command.
            this.relaySwitch.setOnCheckedChangeListener(null);
            this.relaySwitch.setChecked(radioRelay.isEnabled());
            this.relaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Forwards only when the switch differs from the state captured at bind; e.g.
                    // with an enabled relay, switching off calls onRelayOff, but switching back on
                    // before the next bind sends nothing.
                    if (checked != radioRelay.isEnabled()) {
                        if (checked) {
                            listener.onRelayOn(relayIndex);
                        } else {
                            listener.onRelayOff(relayIndex);
                        }
                    }
                }
            });
            // While tethering, the button offers to turn it off on the alarm background; otherwise
            // it offers to turn it on.
            if (tethering) {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_off_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_alarm_state));
            } else {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_on_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // tethering is the value captured at bind, so a click acts on that state until
                    // bind runs again.
                    if (tethering) {
                        listener.onTetheringOff();
                    } else {
                        listener.onTetheringOn(relayIndex);
                    }
                }
            });
            // The firmware button appears only when the SIZE_A bit is also set.
            if (HelpMethods.isBitSet(radioRelay.getValue(), RadioRelay.SIZE_A)) {
                firmwareButton.setVisibility(View.VISIBLE);
                firmwareButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_firmware));
                firmwareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onFirmwareRequested(relayIndex);
                    }
                });
            }else {
                firmwareButton.setVisibility(View.GONE);
            }
        } else {
            // Without an installed relay, the switch and firmware button are hidden and only the
            // primary button is offered.
            this.relaySwitch.setVisibility(View.GONE);
            firmwareButton.setVisibility(View.GONE);
            if (tethering) {
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_off_tethering));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_alarm_state));
            } else {
                // Not tethering and no relay: the button offers to add one and calls onAddRelay.
                primaryButton.setText(Application.getAppContext().getString(R.string.text_menu_rele_add_relay));
                primaryButton.setBackground(ContextCompat.getDrawable(Application.getAppContext(), R.drawable.button_normal_state));
            }
            primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tethering) {
                        listener.onTetheringOff();
                    } else {
                        listener.onAddRelay();
                    }
                }
            });
        }
    }

    public void setListener(IRadioRelaySelected listener) {
        this.listener = listener;
    }

    public void hide() {
        // Hides the whole slot; bind shows it again.
        container.setVisibility(View.GONE);
    }

    /**
     * Callbacks for user actions on a slot; those taking relayIndex get the zero-based index
     * passed to bind.
     */
    public interface IRadioRelaySelected {
        void onTetheringOn(int relayIndex);
        void onTetheringOff();
        void onRelayOn(int relayIndex);
        void onRelayOff(int relayIndex);
        void onAddRelay();
        void onFirmwareRequested(int relayIndex);
    }
}
