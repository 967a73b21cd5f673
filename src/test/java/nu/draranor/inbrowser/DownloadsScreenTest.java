/*
 * Checks the downloads screen against files written straight into the download folder. It covers
 * how rows are ordered and iconed, what tapping, long-pressing and the per-row overflow menu do,
 * and how the local stream proxy answers range requests. Each test starts the browser with storage
 * granted, creates the folder and empties FileProvider's cache, then opens the screen and reads
 * the rows of its RecyclerView. Rows are found by their displayed name, so the helpers re-read the
 * list after each idle. Files handed to the video player and to share or open intents are expected
 * as content URIs under PROVIDER.
 */
package nu.draranor.inbrowser;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.fragment.ImageFragment;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.util.StreamProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenTest {

    private static final String PROVIDER = "content://nu.draranor.inbrowser.provider/downloads/";
    private Inbrowser activity;
    private List<String> snacks;

    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Browser.start();
        snacks = Browser.snacks();
        new File(Inbrowser.getDownloadPath()).mkdirs();
        // FileProvider keeps the storage root it saw first; each test here has a storage root of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Writes the text as UTF-8 into the download folder, replacing any file of that name; the
     * parent folder must already exist.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(Inbrowser.getDownloadPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Opens the downloads screen and returns the names its list shows. */
    private List<String> openScreen() {
        activity.gotoDownloads();
        Browser.idle();
        return names();
    }

    /**
     * Reads only the rows the RecyclerView has laid out as children, in their on-screen order.
     */
    private List<String> names() {
        RecyclerView list = activity.findViewById(R.id.downloaded_list_recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileitemtext)).getText().toString());
        }
        return names;
    }

    /**
     * Maps a name to the child at the same position. A name that is not shown gives index -1, for
     * which getChildAt returns null.
     */
    private View row(String name) {
        RecyclerView list = activity.findViewById(R.id.downloaded_list_recyclerview);
        return list.getChildAt(names().indexOf(name));
    }

    /** Taps the row's overflow button and chooses the item in the menu that pops up. */
    private void overflow(String name, int item) {
        // The menu is the latest popup window. Every entry whose id matches is clicked, and an id
        // not in the menu clicks nothing.
        row(name).findViewById(R.id.downloadsOverflowButton).performClick();
        Browser.idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item) {
                menu.performItemClick(null, i, 0);
            }
        }
        Browser.idle();
    }

    @Test
    public void listsDownloadsAndOpensImagesAndVideosInTheBrowser() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(Inbrowser.getDownloadPath(), "photo.png"))) {
            // An 8x8 bitmap compressed to PNG gives the image viewer a file it can decode, so the
            // viewer ends up with a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Modification times of 3e9 > 2e9 > 1e9 ms make the expected order newest first: clip.mp4,
        // notes.txt, photo.png.
        file("clip.mp4", "video").setLastModified(3000000000L);
        file("notes.txt", "text").setLastModified(2000000000L);
        new File(Inbrowser.getDownloadPath(), "photo.png").setLastModified(1000000000L);
        assertEquals(Arrays.asList("clip.mp4", "notes.txt", "photo.png"), openScreen());

        row("photo.png").performClick();
        Browser.idle();
        assertTrue(Browser.screen(activity) instanceof ImageFragment);
        assertEquals("photo.png", ((Toolbar) activity.findViewById(R.id.image_toolbar)).getTitle().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.ImageViewer)).getDrawable());

        // Back leaves the image viewer and returns to the list before the video row is tapped.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Browser.idle();
        row("clip.mp4").performClick();
        Browser.idle();
        assertTrue(Browser.screen(activity) instanceof VideoFragment);
        // The video is played from a content URI for the file, not from its file path.
        assertEquals(PROVIDER + "clip.mp4", shadowOf((VideoView) activity.findViewById(R.id.VideoView)).getVideoURIString());
    }

    @Test
    public void overflowMenuRenamesSharesOpensAndDeletes() throws Exception {
        new File(Inbrowser.getDownloadPath(), "d").mkdirs();
        file("d/notes.txt", "text");
        openScreen();
        // Inside a folder the menu acts on the folder being shown.
        row("d").performClick();
        Browser.idle();
        // Rename asks for the new name in a dialog. Confirming renames the file in place inside d
        // and reports it in a snackbar.
        overflow("notes.txt", R.id.downloadMenuRename);
        ((EditText) Browser.dialog().findViewById(R.id.file_rename_edit)).setText("todo.txt");
        Browser.confirm();
        Browser.idle();
        assertEquals(Arrays.asList("todo.txt"), names());
        assertTrue(new File(Inbrowser.getDownloadPath(), "d/todo.txt").exists());
        assertEquals("Renamed to todo.txt", snacks.get(snacks.size() - 1));

        // Share goes through the system chooser, so a chooser activity is registered for the
        // intent to resolve. The ACTION_SEND it wraps is found in EXTRA_INTENT.
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName system = new ComponentName("android", "Chooser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(system, chooser);
        overflow("todo.txt", R.id.downloadMenuShare);
        Browser.confirm();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(PROVIDER + "d/todo.txt"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Open as needs some activity that views content URIs; the registered viewer is started
        // with the file's URI as its data.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("content");
        ComponentName viewer = new ComponentName("org.viewer", "Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, view);
        overflow("todo.txt", R.id.downloadMenuOpenAs);
        Browser.confirm();
        assertEquals(Uri.parse(PROVIDER + "d/todo.txt"), shadowOf(activity).getNextStartedActivity().getData());

        // Deleting the only file leaves d empty. Back returns to the root, where deleting d leaves
        // nothing and the empty-folder view shows.
        overflow("todo.txt", R.id.downloadMenuDelete);
        Browser.confirm();
        Browser.idle();
        assertEquals(Arrays.asList(), names());
        assertFalse(new File(Inbrowser.getDownloadPath(), "d/todo.txt").exists());
        activity.onBackPressed();
        Browser.idle();
        overflow("d", R.id.downloadMenuDelete);
        Browser.confirm();
        Browser.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.file_nothing_found_ui).getVisibility());
    }

    @Test
    public void longPressOnAFolderOpensItsMenuOnly() throws Exception {
        new File(Inbrowser.getDownloadPath(), "d").mkdirs();
        openScreen();
        // past the screen's first refresh, which lays the rows out anew
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row("d");
        // A touch down, one second of main-looper time, then an up at the same spot counts as a
        // long press on d. The test expects d's menu to pop up and the list to stay at the root
        // rather than open the folder.
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        Browser.idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertEquals(Arrays.asList("d"), names());
    }

    @Test
    public void iconsFollowTheTypeAndFoldersAreDeletedWithTheirFiles() throws Exception {
        file("a.png", "");
        file("b.mp4", "");
        file("c.pdf", "");
        new File(Inbrowser.getDownloadPath(), "d").mkdirs();
        file("d/e.txt", "inside");
        openScreen();
        // The statistics line counts d as one folder plus the three files beside it; e.txt inside
        // d is not counted.
        assertEquals("1 folders, 3 files.", ((TextView) activity.findViewById(R.id.filebrowserPathStatistics)).getText().toString());
        String[] names = {"a.png", "b.mp4", "c.pdf", "d"};
        int[] icons = {R.drawable.ic_file_image, R.drawable.ic_file_video, R.drawable.ic_file, R.drawable.ic_folder};
        for (int i = 0; i < names.length; i++) {
            // The row name is the failure message, so a mismatch tells which row had the wrong
            // icon.
            assertSame(names[i], ContextCompat.getDrawable(activity, icons[i]).getConstantState(),
                    ((ImageView) row(names[i]).findViewById(R.id.imageView)).getDrawable().getConstantState());
        }

        // A folder gets its own confirmation title, and confirming removes it together with e.txt
        // inside.
        overflow("d", R.id.downloadMenuDelete);
        assertEquals(activity.getString(R.string.confirm_removefile_folder), Browser.dialog().getTitleView().getText().toString());
        Browser.confirm();
        Browser.idle();
        assertFalse(new File(Inbrowser.getDownloadPath(), "d").exists());
        assertEquals(3, names().size());
        assertFalse(names().contains("d"));
    }

    @Test
    public void streamProxyServesTheRangeThePlayerAsksFor() throws Exception {
        // The file holds ten bytes, 0123456789. The inclusive range 2-5 gives the four bytes 2345,
        // a 206 status and the header bytes 2-5/10.
        File video = file("clip.mp4", "0123456789");
        StreamProxy proxy = new StreamProxy();
        proxy.init();
        proxy.start();
        try {
            // The proxy takes the file URI as the path after its own address.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getPort() + "/"
                    + Uri.fromFile(video)).openConnection();
            connection.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, connection.getResponseCode());
            assertEquals("bytes 2-5/10", connection.getHeaderField("Content-Range"));
            assertEquals("video/mp4", connection.getContentType());
            assertEquals("2345", new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).readLine());
        } finally {
            // Stopped in finally, so a failed assertion still ends the proxy before the next test.
            proxy.stop();
        }
    }
}
