/*
 * Covers MainActivity's drawer and sections, SettingsActivity, HelpActivity and the ad banner on
 * three screens under Robolectric. Most tests start the services through Device and build the
 * activity with setup. Views are found by their text with Screens.withText on the window's root
 * view. Navigation is checked through the next started activity the shadow recorded. Device.idle
 * follows each action so work posted by a click or broadcast has run before asserting, and
 * tearDown shuts the Device down.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.nearby.model.Advertiser;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.jenzz.materialpreference.CheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, settings, help and the ads banner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * Root of the window's view tree, so searches reach views outside the content area as well.
     */
    private View window(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private void tapSection(MainActivity main, int title) {
        // Clicks the view showing the section title, then idles so the resulting fragment change
        // or activity start has happened.
        Screens.withText(window(main), main.getString(title)).performClick();
        Device.idle();
    }

    /**
     * Counts AdView instances in the subtree recursively. The loop condition ends at once for
     * views that are not ViewGroups.
     */
    private static int ads(View view) {
        int count = view instanceof AdView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += ads(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * Depth-first search returning the first WebView found, or null when the subtree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void appStartsAndShowsTheDrawer() {
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();

        // The account row shows the device's own address: DeviceApplication.ADDRESS lower-cased,
        // passed through Native.getMac, then upper-cased. The first child of its parent is the
        // avatar image, expected to be created from the default avatar drawable.
        String ownMac = Native.getMac(device.app, DeviceApplication.ADDRESS.toLowerCase()).toUpperCase();
        ViewGroup account = (ViewGroup) Screens.withText(window(main), ownMac).getParent();
        assertEquals(R.drawable.person_avatar_default, shadowOf(((android.widget.ImageView) account.getChildAt(0))
                .getDrawable()).getCreatedFromResId());
        assertTrue(Screens.withText(window(main), "Hello!") != null);
        for (int id : new int[] {R.string.section_title_people_nearby, R.string.section_title_favorite_friends,
                R.string.section_title_blocked_people, R.string.section_title_notifications,
                R.string.section_title_settings, R.string.section_title_help}) {
            assertTrue(Screens.withText(window(main), main.getString(id)) != null);
        }
        // The people-nearby section is the one opened at start: it titles the activity and its
        // fragment comes first.
        assertEquals(main.getString(R.string.section_title_people_nearby), main.getTitle().toString());
        assertTrue(main.getFragmentManager().getFragments().get(0) instanceof PeopleFragment);
    }

    @Test
    public void sectionsOpenTheirScreensAndTheAccountFollowsTheProfile() {
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapSection(main, R.string.section_title_blocked_people);
        assertTrue(main.getFragmentManager().getFragments().get(0) instanceof BlockedPeopleFragment);
        tapSection(main, R.string.section_title_favorite_friends);
        // The favorite section is recognized by a true favorite argument on its fragment.
        assertTrue(main.getFragmentManager().getFragments().get(0).getArguments().getBoolean("favorite"));
        int[] titles = {R.string.section_title_notifications, R.string.section_title_settings,
                R.string.section_title_help};
        Class<?>[] screens = {NotificationsActivity.class, SettingsActivity.class, HelpActivity.class};
        // The last three sections start activities instead of changing fragments; titles[i] pairs
        // with screens[i].
        for (int i = 0; i < titles.length; i++) {
            tapSection(main, titles[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Storing advertiser data with a changed description is expected to update the open
        // account row after an idle.
        Advertiser me = MainService.getAdvertiser(device.app);
        me.setPersonalDescription("Changed");
        MainService.setAdvertiserData(device.app, Native.encodeAdvertiser(device.app, me, true));
        Device.idle();
        assertTrue(Screens.withText(window(main), "Changed") != null);
    }

    @Test
    public void accountAppearsOnceAProfileIsStored() {
        device.startServices();
        Advertiser me = MainService.getAdvertiser(device.app);
        // The profile is read first, then removed from preferences before the activity starts. The
        // account row can then appear only through the setAdvertiserData call that follows.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().remove("advertiser").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainService.setAdvertiserData(device.app, Native.encodeAdvertiser(device.app, me, true));
        Device.idle();
        assertTrue(Screens.withText(window(main), me.getMacAddress().toUpperCase()) != null);
    }

    /**
     * Uses a landscape configuration only 360dp high, to check that each drawer row can be
     * scrolled fully into view.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void everySectionScrollsIntoViewSideways() {
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).openDrawer(
                GravityCompat.START, false);
        // The drawer was opened with animate false, so a single idle lays it out.
        Device.idle();
        View row = null;
        for (int id : new int[] {R.string.section_title_people_nearby, R.string.section_title_favorite_friends,
                R.string.section_title_blocked_people, R.string.section_title_notifications,
                R.string.section_title_settings, R.string.section_title_help}) {
            row = Screens.withText(window(main), main.getString(id));
            // Asks for the row's whole rectangle to be shown immediately, then checks the row is
            // fully on screen.
            row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
            Device.idle();
            assertTrue(main.getString(id), Screens.showsInFull(row));
        }
        // After the loop, row holds the last section, help, so clicking it starts HelpActivity.
        row.performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningBluetoothLeaves() {
        // With Bluetooth off and no services started, the activity asks to enable Bluetooth.
        // Cancelling that request shows the leaving toast and finishes the activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsStoreAndRedrawThePreferences() {
        device.startServices();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Device.idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Clicks positions 0 to 3 once each. Afterwards advertising and the three other keys read
        // false even with true as the default.
        for (int i = 0; i < 4; i++) {
            screen.onItemClick(null, null, i, 0);
        }
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(device.app);
        assertFalse(preferences.getBoolean("advertising", true));
        for (int key : new int[] {R.string.pref_key_allow_people_nearby_chat_with_me, R.string.pref_key_sound,
                R.string.pref_key_vibrate}) {
            assertFalse(preferences.getBoolean(settings.getString(key), true));
        }
        Device.idle();
        // With advertising off, nothing is left on air in RecordingAdvertiser once the looper has
        // run.
        assertNull(RecordingAdvertiser.onAir);

        // Turning advertising back on outside the screen must show in its checkbox.
        MainService.setAdvertisingEnabled(device.app, true);
        assertTrue(((CheckBoxPreference) fragment.findPreference(
                settings.getString(R.string.pref_key_visible_in_people_nearby))).isChecked());
        // The version summary is expected to be built from the pref_version_format string.
        assertEquals(settings.getString(R.string.pref_version_format, "1.0.7"), fragment.findPreference(
                settings.getString(R.string.pref_key_build_version)).getSummary());

        // Position 4 opens a dialog whose WebView gets the notices text through
        // loadDataWithBaseURL.
        screen.onItemClick(null, null, 4, 0);
        WebView notices = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(notices).getLastLoadDataWithBaseURL().data.contains("Crouton"));
    }

    @Test
    public void helpShowsItsTextWithUp() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(Screens.withText(window(help), help.getString(R.string.help_text)) != null);
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void adsShowOnlyWhileANetworkIsAvailable() {
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The chat screen gets an arbitrary address, since only its banner is checked here.
        Activity chat = Robolectric.buildActivity(BluetoothChatActivity.class, new Intent(device.app,
                BluetoothChatActivity.class).putExtra("mac_address", "00:11:22:33:44:55")).setup().get();
        Activity[] screens = {main, notifications, chat};
        // Each screen starts with exactly one banner.
        for (Activity screen : screens) {
            assertEquals(1, ads(window(screen)));
        }

        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network plus the connectivity broadcast is expected to remove the banner
        // on every screen. Restoring the saved network info and broadcasting again brings exactly
        // one back on each.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        for (Activity screen : screens) {
            assertEquals(0, ads(window(screen)));
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        for (Activity screen : screens) {
            assertEquals(1, ads(window(screen)));
        }
    }
}
