/*
 * Shows the app preferences from R.xml.preferences with padding around the list. It keeps the
 * emailAddress preference's summary equal to its stored value, both when the screen opens and
 * after each change.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ca.caltedor.meescan.c84068422.R;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Read once, when the fragment is constructed, from the application context.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

    /**
     * Registers this class as the listener and sends one change with the stored value, so the
     * summary is right before any edit; a missing value shows as an empty summary.
     */
    private void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(this);
        onPreferenceChange(preference, preferences.getString(preference.getKey(), ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        bindSummary(findPreference("emailAddress"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        if (result != null) {
            ListView listView = (ListView) result.findViewById(android.R.id.list);
            int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.settings_horizontal_padding);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.settings_vertical_padding);
            listView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
        return result;
    }

    /**
     * Copies the new value into the summary and returns true so the change is kept.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value.toString();
        preference.setSummary(stringValue);
        return true;
    }
}
