package nu.draranor.inbrowser;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TabController;

import static org.robolectric.Shadows.shadowOf;

/** Starts the program in Robolectric as Android does and reads what the user would see. */
public final class Browser {

    private Browser() {
    }

    public static Inbrowser start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static Inbrowser start(Intent intent) {
        Inbrowser activity = Robolectric.buildActivity(Inbrowser.class, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static TabController tabs(Inbrowser activity) {
        return ReflectionHelpers.getField(activity, "tabController");
    }

    /** The URL the focused tab's WebView was last asked to load. */
    public static String loadedUrl(Inbrowser activity) {
        return shadowOf(tabs(activity).getCurrentFocusedTabWebview()).getLastLoadedUrl();
    }
}
