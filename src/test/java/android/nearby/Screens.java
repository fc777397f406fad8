/*
 * Helpers that act on Robolectric screens as a user would. They collect visible texts, find a view
 * by its text, and lay out a RecyclerView so its rows exist and can be read or tapped. They also
 * wait for a list to reach a row count, build the options menu, answer the latest MaterialDialog
 * and follow a started activity. Actions that set off app work end with Device.idle(), so their
 * effects have run before the caller asserts.
 */
package android.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a person does with the screens: reads them, taps views and dialog items. */
final class Screens {

    private Screens() {
    }

    /**
     * Collects texts depth first, each view's own text before its children's. A view that is not
     * VISIBLE hides its whole subtree, so nothing below an INVISIBLE or GONE parent is returned.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Whether the whole view lies inside the window and every parent, so a person sees all of it. */
    static boolean showsInFull(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when nothing shows; matching sizes mean nothing was
        // clipped, so a 100 px tall view cut to 60 px fails.
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth()
                && shown.height() == view.getHeight();
    }

    /**
     * Returns the first TextView, depth first, whose text is exactly equal, or null. Unlike
     * texts(), it also searches views that are not visible.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out, as a screen would, and taps the item at that position. */
    static void tapItem(RecyclerView list, int position) {
        // The fixed 1080 by 4000 px frame gives the list room to create rows. Without a layout,
        // findViewHolderForAdapterPosition returns null and the tap throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles the device so whatever the click set off, such as starting an activity, has run
        // before the caller checks.
        Device.idle();
    }

    /** The texts of each row that the list shows, once laid out. */
    static List<List<String>> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<List<String>> rows = new ArrayList<>();
        // Only rows laid out within the 4000 px frame are children, so items below it are left
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static RecyclerView waitForList(Activity activity, int rows) {
        Device.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // Counts adapter items, not laid-out rows, and needs the exact number, so a larger
            // count never satisfies it.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
        });
        return activity.findViewById(R.id.recycler_view);
    }

    /** The options menu as the screen prepares it now. */
    static MenuBuilder menu(Activity activity) {
        // A fresh menu on each call, so it reflects the activity's state at that moment.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the single-choice dialog on screen and confirms it. */
    static void choose(int index) {
        MaterialDialog dialog = dialog();
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Device.idle();
    }

    /** Launches the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // started activities in order. A missing or different activity fails the test with the
        // intent in the message.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
