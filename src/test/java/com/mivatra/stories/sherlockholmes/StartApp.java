/*
 * Runs the app once for a person to look at, not to check. Each comma-separated entry of the taps
 * property either sends back or clicks the first shown view whose text or content description
 * equals the trimmed entry. An entry that matches nothing stops the run with
 * IllegalArgumentException. Between entries the main looper is idled. Afterwards the shown labels
 * are printed depth-first and the activity window is drawn into a bitmap. The service is stopped
 * in the finally block however the run ends.
 */
package com.mivatra.stories.sherlockholmes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentservice.ContentService;

/**
 * The program's start, with Robolectric as its Android host: starts the content service, opens
 * the launcher activity, taps what -Dtaps names (texts on screen, or "back", comma-separated),
 * prints the texts on screen and writes a picture of it to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp [-Dtaps="Read,1 - The Silent Clock,Next"]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Serves ContentService.DATA itself, not a temporary copy as AppTest does.
        ContentService service = new ContentService(ContentService.DATA);
        service.start();
        try {
            // Runs AsyncTask work inline, so each settle sees loads finished.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Activity activity = Robolectric.setupActivity(MainActivity.class);
            settle();
            // Without the property, splitting "" yields one empty entry, which is skipped, so only
            // the start screen is shown.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.equalsIgnoreCase("back")) {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else if (!tap.isEmpty()) {
                    // Searches only the activity's window; a dialog has its own window, so its
                    // texts are neither found nor printed.
                    View target = find(activity.getWindow().getDecorView(), tap.trim());
                    if (target == null) {
                        throw new IllegalArgumentException("Nothing on screen reads \"" + tap.trim() + "\"");
                    }
                    // Only a view whose direct parent is the ListView, a row itself, is clicked
                    // through the list so the item-click listener fires; a text nested in a row
                    // layout gets a plain performClick.
                    if (target.getParent() instanceof ListView) {
                        ListView list = (ListView) target.getParent();
                        // getPositionForView maps the visible child to its adapter position, and
                        // the row id is then read from the adapter at that position.
                        int position = list.getPositionForView(target);
                        list.performItemClick(target, position, list.getItemIdAtPosition(position));
                    } else {
                        target.performClick();
                    }
                }
                // Runs after every entry, skipped empty ones included.
                settle();
            }
            View root = activity.getWindow().getDecorView();
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing gives real pixels because the class runs in native graphics mode.
            root.draw(new Canvas(bitmap));
            // Relative to the working directory, which under Maven is the project folder;
            // FileOutputStream fails if target does not exist.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            service.stop();
        }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Depth-first in child order; a matching parent wins over its children. Below a hidden view
     * nothing can match, because isShown checks every ancestor.
     */
    private static View find(View view, String text) {
        CharSequence label = label(view);
        if (view.isShown() && label != null && label.toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a view reads as: a text view's text, or another view's content description. */
    private static CharSequence label(View view) {
        // Buttons extend TextView, so their captions count; other views fall back to a content
        // description, which may be null.
        return view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        CharSequence label = label(view);
        if (label != null && label.length() > 0) {
            // One line per labelled view, for example "[Button] Read".
            System.out.println("[" + view.getClass().getSimpleName() + "] " + label);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
