/*
 * Checks how scanned advertisements become rows in the person provider and how MainActivity's
 * lists show those rows. Tests seed rows with device.person or feed advertisements through
 * device.hear, start the services and build MainActivity. Because loading is asynchronous, they
 * then wait in Screens.waitForList for the expected row count. people() reads every row straight
 * from the provider, and assertTextsShowInFull walks a row's views recursively to check the
 * layout. Each test owns a Device that tearDown shuts down.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nearby.model.Advertiser;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Scanning and the lists of people. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private final Device device = new Device();

    /**
     * One timestamp is shared by the seeded rows, so their order depends only on the offsets
     * given, such as now - 1000.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * Queries all person rows with no selection and moves to the first; the caller closes the
     * cursor.
     */
    private PersonCursor people() {
        PersonCursor cursor = new PersonSelection().query(device.app.getContentResolver(), PersonContract.PROJECTION,
                null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void scanResultsBecomePersonRows() {
        device.startServices();
        Advertiser peer = Device.profile("11:22:33:44:55:66", "Hi there");
        // A heard advertisement makes one row, keyed by the Base64 of the MAC string, that holds
        // the Base64 of the air bytes and the rssi.
        device.hear(peer, -50);
        PersonCursor cursor = people();
        assertEquals(1, cursor.getCount());
        assertEquals(Base64.encodeToString("11:22:33:44:55:66".getBytes(), Base64.DEFAULT), cursor.getMacAddress());
        assertEquals(peer, Native.decodeAdvertiser(device.app, Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)));
        assertEquals(-50, cursor.getRssi());
        cursor.close();

        // Hearing the same MAC again updates that row in place: the count stays 1, and the rssi
        // and description come from the last hearing, -70 and BB. An advertisement with only flags
        // and manufacturer data (type 0xFF) carries no service data and adds no row.
        peer.setPersonalDescription("Aa");
        device.hear(peer, -60);
        peer.setPersonalDescription("BB");
        device.hear(peer, -70);
        device.hear(new byte[] {2, 0x01, 0x06, 5, (byte) 0xFF, 1, 2, 3, 4}, -40);
        cursor = people();
        assertEquals(1, cursor.getCount());
        assertEquals(-70, cursor.getRssi());
        assertEquals("BB", Native.decodeAdvertiser(device.app, Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT))
                .getPersonalDescription());
        cursor.close();

        // Turning scanning off removes every scan callback once the looper idles.
        MainService.setScanEnabled(device.app, false);
        Device.idle();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void peopleNearbyShowsNonBlockedPeopleNewestFirst() {
        // Seeds three rows: a favorite with an alias, the newest with Integer.MIN_VALUE rssi, and
        // a blocked one. The blocked row is left out, so two rows show, newest first.
        device.person(Device.profile("11:22:33:44:55:01", "Old friend"), -65, now - 1000, true, false, "Bob");
        device.person(Device.profile("11:22:33:44:55:02", "Newest"), Integer.MIN_VALUE, now, false, false, null);
        device.person(Device.profile("11:22:33:44:55:03", "Blocked one"), -50, now, false, true, null);
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView list = Screens.waitForList(main, 2);
        List<List<String>> rows = Screens.rows(list);
        // The newest row shows its MAC, its description, the gender and age text, and the short
        // marital and occupation texts; the older row shows its alias and description.
        assertTrue(rows.get(0).containsAll(Arrays.asList("11:22:33:44:55:02", "Newest", "\u264025",
                main.getString(R.string.marital_status_single), main.getString(R.string.occupation_it_short))));
        assertTrue(rows.get(1).containsAll(Arrays.asList("Bob", "Old friend")));
        // The signal level follows the rssi: Integer.MIN_VALUE gives level 0 and -65 gives level
        // 3. Only the favorite shows the star.
        assertEquals(0, ((ImageView) list.getChildAt(0).findViewById(R.id.signal_level_image_view)).getDrawable()
                .getLevel());
        assertEquals(3, ((ImageView) list.getChildAt(1).findViewById(R.id.signal_level_image_view)).getDrawable()
                .getLevel());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.star_image_view).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.star_image_view).getVisibility());

        // A newly heard person shows up as a third row. The row written straight to the provider
        // is followed by an explicit onRefresh on the PeopleFragment before the test waits for
        // four.
        device.hear(Device.profile("11:22:33:44:55:04", "Just came"), -40);
        Screens.waitForList(main, 3);
        device.person(Device.profile("11:22:33:44:55:05", "Right after"), -40, now, false, false, null);
        ((PeopleFragment) main.getFragmentManager().getFragments().get(0)).onRefresh();
        Screens.waitForList(main, 4);

        // An error_message written to the preferences is shown in the frame container, and the
        // test polls until the text appears.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("error_message", "Broken").apply();
        Device.waitFor(() -> Screens.withText(main.findViewById(R.id.frame_container), "Broken") != null);
    }

    /** Each text that the view shows lies whole on the screen, on one line. */
    private static void assertTextsShowInFull(View view) {
        // Hidden views and all their children are skipped, so a row may hide an element such as
        // the signal icon without failing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            String text = ((TextView) view).getText().toString();
            assertEquals(text, 1, ((TextView) view).getLineCount());
            assertTrue(text, Screens.showsInFull(view));
        }
        // The type is checked on every pass, so for a view that is not a ViewGroup the loop never
        // runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertTextsShowInFull(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void rowsShowEveryTextInFullOnTheScreen() {
        // A 24-byte description with long marital and occupation texts stresses the row layout.
        // The row must show six texts, each on one line and whole on the screen.
        Advertiser peer = Device.profile("11:22:33:44:55:01", "Twenty-four bytes long!!");
        peer.setMaritalStatus(Advertiser.MaritalStatus.FALL_IN_LOVE);
        peer.setOccupation(Advertiser.Occupation.MANUFACTURING);
        device.person(peer, -50, now, true, false, null);
        device.person(Device.profile("11:22:33:44:55:02", "Blocked one"), -50, now, false, true, null);
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = Screens.waitForList(main, 1);
        Device.idle();
        assertEquals(6, Screens.texts(list.getChildAt(0)).size());
        assertTextsShowInFull(list.getChildAt(0));

        // The blocked section lists only the blocked row, with its MAC and description, and hides
        // the signal icon.
        Screens.withText(main.getWindow().getDecorView(), main.getString(R.string.section_title_blocked_people))
                .performClick();
        list = Screens.waitForList(main, 1);
        Device.idle();
        assertTrue(Screens.texts(list.getChildAt(0)).containsAll(Arrays.asList("11:22:33:44:55:02", "Blocked one")));
        assertTextsShowInFull(list.getChildAt(0));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.signal_level_image_view).getVisibility());
    }

    @Test
    public void favoritesAndSearchNarrowTheList() {
        device.person(Device.profile("11:22:33:44:55:01", "Favorite"), -50, now, true, false, "Bob");
        device.person(Device.profile("11:22:33:44:55:02", "Other"), -50, now, false, false, "Ann");
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitForList(main, 2);

        // The favorites section narrows the list to the one favorite, shown by its alias.
        Screens.withText(main.getWindow().getDecorView(), main.getString(R.string.section_title_favorite_friends))
                .performClick();
        Device.idle();
        assertEquals("Bob", Screens.rows(Screens.waitForList(main, 1)).get(0).get(0));

        Fragment fragment = main.getFragmentManager().getFragments().get(0);
        // The fragment's options menu is inflated into a MenuBuilder by hand so its SearchView can
        // be driven directly. An empty query starts nothing; Bob starts a search carrying the
        // alias and favorite true while the favorites section is shown.
        MenuBuilder menu = new MenuBuilder(main);
        fragment.onCreateOptionsMenu(menu, main.getMenuInflater());
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("", true);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        search.setQuery("Bob", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Bob", intent.getStringExtra("alias"));
        assertTrue(intent.getBooleanExtra("favorite", false));

        // SearchResultActivity filters by the alias extra, so Ann finds only her own row.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(device.app, SearchResultActivity.class).putExtra("alias", "Ann")).setup().get();
        assertEquals("Ann", Screens.rows(Screens.waitForList(results, 1)).get(0).get(0));
    }

    @Test
    public void blockedPeopleOpenTheProfileWhereUnblockIs() {
        device.person(Device.profile("11:22:33:44:55:01", "Blocked"), -50, now, false, true, "Bob");
        device.person(Device.profile("11:22:33:44:55:02", "Other"), -50, now, false, false, "Ann");
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.withText(main.getWindow().getDecorView(), main.getString(R.string.section_title_blocked_people))
                .performClick();
        RecyclerView list = Screens.waitForList(main, 1);
        assertEquals("Bob", Screens.rows(list).get(0).get(0));

        // Tapping a blocked row opens its profile, which offers unblock instead of block and shows
        // the block icon.
        Screens.tapItem(list, 0);
        ProfileActivity profile = Screens.next(main, ProfileActivity.class);
        MenuBuilder menu = Screens.menu(profile);
        assertTrue(menu.findItem(R.id.action_unblock).isVisible());
        assertFalse(menu.findItem(R.id.action_block).isVisible());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.block_image_view).getVisibility());

        // Unblocking empties the blocked list in the MainActivity that is still running.
        shadowOf(profile).clickMenuItem(R.id.action_unblock);
        Screens.waitForList(main, 0);
        assertNotNull(main);
    }
}
