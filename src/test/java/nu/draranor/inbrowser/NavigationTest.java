/*
 * Exercises page navigation and how the browser closes its layers: the toolbar back, forward and
 * reload buttons, pull to refresh, the back key's closing order, the menu key, and links handed
 * over by intents. Page history is built by pushing entries onto the focused tab's shadow WebView.
 * Checks read the shadow's counts of reload and goBack calls or its original URL, so no network is
 * used. press sends a full key press and settles the activity before the test looks at the result.
 */
package nu.draranor.inbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static void press(Inbrowser activity, int keyCode) {
        // Sends the down event, then the up event, as a physical key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Browser.settle(activity);
    }

    private static ShadowWebView page(Inbrowser activity) {
        return shadowOf(Browser.tabs(activity).getCurrentFocusedTabWebview());
    }

    @Test
    public void backForwardAndReloadButtons() {
        Inbrowser activity = Browser.start();
        // After both pushes, two.test is current and one.test is behind it.
        page(activity).pushEntryToHistory("http://one.test/");
        page(activity).pushEntryToHistory("http://two.test/");

        activity.findViewById(R.id.backbutton).performClick();
        assertEquals("http://one.test/", Browser.tabs(activity).getCurrentFocusedTabWebview().getOriginalUrl());
        activity.findViewById(R.id.forwardbutton).performClick();
        assertEquals("http://two.test/", Browser.tabs(activity).getCurrentFocusedTabWebview().getOriginalUrl());
        activity.findViewById(R.id.reloadbutton).performClick();
        // The shadow counts reload calls, so one press gives 1.
        assertEquals(1, page(activity).getReloadInvocations());
    }

    @Test
    public void swipeDownReloadsAndStopsSpinner() {
        Inbrowser activity = Browser.start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        long t = SystemClock.uptimeMillis();
        // Builds a drag by hand: down at y=100, moves in 10-pixel steps from 110 to 600, then up
        // at 600. That is a 500-pixel pull, and the event times (t + y, then t + 700) keep
        // increasing.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 600; y += 10) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner's landing animation is not drawn here; the layout then calls its listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refresh listener reloads the focused page once.
        assertEquals(1, page(activity).getReloadInvocations());
        // Runs one second of queued main-looper work, after which the spinner must have stopped.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void backKeyClosesSuggestionsDrawersHistoryThenTab() throws Exception {
        // With this autocomplete preference on, typing in the address field produces suggestions.
        Browser.prefs().putBoolean("prefGoogleAutocomplete", true).commit();
        Inbrowser activity = Browser.start();
        UrlInputField field = activity.findViewById(R.id.urltext);
        field.requestFocus();
        // Typing goes through the input connection, the way a keyboard enters text, rather than
        // through setText.
        field.onCreateInputConnection(new EditorInfo()).commitText("ca", 1);
        View suggestions = activity.findViewById(R.id.suggestionView);
        // The suggestions appear after background work, so the test polls for them.
        Browser.waitFor(() -> suggestions.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        // Each back press closes only the top layer, in this order: suggestions, the open tabs
        // drawer, page history, then the tab itself.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, suggestions.getVisibility());

        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.opentabsbutton).performClick();
        Browser.settle(activity);
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(drawers.isDrawerOpen(Gravity.RIGHT));

        page(activity).pushEntryToHistory("http://one.test/");
        page(activity).pushEntryToHistory("http://two.test/");
        // While the page has history, back calls goBack once instead of closing the tab.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, page(activity).getGoBackInvocations());

        activity.findViewById(R.id.newtab).performClick();
        assertEquals(2, Browser.tabs(activity).getTabs().size());
        press(activity, KeyEvent.KEYCODE_BACK);
        // The new tab has no history, so back asks to close it, and confirming leaves one tab.
        Browser.confirm();
        Browser.idle();
        assertEquals(1, Browser.tabs(activity).getTabs().size());
    }

    @Test
    public void menuKeyTogglesMenuDrawer() {
        Inbrowser activity = Browser.start();
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        press(activity, KeyEvent.KEYCODE_MENU);
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void linkFromAnotherAppOpensInNewTab() {
        Inbrowser activity = Browser.start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shared.test/article"));
        // onNewIntent is protected, so it is called through reflection. A VIEW intent that reaches
        // the running browser opens in a second tab.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, view));
        Browser.idle();
        assertEquals(2, Browser.tabs(activity).getTabs().size());
        assertEquals("https://shared.test/article", Browser.loadedUrl(activity));

        // Started by a link, here a search on the start page, the browser opens it once.
        view.setData(Uri.parse(Inbrowser.HOME_URL_BASE + "?q=cats"));
        // A fresh start with a VIEW intent opens its link in the only tab instead of adding a
        // second one.
        Inbrowser started = Browser.start(view);
        assertEquals(1, Browser.tabs(started).getTabs().size());
        assertEquals(Inbrowser.HOME_URL_BASE + "?q=cats", Browser.loadedUrl(started));
    }
}
