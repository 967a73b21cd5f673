package nu.draranor.inbrowser.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AnimRes;
import android.support.annotation.AnimatorRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;

/**
 * This is a Helper class for use with the fragments in the application.
 * The main function of the class is to help with showing and hiding different fragments used in the app.
 *
 */
public class FragmentUtils {

    /**
     * This enters a new fragment into the fragment container and shows its content.
     *
     * @param tag            The tag of the new fragment that should be opened.
     * @param fragment       The new fragment to replace the current fragment with.
     * @param replace        True if the current fragment should be replaced.
     * @param fm             The fragment manager object.
     * @param enterAnimation The using enter animation when fragment shows.
     * @param exitAnimation  The using exit animation when fragment shows.
     * @param context        The context we are currently working in.
     */
    public static void showFragment(String tag, Fragment fragment, Boolean replace, FragmentManager fm,
                                    @AnimatorRes @AnimRes Integer enterAnimation,
                                    @AnimatorRes @AnimRes Integer exitAnimation,
                                    Context context) {

        // While a picture-in-picture video runs, nothing opens. The user only sees a short
        // snackbar, and the fragment tracking below stays unchanged.
        if (Inbrowser.isPipVideo) {
            Utils.showSnackBar(context.getString(R.string.pip_video_running),
                    Snackbar.LENGTH_SHORT,
                    null);
            return;
        }

        // Add the transaction to the back stack so we can use the back button
        FragmentTransaction ft = fm.beginTransaction();
        // The back stack entry is named by tag, so the back button pops this whole transaction.
        ft.addToBackStack(tag);

        if (replace) {
            // Replace registers the fragment under tag but uses no custom animations. Add animates
            // but registers the fragment without a tag, so it cannot be found by tag later.
            ft.replace(R.id.main_ui, fragment, tag);
        } else {
            // The same pair is used for pop enter and pop exit. Both Integers must be non-null in
            // this branch because they are unboxed here.
            ft.setCustomAnimations(enterAnimation, exitAnimation, enterAnimation, exitAnimation);
            ft.add(R.id.main_ui, fragment);
        }

        // The commit is allowed after the activity has saved its state, at the cost that this
        // transaction can be lost when the state is restored.
        ft.commitAllowingStateLoss();

        // Commits run asynchronously, so the tracking changes before the fragment is actually
        // shown.
        Inbrowser.previousFragment = Inbrowser.currentFragment;
        Inbrowser.currentFragment = tag;
    }

    /**
     * This shows or hides the Original title and menu bar.
     *
     * @param show               True if the bars should be shown or false to hide them.
     * @param toolbar            The tool bar that is animated on show or hide.
     * @param supportActionBar   The default action bar that should be shown or hidden.
     * @param showAndHideWithAni True if we should use animation on hide or show of the bar.
     */
    public static void showHideOriginalToolbar(Boolean show, Toolbar toolbar, ActionBar supportActionBar, Boolean showAndHideWithAni) {
        // Hide or show either toolbar or original actionbar depending on Android version

        if (!show) {
            // The fade needs a toolbar, API 16 for withEndAction, and showAndHideWithAni.
            // Otherwise the action bar hides at once. With the fade, it hides only after the 250
            // ms animation ends.
            if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && showAndHideWithAni) {
                toolbar.animate()
                        .alpha(0f)
                        .setDuration(250)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                supportActionBar.hide();
                            }
                        });
            } else {
                supportActionBar.hide();
            }
        } else {
            if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && showAndHideWithAni) {
                // Showing fades in over 100 ms, faster than the 250 ms hide. The action bar
                // appears only when the fade ends.
                toolbar.animate()
                        .alpha(1f)
                        .setDuration(100)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                supportActionBar.show();
                            }
                        });
            } else {
                supportActionBar.show();
            }
        }
    }
}
