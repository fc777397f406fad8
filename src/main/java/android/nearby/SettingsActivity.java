/*
 * Shows the app's settings: the activity posts a SettingsFragment into its content area, and the
 * fragment binds checkboxes for visibility, chat, sound and vibration plus a licenses entry and a
 * version line. Chat, sound and vibrate clicks are written to the default shared preferences,
 * while a visibility click is handed to MainService. While the fragment is resumed, a
 * shared-preference listener redraws every checkbox from the stored values whenever any key
 * changes. The preferences field is first assigned when onResume registers that listener, before
 * any click can reach onPreferenceClick.
 */
package android.nearby;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.jenzz.materialpreference.CheckBoxPreference;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.MITLicense;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示向上箭头
        // Posted to the Handler, so the fragment is attached after onCreate returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new SettingsFragment())
                        .commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the settings screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment holding the preference widgets: it writes clicked values out and, while resumed,
     * redraws every checkbox from storage when anything changes.
     */
    public static final class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        private CheckBoxPreference visiblePref;
        private CheckBoxPreference chatPref;
        private CheckBoxPreference soundPref;
        private CheckBoxPreference vibratePref;
        private com.jenzz.materialpreference.Preference licensesPref;
        private com.jenzz.materialpreference.Preference versionPref;

        /**
         * Default shared preferences of the application, fetched by registerListener on its first
         * call and reused afterwards.
         */
        private SharedPreferences preferences;

        /**
         * When advertising is supported, visibility is read from the "advertising" key, not from
         * its own preference key, and chat from its own key, both defaulting to true. Otherwise
         * both are locked: visibility off and chat on. Sound and vibrate default to true, and the
         * version line is formatted from a string resource.
         */
        private void updatePreferences() {
            if (MainService.isAdvertisingSupported(getActivity().getApplicationContext())) {
                visiblePref.setChecked(preferences.getBoolean("advertising", true));
                chatPref.setChecked(preferences.getBoolean(getString(R.string.pref_key_allow_people_nearby_chat_with_me), true));
            } else {
                visiblePref.setChecked(false);
                visiblePref.setEnabled(false);
                chatPref.setChecked(true);
                chatPref.setEnabled(false);
            }
            versionPref.setSummary(getString(R.string.pref_version_format, "1.0.7"));
            soundPref.setChecked(preferences.getBoolean(getString(R.string.pref_key_sound), true));
            vibratePref.setChecked(preferences.getBoolean(getString(R.string.pref_key_vibrate), true));
        }

        /**
         * Fetches the preferences on the first call only; the listener is added on every resume
         * and removed in onPause.
         */
        private void registerListener() {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            }
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Does nothing if registerListener has never run.
         */
        private void unregisterListener() {
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        private void showLicenses() {
            Notices notices = new Notices();
            notices.addNotice(new Notice("MaterialNavigationDrawer",
                    "https://github.com/pmarsh/MaterialNavigationDrawer", "Peter Marsh", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Material Ripple Layout",
                    "https://github.com/lgrant/material-ripple", "Copyright 2015 Lena Grant", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Android-Rate",
                    "https://github.com/tholt/Android-Rate", "Copyright (c) 2014 Tom Holt", new MITLicense()));
            notices.addNotice(new Notice("RecyclerView Animators",
                    "https://github.com/greenleaf/recyclerview-animators", "Copyright 2015 Greenleaf", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("CircularImageView",
                    "https://github.com/rbyrne/CircularImageView", "Copyright (c) 2014 Rosa Byrne", new MITLicense()));
            notices.addNotice(new Notice("Material-ish Progress",
                    "https://github.com/dvance/materialish-progress", "Copyright 2014 Dan Vance", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Android-ObservableScrollView",
                    "https://github.com/mhale/Android-ObservableScrollView", "Copyright 2014 Mia Hale", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Nine Old Androids",
                    "https://github.com/OwenPike/NineOldAndroids", "Copyright 2012 Owen Pike", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Android - MaterialPreference",
                    "https://github.com/ncole/Android-MaterialPreference", "Copyright (c) 2015 Nina Cole", new MITLicense()));
            notices.addNotice(new Notice("Material Dialogs",
                    "https://github.com/bfarr/material-dialogs", "Copyright (c) 2015 Ben Lee Farr", new MITLicense()));
            notices.addNotice(new Notice("Crouton",
                    "https://github.com/cward/Crouton", "Copyright 2012 - 2014 Carl Ward", new ApacheSoftwareLicense20()));
            new LicensesDialog.Builder(getActivity()).setNotices(notices).setIncludeOwnLicense(true).build().show();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must load the XML first: every findPreference below depends on it, and each cast
            // assumes the XML declares that key with the matching material preference type.
            addPreferencesFromResource(R.xml.main_settings);
            visiblePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_visible_in_people_nearby));
            chatPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_allow_people_nearby_chat_with_me));
            soundPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_sound));
            vibratePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_vibrate));
            licensesPref = (com.jenzz.materialpreference.Preference) findPreference(getString(R.string.pref_key_open_source_licenses));
            versionPref = (com.jenzz.materialpreference.Preference) findPreference(getString(R.string.pref_key_build_version));
            // The version entry gets no click listener; it only displays a summary.
            visiblePref.setOnPreferenceClickListener(this);
            chatPref.setOnPreferenceClickListener(this);
            soundPref.setOnPreferenceClickListener(this);
            vibratePref.setOnPreferenceClickListener(this);
            licensesPref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onPause() {
            unregisterListener();
            super.onPause();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Stores the checkbox's current checked state under the clicked key for chat, sound
            // and vibrate. Visibility is passed to MainService.setAdvertisingEnabled instead, and
            // the licenses entry opens the dialog.
            String key = preference.getKey();
            if (getString(R.string.pref_key_visible_in_people_nearby).equals(key)) {
                MainService.setAdvertisingEnabled(getActivity().getApplicationContext(), visiblePref.isChecked());
            } else if (getString(R.string.pref_key_allow_people_nearby_chat_with_me).equals(key)) {
                preferences.edit().putBoolean(key, chatPref.isChecked()).apply();
            } else if (getString(R.string.pref_key_sound).equals(key)) {
                preferences.edit().putBoolean(key, soundPref.isChecked()).apply();
            } else if (getString(R.string.pref_key_vibrate).equals(key)) {
                preferences.edit().putBoolean(key, vibratePref.isChecked()).apply();
            } else if (getString(R.string.pref_key_open_source_licenses).equals(key)) {
                showLicenses();
            }

            // Returning false leaves the click unconsumed, so the preference's normal click
            // handling still runs.
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered before the values are loaded, so a change arriving after
            // this point still redraws the screen.
            registerListener();//监听首选项变化接口
            updatePreferences();//更新首选项
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts only to the instance it registered on. Any key change, including the writes
            // made by onPreferenceClick, refreshes all checkboxes.
            if (sharedPreferences == preferences) {
                updatePreferences();
            }
        }

    }

}
