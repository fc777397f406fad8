/*
 * Builds the main navigation drawer screen and starts the two background services. It shows the
 * user's own advertiser profile as the drawer account, adds sections for people nearby, favorites,
 * blocked people and notifications, then settings and help. It refreshes the account when the
 * advertiser preference changes or the profile screen returns OK. It also asks for Bluetooth to be
 * enabled each time it resumes. Request code 1 is the profile screen and 2 is the Bluetooth enable
 * prompt; closing with Bluetooth refused finishes the activity.
 */
package android.nearby;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.nearby.model.Advertiser;
import android.nearby.model.BlockedPerson;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;
import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;

/**
 * 
 * <b>功能描述：</b>主界面
 */

public class MainActivity extends MaterialNavigationDrawer implements SharedPreferences.OnSharedPreferenceChangeListener, MaterialAccountListener
{
    private static void log(String message)
    {
    }

    /**
     * Maps the avatar's ordinal to a drawable named from 1 up, for example ordinal 0 to
     * person_avatar_1. It falls back to the default avatar when the advertiser is null or no
     * drawable has that name.
     */
    private int getAvatarResId(Advertiser advertiser)
    {
        int resId = R.drawable.person_avatar_default;

        if (null != advertiser)
        {
            resId = getResources().getIdentifier(
                "person_avatar_" + (advertiser.getAvatar().ordinal() + 1), "drawable", getPackageName());
            resId = (resId != 0) ? resId : R.drawable.person_avatar_default;
        }

        return resId;
    }

    // ////////////////////////////////////////////////////////////////////////
    // OnSharedPreferenceChangeListener
    // ////////////////////////////////////////////////////////////////////////

    private SharedPreferences preferences;

