/*
 * Shows the main preference screen with the app's chosen locale applied, keeping each bound
 * preference's summary in step with its stored value. onCreate sets up the action bar, inflates
 * the preferences, then binds summary listeners for the ringtone and language entries, copies the
 * PIN flag from the setting manager, and ties the ringtone entry's enabled state to its switch. A
 * language change, or a reset from the options menu, goes through Application's setting manager
 * and restarts the app only when that manager reports success. attachBaseContext and getResources
 * route resources through LocaleManager and Application, so strings follow the selected language.
 */
package ru.melritra.PandectBT.activity.base;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import ru.melritra.PandectBT.Application;
import ru.melritra.PandectBT.R;
import ru.melritra.PandectBT.helper.HelpMethods;
import ru.melritra.PandectBT.helper.LocaleManager;

public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Installs one listener that rewrites the summary on each change, then calls it once with the
     * stored string, or an empty string if none is stored, so the summary is right when the screen
     * opens. Calling the listener directly only updates the summary and writes nothing.
     */
    private static void bindSummaryToValue(Preference preference){
        Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // The value must be non-null here; its string form is what gets matched against
                // list entries or parsed as a ringtone URI.
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    // findIndexOfValue returns -1 for a value that is not among the entry values,
                    // which leaves the summary null below.
                    int index = listPreference.findIndexOfValue(stringValue);
                    // The listener runs before the new value is stored, so getValue still holds
                    // the previous value and this tells a real change from the initial bind call.
                    boolean isChanged = !listPreference.getValue().equals(stringValue);

                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);

                    // Restart only on a real, non-empty change that differs from the saved
                    // language and that saveLanguage accepted. The first call from
                    // bindSummaryToValue passes the stored value, so isChanged is normally false
                    // and no restart happens.
                    if (listPreference.getKey().equals("langType") &&
                            isChanged &&
                            !Application.getSettingManager().getLanguage().equalsIgnoreCase(stringValue) &&
                            !stringValue.equalsIgnoreCase("") &&
                            Application.getSettingManager().saveLanguage(stringValue)) {
                        HelpMethods.restartApp();
                    }


                } else if (preference instanceof RingtonePreference) {
                    // An empty string from the ringtone picker stands for the silent choice, so a
                    // fixed string resource is shown instead of a title.
                    if (TextUtils.isEmpty(stringValue)) {
                        preference.setSummary(R.string.pref_ringtone_silent);

                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));

                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.setSummary(null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        }
                    }

                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
                }
                // Returning true lets the framework persist every change, whatever summary was
                // chosen.
                return true;
            }
        };

        preference.setOnPreferenceChangeListener(summaryListener);
        summaryListener.onPreferenceChange(preference, PreferenceManager
                .getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity uses it, so resources are built with the
        // locale LocaleManager supplies.
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    public Resources getResources() {
        // Prefers the application-wide Resources when Application provides them and falls back to
        // the activity's own.
        return Application.getAppResources() != null ? Application.getAppResources() : super.getResources();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // The preferences must be inflated before setupNotificationPreferences, because its
        // findPreference lookups would otherwise return null and the calls on them would throw.
        addPreferencesFromResource(R.xml.pref_main);
        setupNotificationPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        // The superclass gets the first chance at every item; for the home button,
        // navigateUpFromSameTask runs only if the superclass did not handle it, and home is then
        // always reported as handled.
        boolean retVal = super.onMenuItemSelected(featureId, item);
        if (id == android.R.id.home) {
            if (!retVal)
                NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Clears stored settings and restarts only when clearSettings reports success; the item
        // counts as handled either way.
        if (id == R.id.menu_default) {
            if (Application.getSettingManager().clearSettings())
                HelpMethods.restartApp();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupNotificationPreferences() {
        SettingsActivity.bindSummaryToValue(findPreference("notifications_ringtone"));
        setupLanguagePreference();
        setupPinPreference();

        final RingtonePreference ringtonePreference = (RingtonePreference) findPreference("notifications_ringtone");
        SwitchPreference switchPreference = (SwitchPreference) findPreference("notifications_ringtone_state");
        // The ringtone entry's enabled state is set from the switch when the screen opens, then
        // kept in step by the listener below.
        ringtonePreference.setEnabled(switchPreference.isChecked());

        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new switch value arrives as a Boolean and becomes the ringtone entry's
                // enabled state.
                if ((Boolean) o) {
                    ringtonePreference.setEnabled(true);
                } else {
                    ringtonePreference.setEnabled(false);
                }
                return true;
            }
        });
    }

    private void setupLanguagePreference() {
        ListPreference listPreference = (ListPreference) findPreference("langType");
        // A missing value gets the default language from resources before binding, so the
        // listener's getValue().equals call has a non-null value to compare.
        if (listPreference.getValue() == null)
            listPreference.setValue(SettingsActivity.this.getString(R.string.app_default_lang));

        SettingsActivity.bindSummaryToValue(listPreference);
    }

    private void setupPinPreference() {
        SwitchPreference switchPreference = (SwitchPreference) findPreference("req_pin");
        // The PIN switch shows the setting manager's value each time the screen is built, not only
        // its own stored preference.
        switchPreference.setChecked(Application.getSettingManager().isPinRequired());
    }

    private void setupActionBar() {
        // The up button and its cancel icon are set only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel);
        }
    }
}
