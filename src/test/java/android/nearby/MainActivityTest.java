package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    @Test
    public void appStartsAndShowsTheDrawer() {
        device.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();

        android.view.View window = activity.getWindow().getDecorView();
        String ownMac = Native.getMac(device.app, DeviceApplication.ADDRESS.toLowerCase()).toUpperCase();
        assertTrue(Screens.withText(window, ownMac) != null);
        assertTrue(Screens.withText(window, "Hello!") != null);
        for (int id : new int[] {R.string.section_title_people_nearby, R.string.section_title_favorite_friends,
                R.string.section_title_blocked_people, R.string.section_title_notifications,
                R.string.section_title_settings, R.string.section_title_help}) {
            assertTrue(Screens.withText(window, activity.getString(id)) != null);
        }
        assertEquals(activity.getString(R.string.section_title_people_nearby), activity.getTitle().toString());
    }
}
