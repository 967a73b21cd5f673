/*
 * Tests the long-press menu of the focused tab in Robolectric. Each check fakes the WebView's hit
 * test result as a link, an image or a plain page, opens the context menu, records its titles in
 * order and clicks one item by its text. The results are then read from the clipboard, the tab
 * list, the intents the activity started, toasts, collected snackbars and the download prompt. A
 * new browser is started before each test, and snackbars are collected only from after that start.
 */
package nu.draranor.inbrowser;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;

import static android.webkit.WebView.HitTestResult.IMAGE_TYPE;
import static android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE;
import static android.webkit.WebView.HitTestResult.UNKNOWN_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {

    private Inbrowser activity;
    private List<String> snacks;

    @Before
    public void start() {
        activity = Browser.start();
        // Registered after start, so snackbars shown while starting are not in the list.
        snacks = Browser.snacks();
    }

    /** Long-presses the page where the WebView reports the given hit, chooses an item and returns the menu's titles. */
    private List<String> choose(int type, String extra, int item) {
        WebView web = Browser.tabs(activity).getCurrentFocusedTabWebview();
        // The hit type decides which menu the activity builds: SRC_ANCHOR_TYPE a link menu,
        // IMAGE_TYPE an image menu, UNKNOWN_TYPE the page menu.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        activity.openContextMenu(web);
        Browser.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        // The item is picked by the text of its string resource, so the choice does not depend on
        // where it sits in the menu.
        shadowOf(menu).clickOnItem(titles.indexOf(activity.getString(item)));
        Browser.idle();
        return titles;
    }

    private CharSequence clipboard() {
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
    }

    /** Waits for the download prompt and returns its "Do you want to download ...?" line. */
    private static String downloadPrompt() throws InterruptedException {
        // The prompt can appear after work on a background thread, so the looper is idled for up
        // to 5 s until a MaterialDialog is the latest dialog.
        Browser.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_download_text)).getText().toString();
    }

    private Intent leaveAndStart() {
        // The intent is started only once the last dialog's positive button is pressed;
        // getNextStartedActivity then returns that recorded intent.
        Browser.confirm();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linkMenuCopiesOpensInTabsAndSaves() throws Exception {
        String link = "http://127.0.0.1:1/docs/guide.html";
        assertEquals(Arrays.asList("Save link", "Copy link address", "Open link in new tab", "Open link in background tab"),
                choose(SRC_ANCHOR_TYPE, link, R.string.copy_url));
        assertEquals(link, clipboard().toString());

        choose(SRC_ANCHOR_TYPE, link, R.string.open_link_new_tab);
        // The browser starts with one tab, so a new tab makes two; it also takes the focus, so
        // loadedUrl reads its WebView.
        assertEquals(2, Browser.tabs(activity).getTabs().size());
        assertEquals(link, Browser.loadedUrl(activity));

        WebView focused = Browser.tabs(activity).getCurrentFocusedTabWebview();
        choose(SRC_ANCHOR_TYPE, link + "#later", R.string.open_link_new_tab_background);
        assertEquals(3, Browser.tabs(activity).getTabs().size());
        // A background tab raises the count to three but leaves the previously focused WebView in
        // front.
        assertSame(focused, Browser.tabs(activity).getCurrentFocusedTabWebview());

        choose(SRC_ANCHOR_TYPE, link, R.string.save_link);
        // The prompt names the file by the last path segment of the link, here guide.html.
        assertEquals("Do you want to download guide.html?", downloadPrompt());
    }

    @Test
    public void imageMenuCopiesTheImageAddressAndSavesTheImage() throws Exception {
        String image = "http://127.0.0.1:1/img/cat.png";
        assertEquals(Arrays.asList("Save image", "Copy image address", "Open image in new tab", "Open image in background tab"),
                choose(IMAGE_TYPE, image, R.string.copy_image_url));
        assertEquals(image, clipboard().toString());

        choose(IMAGE_TYPE, image, R.string.save_image);
        assertEquals("Do you want to download cat.png?", downloadPrompt());
    }

    @Test
    public void pageMenuCopiesSharesOpensInDefaultBrowserAndCopiesText() {
        String page = "http://127.0.0.1:1/news/today.html";
        Browser.tabs(activity).openUrlInCurrentTab(page);
        assertEquals(Arrays.asList("Copy page address", "Share", "Open in default browser", "Copy text"),
                choose(UNKNOWN_TYPE, null, R.string.copy_page_url));
        assertEquals(page, clipboard().toString());

        choose(UNKNOWN_TYPE, null, R.string.share);
        Intent share = leaveAndStart();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));

        choose(UNKNOWN_TYPE, null, R.string.open_in_default_browser);
        Intent view = leaveAndStart();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getDataString());

        choose(UNKNOWN_TYPE, null, R.string.copy_text);
        assertEquals(activity.getString(R.string.select_text_for_copy_new), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPagesAndHomeLinksAreNotHandedOn() {
        Browser.tabs(activity).openUrlInCurrentTab("https://query.example/?q=cats");
        choose(UNKNOWN_TYPE, null, R.string.copy_page_url);
        choose(UNKNOWN_TYPE, null, R.string.share);
        choose(SRC_ANCHOR_TYPE, "https://homepage.example/about", R.string.copy_url);
        // Pages and links from these hosts are refused: each refused copy or share adds one
        // snackbar, in the order tried, and the clipboard stays empty.
        assertEquals(Arrays.asList("Unable to copy the address", "Unable to share", "Unable to copy the address"), snacks);
        assertNull(clipboard());

        choose(UNKNOWN_TYPE, null, R.string.open_in_default_browser);
        assertEquals(activity.getString(R.string.unable_to_open_in_default), ShadowToast.getTextOfLatestToast());
        // Refusing to open in the default browser shows a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
