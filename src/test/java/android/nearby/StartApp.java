/*
 * Starts the services and MainActivity under Robolectric's native graphics, then opens the drawer.
 * It prints the title and every visible text, then draws the decor view into a PNG. Nothing is
 * asserted; the output is the result.
 */
package android.nearby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way a phone does, with Robolectric as the phone: NearbyApplication has
 * started (Bluetooth on, see DeviceApplication), its services are created, MainActivity is
 * launched with its drawer open; prints what the screen shows and saves it as
 * target/main-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Depth-first search for the first DrawerLayout in the view tree; null if there is none.
     */
    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout drawer = findDrawer(((ViewGroup) view).getChildAt(i));
                if (drawer != null) {
                    return drawer;
                }
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Device device = new Device().startServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = findDrawer(activity.getWindow().getDecorView());
        // Child 1 is the drawer panel, because MaterialNavigationDrawer adds the content frame
        // first and the scrolling drawer second. Passing false opens it at once, without
        // animation.
        drawer.openDrawer(drawer.getChildAt(1), false);
        Device.idle();

        System.out.println("Screen: " + activity.getTitle());
        for (String text : Screens.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }

        View window = activity.getWindow().getDecorView();
        // Sized from the decor view after setup; NATIVE graphics mode is what makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
        device.shutdown();
    }
}
