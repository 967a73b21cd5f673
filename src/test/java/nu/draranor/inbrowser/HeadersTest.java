/*
 * Drives the custom headers screen through its UI under Robolectric and checks where a header ends
 * up: in the list rows, in the stored preferences, and among the extra HTTP headers sent with the
 * next page load. Setup clicks the second menu drawer row, which shows the SettingsFragment, then
 * clicks its customHeaders preference, and keeps the resulting fragment's view in screen; every
 * helper searches that view. Snack events from the shared EventHandler collect in snacks, so a
 * test can check the latest message or run its action. sentHeaders backs out of both screens, so
 * each test calls it last.
 */
package nu.draranor.inbrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The custom headers screen, opened from the settings, and the headers sent with page loads. */
@RunWith(RobolectricTestRunner.class)
public class HeadersTest {

    /**
     * Every SnackEvent posted after setup, oldest first. lastSnack reads the newest one, and a
     * test can run that snack's action.
     */
    private final List<EventHandler.SnackEvent> snacks = new ArrayList<>();
    private Inbrowser activity;
    private View screen;

    @Before
    public void openHeadersFromSettings() {
        activity = Browser.start();
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class,
                (EventHandler.EventListener<EventHandler.SnackEvent>) snacks::add);
        ListView menu = activity.findViewById(R.id.menulist);
        // The shadow builds the ListView's rows without a layout pass; without this, getChildAt(1)
        // would have no row to click.
        shadowOf(menu).populateItems();
        menu.getChildAt(1).performClick();
        Browser.idle();
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_ui))
                .findPreference("customHeaders").performClick();
        Browser.idle();
        // This is read only after the second idle, once the headers fragment has replaced the
        // settings screen in main_ui.
        screen = activity.getSupportFragmentManager().findFragmentById(R.id.main_ui).getView();
    }

    private EditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * Fills the open entry form and presses save. add calls it for a new entry, and tests call it
     * directly to save an entry opened through rowMenu(position, 0).
     */
    private void type(String key, String value) {
        field(R.id.fragment_headers_key).setText(key);
        field(R.id.fragment_headers_value).setText(value);
        screen.findViewById(R.id.fragment_headers_save).performClick();
        Browser.idle();
    }

    /**
     * The fab opens an empty entry form, and type then saves it.
     */
    private void add(String key, String value) {
        screen.findViewById(R.id.fab).performClick();
        type(key, value);
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.list);
        // Nothing lays the RecyclerView out in this environment. Measuring it and laying it out at
        // 320x400 makes it bind holders for its visible rows, so findViewHolderForAdapterPosition
        // returns one instead of null.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's menu and picks Edit (0) or Delete (1). */
    private void rowMenu(int position, int item) {
        row(position).findViewById(R.id.list_header_image).performClick();
        Browser.idle();
        // The row menu opens as a popup window whose content is a ListView. The clicked item's
        // view is built from the adapter because performItemClick needs one, and both position and
        // id are given as item.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        Browser.idle();
    }

    private String lastSnack() {
        // Throws IndexOutOfBoundsException if no snack has been posted yet.
        return snacks.get(snacks.size() - 1).getSnackText();
    }

    /** Leaves the headers and settings screens and opens a typed address. */
    private Map<String, String> sentHeaders() {
        // The first back press leaves the headers screen and the second leaves settings, so the
        // page and its address field are shown again.
        activity.onBackPressed();
        activity.onBackPressed();
        Browser.idle();
        UrlInputField url = activity.findViewById(R.id.urltext);
        url.setText("http://127.0.0.1/");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The shadow WebView records the header map passed with its last load. That load is the
        // one started by the GO action on the typed loopback address.
        return shadowOf(Browser.tabs(activity).getCurrentFocusedTabWebview()).getLastAdditionalHttpHeaders();
    }

    @Test
    public void addedHeaderIsListedStoredAndSent() {
        add("X-Test", "one");
        assertEquals("X-Test", ((TextView) row(0).findViewById(R.id.list_header_first)).getText().toString());
        assertEquals("one", ((TextView) row(0).findViewById(R.id.list_header_second)).getText().toString());
        // The next start reads the stored header back.
        PreferencesHandler.initalize(activity.getApplication());
        assertEquals("one", PreferencesHandler.getInstance().getPrefCustomHeaders().get("X-Test").getValue());
        assertEquals("one", sentHeaders().get("X-Test"));
    }

    @Test
    public void editedHeaderReplacesTheOld() {
        add("X-Test", "one");
        rowMenu(0, 0);
        assertEquals("X-Test", field(R.id.fragment_headers_key).getText().toString());
        // An existing entry opened for editing labels this button with the file_delete text. On a
        // new entry the same button cancels.
        assertEquals(activity.getString(R.string.file_delete), ((Button) screen.findViewById(R.id.fragment_headers_delete)).getText());
        type("X-Other", "two");
        // Saving under a new key replaces the entry being edited, so one header remains, not two.
        assertEquals(1, PreferencesHandler.getInstance().getPrefCustomHeaders().size());
        Map<String, String> sent = sentHeaders();
        assertEquals("two", sent.get("X-Other"));
        assertFalse(sent.containsKey("X-Test"));
    }

    @Test
    public void deletedHeaderCanBeUndoneAndIsNoLongerSent() {
        add("X-Test", "one");
        add("X-Keep", "two");
        rowMenu(0, 1);
        // The deleted key is formatted into the settings_headers_was_deleted text.
        assertEquals(String.format(activity.getString(R.string.settings_headers_was_deleted), "X-Test"), lastSnack());
        assertEquals(new HashSet<>(Arrays.asList("X-Keep")), PreferencesHandler.getInstance().getPrefCustomHeaders().keySet());
        // Runs the snack's undo action with a null view. X-Test comes back in both the stored map
        // and the adapter.
        snacks.get(snacks.size() - 1).getAction().onClick(null);
        assertEquals(2, PreferencesHandler.getInstance().getPrefCustomHeaders().size());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount());
        // The undone header comes back after X-Keep, so row 0 is now X-Keep and this deletes it.
        // That is why X-Test is still sent below and X-Keep is not.
        rowMenu(0, 1);
        Map<String, String> sent = sentHeaders();
        assertEquals("one", sent.get("X-Test"));
        assertFalse(sent.containsKey("X-Keep"));
    }

    @Test
    public void untickedHeaderIsNotSentAndStaysUntickedWhileRowsChange() {
        add("X-On", "one");
        add("X-Off", "two");
        // Unticks X-Off, which is at row 1.
        row(1).findViewById(R.id.list_header_checkbox).performClick();
        // Adding another row makes the list rebind, and the disabled flag must survive that.
        add("X-New", "three");
        assertFalse(PreferencesHandler.getInstance().getPrefCustomHeaders().get("X-Off").isEnabled());
        // Deleting X-On at row 0 moves X-Off up to row 0. Its box stays unticked, so the checkbox
        // follows the header rather than the row position.
        rowMenu(0, 1);
        assertFalse(((CheckBox) row(0).findViewById(R.id.list_header_checkbox)).isChecked());
        Map<String, String> sent = sentHeaders();
        assertEquals("three", sent.get("X-New"));
        assertFalse(sent.containsKey("X-Off"));
    }

    @Test
    public void emptyInvalidAndProtectedKeysAreRefusedEmptyValueIsKept() {
        // Each refused key posts its own message: an empty key, X_1, and the protected DNT. None
        // of them is stored, as the isEmpty check below shows.
        add("", "v");
        assertEquals(activity.getString(R.string.headers_key_cannot_be_null), lastSnack());
        add("X_1", "v");
        assertEquals(activity.getString(R.string.header_key_is_invalid), lastSnack());
        add("DNT", "0");
        assertEquals(activity.getString(R.string.pref_headers_error_text), lastSnack());
        assertTrue(PreferencesHandler.getInstance().getPrefCustomHeaders().isEmpty());
        // Cancel on a new entry stores nothing and deletes nothing.
        add("X-Empty", "");
        screen.findViewById(R.id.fab).performClick();
        field(R.id.fragment_headers_key).setText("X-New");
        // On a new entry the delete button cancels. Nothing is stored, and no existing header is
        // touched.
        screen.findViewById(R.id.fragment_headers_delete).performClick();
        assertEquals(new HashSet<>(Arrays.asList("X-Empty")), PreferencesHandler.getInstance().getPrefCustomHeaders().keySet());
        Map<String, String> sent = sentHeaders();
        assertEquals("", sent.get("X-Empty"));
        assertFalse(sent.containsKey("DNT"));
    }

    @Test
    public void savingUnchangedCancellingAndAProtectedRenameLoseNoHeader() {
        add("X-Test", "one");
        rowMenu(0, 0);
        // Saving an edit without changing anything must keep the header.
        type("X-Test", "one");
        add("X-New", "two");
        // Cancel on a new entry typed with a stored key deletes nothing.
        screen.findViewById(R.id.fab).performClick();
        field(R.id.fragment_headers_key).setText("X-Test");
        // The typed key matches the stored X-Test, yet cancelling a new entry must not delete that
        // stored header.
        screen.findViewById(R.id.fragment_headers_delete).performClick();
        assertEquals(new HashSet<>(Arrays.asList("X-Test", "X-New")), PreferencesHandler.getInstance().getPrefCustomHeaders().keySet());
        rowMenu(0, 0);
        // Renaming an existing header to the protected DNT is refused. The old X-Test entry must
        // remain, and the list still shows two rows.
        type("DNT", "0");
        assertEquals(activity.getString(R.string.pref_headers_error_text), lastSnack());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(new HashSet<>(Arrays.asList("X-Test", "X-New")), PreferencesHandler.getInstance().getPrefCustomHeaders().keySet());
    }
}