    private void registerPreferenceListener()
    {
        log("registerOnSharedPreferenceChangeListener");

        if (null == preferences)
        {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        // The preferences object is kept so the change callback can check that a change came from
        // the same object and onDestroy can unregister.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPreferenceListener()
    {
        log("unregisterOnSharedPreferenceChangeListener");

        if (null != preferences)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        log("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences + ", key:" + key);

        // Only the advertiser key from the registered preferences refreshes the account; other
        // keys and other preference files are ignored.
        if (sharedPreferences == preferences)
        {
            if ("advertiser".equals(key))
            {
                updateAccount();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // MaterialAccount
    // ////////////////////////////////////////////////////////////////////////

    private MaterialAccount account;

    private void addMaterialAccount()
    {
        log("addMaterialAccount");

        // Without advertising support the header shows no name or subtitle and the default avatar,
        // and no account listener is set, so the profile screen cannot be opened from it.
        boolean advertisingSupported = MainService.isAdvertisingSupported(getApplicationContext());
        Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());
        // With no advertiser yet, no account is created; updateAccount adds one later.
        if (null != advertiser)
        {
            Resources resources = getResources();

            String accountName = advertisingSupported ? advertiser.getMacAddress().toUpperCase() : null;
            String accountSubtitle = advertisingSupported ? advertiser.getPersonalDescription() : null;
            int profileDrawable = advertisingSupported ? getAvatarResId(advertiser) : R.drawable.person_avatar_default;
            int backgroundDrawable = R.drawable.account_background;

            account = new MaterialAccount(resources, accountName, accountSubtitle, profileDrawable, backgroundDrawable);
            addAccount(account);

            if (advertisingSupported)
            {
                setAccountListener(this);
            }
        }
    }

    private void updateAccount()
    {
        log("updateMaterialAccount");

        boolean advertisingSupported = MainService.isAdvertisingSupported(getApplicationContext());
        Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());
        // No account was created while there was no advertiser; it is added once there is one.
        if (null == account)
        {
            // addMaterialAccount reads the advertiser again, so it still adds nothing when there
            // is none.
            addMaterialAccount();
        }
        else if (null != advertiser)
        {
            account.setTitle(advertisingSupported ? advertiser.getMacAddress().toUpperCase() : null);
            account.setSubTitle(advertisingSupported ? advertiser.getPersonalDescription() : null);
            account.setPhoto(advertisingSupported ? getAvatarResId(advertiser) : R.drawable.person_avatar_default);
            // Setting fields alone does not redraw the drawer header; this call makes the change
            // visible.
            notifyAccountDataChanged();
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // MaterialSection
    // ////////////////////////////////////////////////////////////////////////

    private void addSections()
    {
        log("addMaterialSections");

        // Two PeopleFragment instances are used: one with no arguments for people nearby, and one
        // with favorite set to true for favorite friends.
        PeopleFragment peopleNearbyFragment = new PeopleFragment();
        PeopleFragment favoriteFriendsFragment = new PeopleFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("favorite", true);
        favoriteFriendsFragment.setArguments(arguments);
        BlockedPeopleFragment blockedPeopleFragment = new BlockedPeopleFragment();
        MaterialSection peopleNearbySection = newSection(getString(R.string.section_title_people_nearby),
            R.drawable.ic_section_people_nearby, peopleNearbyFragment);
        peopleNearbySection.setSectionColor(getResources().getColor(R.color.color_primary_green));
        MaterialSection favoriteFriendsSection = newSection(getString(R.string.section_title_favorite_friends),
            R.drawable.ic_section_favorite_friends, favoriteFriendsFragment);
        favoriteFriendsSection.setSectionColor(getResources().getColor(R.color.color_primary_green));
        MaterialSection blockedPeopleSection = newSection(getString(R.string.section_title_blocked_people),
            R.drawable.ic_section_blocked_people, blockedPeopleFragment);
        blockedPeopleSection.setSectionColor(getResources().getColor(R.color.section_blocked_color));
        MaterialSection notificationsSection = newSection(getString(R.string.section_title_notifications),
            R.drawable.ic_section_notifications, new Intent(this, NotificationsActivity.class));

        MaterialSection settingsSection = newSection(getString(R.string.section_title_settings), new Intent(this,
            SettingsActivity.class));
        MaterialSection helpSection = newSection(getString(R.string.section_title_help), new Intent(this, HelpActivity.class));

        // Sections appear in the order they are added, and the divisor separates settings and help
        // from the people and notification sections.
        addSection(peopleNearbySection);
        addSection(favoriteFriendsSection);
        addSection(blockedPeopleSection);
        addSection(notificationsSection);
        addDivisor();
        addSection(settingsSection);
        addSection(helpSection);
    }

    private boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return ((null != bluetoothAdapter) && bluetoothAdapter.isEnabled());
    }

    // ////////////////////////////////////////////////////////////////////////
    // Activity
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public void init(Bundle savedInstanceState)
    {
        log("init");

        // Set before any sections are added; init runs once, when the drawer is built.
        setBackPattern(BACKPATTERN_BACK_TO_FIRST);

        registerPreferenceListener();
        addMaterialAccount();
        addSections();

        // Both services are started, not just bound, through the application context, so they keep
        // running independently of this activity.
        getApplicationContext().startService(new Intent(getApplicationContext(), MainService.class));
        getApplicationContext().startService(new Intent(getApplicationContext(), BluetoothChatService.class));
    }

    @Override
    public void onAccountOpening(MaterialAccount materialAccount)
    {
        log("onAccountOpening -- materialAccount:" + materialAccount);

        Advertiser me = MainService.getAdvertiser(getApplicationContext());
        Intent intent = new Intent(this, ProfileActivity.class);
        // The user's own advertiser is wrapped as a BlockedPerson keyed by the Base64 form of its
        // address, the same key format used elsewhere for person lookups. It is passed under the
        // class name as the extra key.
        intent.putExtra(BlockedPerson.class.getName(), new BlockedPerson(Base64.encodeToString(me.getMacAddress()
            .getBytes(), Base64.DEFAULT), null, me, Integer.MAX_VALUE, System.currentTimeMillis(), false, false, false,
            false));
        // Request code 1 tells onActivityResult to refresh the account if the profile screen
        // returns RESULT_OK.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onChangeAccount(MaterialAccount materialAccount)
    {
        log("onChangeAccount -- materialAccount:" + materialAccount);
    }

    @Override
    protected void onDestroy()
    {
        log("onDestroy");

        // Matches the registration made in init(Bundle).
        unregisterPreferenceListener();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 1:
                // Any other result from the profile screen leaves the account as it was.
                if ((Activity.RESULT_OK == resultCode))
                {
                    updateAccount();
                }
                break;

            case 2:
                if (Activity.RESULT_OK == resultCode)
                {
                    // When Bluetooth was enabled the menu is rebuilt and the account refreshed.
                    invalidateOptionsMenu();
                    updateAccount();
                }
                else
                {
                    log("BT not enabled");

                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();

                    // Refusing to enable Bluetooth closes the main screen.
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If BT is not on, request that it be enabled
        if (!isBluetoothEnabled())
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 2);
        }
    }

}
