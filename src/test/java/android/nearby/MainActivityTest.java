package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Device device = new Device();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void appStartsAndShowsTheDrawer() {
        device.startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle();

        List<String> texts = texts(activity.getWindow().getDecorView());
        String ownMac = Native.getMac(device.app, DeviceApplication.ADDRESS.toLowerCase()).toUpperCase();
        assertTrue(texts.toString(), texts.contains(ownMac));
        assertTrue(texts.contains("Hello!"));
        for (int id : new int[] {R.string.section_title_people_nearby, R.string.section_title_favorite_friends,
                R.string.section_title_blocked_people, R.string.section_title_notifications,
                R.string.section_title_settings, R.string.section_title_help}) {
            assertTrue(texts.contains(activity.getString(id)));
        }
        assertEquals(activity.getString(R.string.section_title_people_nearby), activity.getTitle().toString());
    }
}
