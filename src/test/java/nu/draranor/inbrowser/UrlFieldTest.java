/*
 * Checks the URL field of a started activity: what Go does with typed text, the engine-chooser and
 * clear icons at the field's edges, and the home URL's query parameters. Text goes in through an
 * InputConnection from the field's onCreateInputConnection, and Go is sent as IME_ACTION_GO, as a
 * soft keyboard would send them. The icons are hit with touch events sent to the root view at an x
 * offset from the field's left edge. The last test calls UrlUtils directly.
 */
package nu.draranor.inbrowser;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.UrlUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlFieldTest {

    /** Types into the URL field the way the keyboard does. */
    private static InputConnection type(Inbrowser activity, String text) {
        UrlInputField field = activity.findViewById(R.id.urltext);
        field.requestFocus();
        // The connection is returned so a later Go can be sent through the same connection after
        // other actions.
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        // A newCursorPosition of 1 leaves the cursor after the inserted text.
        keyboard.commitText(text, 1);
        return keyboard;
    }

    private static void typeAndGo(Inbrowser activity, String text) {
        type(activity, text).performEditorAction(EditorInfo.IME_ACTION_GO);
        Browser.idle();
    }

    /** Taps the field x from its left edge, as on its left (search engine) or right (clear) icon, through the window. */
    private static void tap(View field, float x) {
        int[] at = new int[2];
        // Touch coordinates are window-relative, so the field's window position is added. y is 10
        // pixels below the field's top, and down and up share one timestamp.
        field.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        field.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + 10, 0));
        field.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + x, at[1] + 10, 0));
        Browser.idle();
    }

    @Test
    public void typedAddressOpensInCurrentTab() {
        Inbrowser activity = Browser.start();
        typeAndGo(activity, "example.org/page");
        assertEquals("http://example.org/page", Browser.loadedUrl(activity));
        typeAndGo(activity, "https://secure.test/x");
        assertEquals("https://secure.test/x", Browser.loadedUrl(activity));
        assertEquals(1, Browser.tabs(activity).getTabs().size());
    }

    @Test
    public void engineChooserChangesEngineUsedNext() {
        // A second start in the same process lists each engine once.
        Browser.start();
        Inbrowser activity = Browser.start();
        InputConnection keyboard = type(activity, "red cats");
        UrlInputField field = activity.findViewById(R.id.urltext);
        // getTotalPaddingLeft() - 1 is the last pixel column before the text area, where the left
        // icon sits, and tapping it opens the engine dialog.
        tap(field, field.getTotalPaddingLeft() - 1);
        RecyclerView engines = Browser.dialog().getRecyclerView();
        // The count comes from the adapter. The loop below only sees rows that are laid out, so
        // the Bing row must be among them to be clicked.
        assertEquals(6, engines.getAdapter().getItemCount());
        for (int i = 0; i < engines.getChildCount(); i++) {
            View row = engines.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Bing")) {
                row.performClick();
            }
        }
        Browser.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Picking an engine closes the dialog and stores its key in prefSearchengine.
        assertEquals("bing", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefSearchengine", null));
        keyboard.performEditorAction(EditorInfo.IME_ACTION_GO);
        // "red cats" is still in the connection from before the dialog, so Go searches it with
        // engine=bing. The space is encoded as %20.
        assertEquals(Inbrowser.HOME_URL_BASE + "?engine=bing&q=red%20cats&gl=us", Browser.loadedUrl(activity));
    }

    @Test
    public void clearedFieldOpensNothing() {
        Inbrowser activity = Browser.start();
        UrlInputField field = activity.findViewById(R.id.urltext);
        typeAndGo(activity, "example.org");
        // Committing empty text leaves the field's current text as it is; it is the clear icon
        // that empties the field.
        InputConnection keyboard = type(activity, "");
        // getWidth() - 1 is the field's last pixel column, where the clear icon sits.
        tap(field, field.getWidth() - 1);
        assertEquals("", field.getText().toString());
        keyboard.performEditorAction(EditorInfo.IME_ACTION_GO);
        Browser.idle();
        assertEquals("http://example.org", Browser.loadedUrl(activity));
    }

    @Test
    public void homeUrlParameters() {
        // These preferences must be stored before start so the activity reads them when building
        // the home URL.
        Browser.prefs().putBoolean("prefJS", false).putBoolean("prefSafesearch", true)
            .putBoolean("prefGeneraltrends", false).commit();
        Inbrowser activity = Browser.start();
        String base = Inbrowser.HOME_URL_BASE;
        // The start page: the query is used once, then left out.
        Inbrowser.SEARCH_PARAMETER = "one time";
        activity.buildHomeUrl();
        // The three preferences show up as js=0, safesearch=1 and nt=1, and the query appears as q
        // with its space encoded as %20.
        assertEquals(base + "?js=0&engine=default&q=one%20time&safesearch=1&nt=1&gl=us", Inbrowser.HOME_URL);
        activity.buildHomeUrl();
        // The second call has no q, so the first call used up SEARCH_PARAMETER.
        assertEquals(base + "?js=0&engine=default&safesearch=1&nt=1&gl=us", Inbrowser.HOME_URL);
        // A search from the field; an empty search has no q.
        TopbarController topbar = ReflectionHelpers.getField(activity, "topbarController");
        // The topbar orders its parameters differently and has no nt. The & in the query is
        // encoded as %26 so it cannot split the query string.
        assertEquals(base + "?engine=default&js=0&q=a%26b&gl=us&safesearch=1", topbar.buildHomeUrl("a&b"));
        assertEquals(base + "?engine=default&js=0&gl=us&safesearch=1", topbar.buildHomeUrl(""));
    }

    @Test
    public void urlOrSearchDecision() {
        // What Go does with the text.
        assertTrue(UrlUtils.isSearch("red cats"));
        assertTrue(UrlUtils.isSearch("cats"));
        // Spaces around an address do not make it a search.
        assertFalse(UrlUtils.isSearch(" example.org "));
        // What typing shows (browse icon, no suggestions) for the text.
        assertTrue(UrlUtils.isInputUrl("example.org"));
        assertTrue(UrlUtils.isInputUrl("localhost/admin"));
        assertFalse(UrlUtils.isInputUrl("cats"));
        // Text that only contains an address after other words does not count as URL input.
        assertFalse(UrlUtils.isInputUrl("see example.org"));
    }
}
