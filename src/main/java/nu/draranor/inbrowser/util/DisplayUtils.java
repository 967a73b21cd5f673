package nu.draranor.inbrowser.util;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * This is a class that handles the Android UI modes ( api 19 KK )
 *
 */

public class DisplayUtils {

    /**
     * This set up the immersive mode this enables android apps to go into a full screen mode without the soft keys and status bar.
     * The user can gain access to the back / home buttons by sliding the bottom edge, and to get access to the status bar you need to pull down the status bar
     *
     * @param activity      the activity that the user currently use
     * @param immersiveMode true if the immersive mode should be used false if it should be turned off.
     */
    public static void setImmersiveMode(Activity activity, boolean immersiveMode) {
        //This only support KK (19) or above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The immersive flags below exist from API 19 on, so older devices keep the window as
            // it is.
            return;
        }

        if (activity == null) {
            return;
        }

        try {
            final Window window = activity.getWindow();

            if (immersiveMode) {
                // IMMERSIVE, not the sticky variant, keeps the bars hidden until the user swipes
                // from an edge. They then stay visible until this is called again.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                                View.SYSTEM_UI_FLAG_IMMERSIVE);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Only LAYOUT_STABLE is kept, so the bars come back without the content layout
                // jumping.
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller gets no sign of them.
            Log.d("InBrowser:DisplayUtils", "Can't set immersive mode", e);
        }
    }
}
