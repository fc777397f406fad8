/*
 * Shows one person's alias and entry and exit notification settings on a preference screen, and
 * writes the user's changes back to the person content provider by MAC address. The person comes
 * from a serialized extra on the launching intent. onCreate shows it once. Between onResume and
 * onPause a content observer watches the person URI and reloads the person off the main thread,
 * then redraws the summary and checkboxes. Each change that updates at least one row sets
 * RESULT_OK on the activity, so a caller that started it for a result can tell that data changed.
 */
package android.nearby;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.nearby.util.ContextAsyncTask;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.data.PersonValuesBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jenzz.materialpreference.CheckBoxPreference;

import java.lang.ref.WeakReference;

public class AliasAndNotificationsSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The posted transaction runs on a later main-loop turn, after onCreate has returned. The
        // fragment fills android.R.id.content, so no layout is set here. savedInstanceState is not
        // checked, so every creation replaces any restored fragment with a new one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
            }
        });
    }

    /**
     * Handles clicks for all three preferences itself. The person field holds the last person
     * shown, and its MAC address picks the row that every update writes.
     */
    public static final class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        /**
         * Every column the cursor getters read in loadPerson must be listed here.
         */
        private static final String[] PROJECTION = {"_id", "mac_address", "alias", "advertiser", "rssi", "person__current_time_millis", "favorite", "block", "notify_on_entry", "notify_on_exit"};
        private BlockedPerson person;
        private AliasObserver observer;
        private com.jenzz.materialpreference.Preference aliasPreference;
        private CheckBoxPreference notifyOnEntryPreference;
        private CheckBoxPreference notifyOnExitPreference;

        /**
         * Runs on the background thread of refreshPerson. It matches rows whose MAC address equals
         * the given person's and builds the result from the first matching row. It returns null
         * when the context has been collected or no row matches.
         */
        private BlockedPerson loadPerson(WeakReference<Context> contextRef, BlockedPerson person) {
            BlockedPerson result = null;
            Context context = contextRef.get();
            PersonSelection selection = new PersonSelection();
            selection.whereMacAddressIn(new String[]{person.getMacAddress()});
            if (context != null) {
                PersonCursor cursor = selection.query(context.getContentResolver(), PROJECTION, null);
                // On a fresh cursor, moveToNext lands on the first row, so any further rows with
                // the same MAC address are ignored.
                if (cursor.moveToNext()) {
                    // The stored advertiser column is Base64-decoded and passed through
                    // Native.decodeAdvertiser before the BlockedPerson is built.
                    result = new BlockedPerson(cursor.getMacAddress(), cursor.getAlias(), Native.decodeAdvertiser(context.getApplicationContext(), Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)), cursor.getRssi(), cursor.getCurrentTimeMillis(), cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor.isNotifyOnExit());
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
            return result;
        }

        /**
         * The observer instance is kept after unregistering, so the next registerObserver call
         * reuses it with the person it was first built with.
         */
        private void unregisterObserver() {
            if (observer != null) {
                getActivity().getContentResolver().unregisterContentObserver(observer);
            }
        }

        private void showPerson(BlockedPerson person) {
            // A missing person, such as an intent without the extra, fails here rather than
            // leaving the preferences blank.
            if (person == null) {
                throw new RuntimeException();
            } else {
                this.person = person;
                // Without an alias, show the decoded MAC address instead
                aliasPreference.setSummary(TextUtils.isEmpty(person.getAlias()) ? new String(Base64.decode(person.getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase() : person.getAlias());
                notifyOnEntryPreference.setChecked(person.isNotifyOnEntry());
                notifyOnExitPreference.setChecked(person.isNotifyOnExit());
            }
        }

        /**
         * The observer is built only once, so a person passed on a later resume is ignored.
         * Passing false means changes to descendant URIs are not delivered, only changes to the
         * content URI itself.
         */
        private void registerObserver(BlockedPerson person) {
            // The Handler is created here on the main thread, so onChange, and with it the start
            // of refreshPerson's task, runs on the main thread.
            if (observer == null) {
                observer = new AliasObserver(new Handler(), person);
            }
            getActivity().getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false, observer);
        }

        /**
         * Reloads off the main thread. A null result leaves the screen unchanged, because
         * showPerson throws on null.
         */
        private void refreshPerson(BlockedPerson person) {
            // The task is built with the activity and receives a Context in both doInBackground
            // and onPostExecute. Only the person's MAC address reaches the query.
            new ContextAsyncTask<BlockedPerson, Void, BlockedPerson, Context>(getActivity()) {
                @Override
                protected BlockedPerson doInBackground(Context context, BlockedPerson... params) {
                    return loadPerson(new WeakReference<>(context), params[0]);
                }

                @Override
                protected void onPostExecute(Context context, BlockedPerson blockedPerson) {
                    if (blockedPerson != null) {
                        showPerson(blockedPerson);
                    }
                }
            }.execute(person);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Each key string must name a preference of the cast type in this XML. Otherwise
            // findPreference returns null and the listener setup below throws.
            addPreferencesFromResource(R.xml.alias_and_notifications_settings);
            aliasPreference = (com.jenzz.materialpreference.Preference) findPreference(getString(R.string.pref_key_alias));
            notifyOnEntryPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_notify_on_entry));
            notifyOnExitPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_notify_on_exit));
            aliasPreference.setOnPreferenceClickListener(this);
            notifyOnEntryPreference.setOnPreferenceClickListener(this);
            notifyOnExitPreference.setOnPreferenceClickListener(this);
            // This must come after the three lookups, because showPerson writes to those
            // preference fields.
            showPerson((BlockedPerson) getActivity().getIntent().getSerializableExtra(BlockedPerson.class.getName()));
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with the registration in onResume, so no reloads are queued
            // while the fragment is paused.
            unregisterObserver();
            super.onPause();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if (getString(R.string.pref_key_alias).equals(key)) {
                // Uses the same fallback as the summary in showPerson, so the dialog opens with
                // the text the user currently sees.
                String alias = TextUtils.isEmpty(person.getAlias()) ? new String(Base64.decode(person.getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase() : person.getAlias();
                // The value is passed as both hint and prefilled input. The callback runs only
                // when the user confirms the dialog.
                EditText editText = new MaterialDialog.Builder(getActivity()).title(R.string.pref_set_alias).content(R.string.pref_alias).input(alias, alias, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Updates the alias of every row with this MAC address. If the provider
                        // notifies PersonContract.CONTENT_URI, the registered observer reloads the
                        // person and the summary shows the new alias.
                        if (new PersonValuesBuilder().setAlias(input.toString()).update(getActivity().getContentResolver(), new PersonSelection().whereMacAddressIn(new String[]{person.getMacAddress()})) != 0) {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                    }
                }).show().getInputEditText();
                // Moves the cursor to the end of the prefilled text so typing appends to it.
                editText.setSelection(editText.getText().length());
            } else if (getString(R.string.pref_key_notify_on_entry).equals(key)) {
                // Stores the checkbox's current checked state for this MAC address, and sets
                // RESULT_OK only when a row changed.
                if (new PersonValuesBuilder().setNotifyOnEntry(notifyOnEntryPreference.isChecked()).update(getActivity().getContentResolver(), new PersonSelection().whereMacAddressIn(new String[]{person.getMacAddress()})) != 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
            } else if (getString(R.string.pref_key_notify_on_exit).equals(key)) {
                if (new PersonValuesBuilder().setNotifyOnExit(notifyOnExitPreference.isChecked()).update(getActivity().getContentResolver(), new PersonSelection().whereMacAddressIn(new String[]{person.getMacAddress()})) != 0) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
            }
            // Returning false does not consume the click, so the default preference click handling
            // still runs.
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The extra only matters on the first resume. After that, registerObserver keeps the
            // observer it already built.
            registerObserver((BlockedPerson) getActivity().getIntent().getSerializableExtra(BlockedPerson.class.getName()));
        }

        /**
         * Holds the person it was built with and reloads that same person on every change.
         */
        private final class AliasObserver extends ContentObserver {
            private BlockedPerson person;

            public AliasObserver(Handler handler, BlockedPerson person) {
                super(handler);
                this.person = person;
            }

            @Override
            public void onChange(boolean selfChange) {
                // Any change under the person content URI reloads this one person.
                refreshPerson(person);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
