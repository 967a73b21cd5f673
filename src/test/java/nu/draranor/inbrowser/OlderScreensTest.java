/*
 * Covers the standalone activities: preferences, the file browser, the image and video viewers,
 * and the screen reached with a fromError extra. Each is built through open, which runs the
 * activity's setup lifecycle and then idles. Native graphics mode lets Bitmap.compress write a
 * real PNG that the image viewer can decode. The file tests write into Inbrowser.getDownloadPath
 * after Browser.start, register MIME types for their extensions in the shadow MimeTypeMap, and
 * register StatFs figures for the folder. Two tests run an HttpServer on an ephemeral loopback
 * port and stop it in a finally block.
 */
package nu.draranor.inbrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.activity.FilebrowserActivity;
import nu.draranor.inbrowser.lib.activity.ImageActivity;
import nu.draranor.inbrowser.lib.activity.OrbotActivity;
import nu.draranor.inbrowser.lib.activity.PreferencesActivity;
import nu.draranor.inbrowser.lib.activity.VideoActivity;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.BrowserVersion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OlderScreensTest {

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume before the idle.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Browser.idle();
        return activity;
    }

    @Test
    public void preferencesStoreTheirValuesAndHandBackAPageUrl() {
        PreferencesActivity prefs = open(PreferencesActivity.class, new Intent());

        ListPreference tor = (ListPreference) prefs.findPreference("prefTor");
        assertTrue(tor.getSummary().toString().startsWith("[DISABLED]"));
        // The change listener is called directly, as the framework would call it. The value is set
        // only if the listener accepts it, and the summary then shows the new [FORCED] prefix.
        if (tor.getOnPreferenceChangeListener().onPreferenceChange(tor, "forced")) {
            tor.setValue("forced");
        }
        assertTrue(tor.getSummary().toString().startsWith("[FORCED]"));
        // The toast text is tor_support_forced formatted with the version name.
        assertEquals(prefs.getString(R.string.tor_support_forced, BrowserVersion.getVersionname()), ShadowToast.getTextOfLatestToast());
        assertEquals("forced", PreferencesHandler.getInstance().getprefTor());

        Preference twitter = prefs.findPreference("static_follow_twitter");
        // Clicking the link preference finishes the activity with RESULT_OK and returns the page
        // address in the prefUrl extra.
        twitter.getOnPreferenceClickListener().onPreferenceClick(twitter);
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        assertEquals("https://twitter.com/exampledevapps", shadowOf(prefs).getResultIntent().getStringExtra("prefUrl"));
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void filebrowserListsDownloadsAndOpensVideosAndImagesInTheirScreens() throws Exception {
        Browser.start();
        String folder = Inbrowser.getDownloadPath();
        new File(folder).mkdirs();
        // An empty file is enough for the video, because only its URI is checked. The PNG needs
        // real image bytes, because the viewer decodes it and must end up with a drawable.
        new FileOutputStream(folder + "clip.mp4").close();
        try (FileOutputStream png = new FileOutputStream(folder + "cat.png")) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        MimeTypeMap types = MimeTypeMap.getSingleton();
        shadowOf(types).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(types).addExtensionMimeTypeMapping("png", "image/png");
        // registerStats takes the path, then block count, free blocks and available blocks, so
        // StatFs on this folder reports 1000, 500 and 500.
        ShadowStatFs.registerStats(folder, 1000, 500, 500);

        FilebrowserActivity files = open(FilebrowserActivity.class, new Intent());
        ListView list = files.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The list may put either file first, so this finds the video's position; 1 - video is
        // then the image's position.
        int video = "clip.mp4".equals(((FileModel) list.getAdapter().getItem(0)).getName()) ? 0 : 1;

        shadowOf(list).performItemClick(video);
        // The click only records the intent it starts. The test builds the viewer from that
        // recorded intent to check what it received.
        Intent play = shadowOf(files).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        VideoActivity player = open(VideoActivity.class, play);
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoURIString().endsWith("/clip.mp4"));

        shadowOf(list).performItemClick(1 - video);
        Intent show = shadowOf(files).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
        ImageActivity image = open(ImageActivity.class, show);
        // The title is the file name with one leading space.
        assertEquals(" cat.png", ((Toolbar) image.findViewById(R.id.image_toolbar)).getTitle().toString());
        assertNotNull(((ImageView) image.findViewById(R.id.ImageViewer)).getDrawable());
    }

    @Test
    public void filebrowserListsAFullFolderFoldersFirstThenNewestFiles() throws Exception {
        Browser.start();
        String folder = Inbrowser.getDownloadPath();
        new File(folder + "d").mkdirs();
        // Folder d gets the oldest time, 1000000000 ms, and files 1 to 5 get 2001000000 to
        // 2005000000 ms, so 5.txt is the newest. The expected order shows the folder first,
        // although it is oldest, and then the files newest first.
        new File(folder + "d").setLastModified(1000000000L);
        for (int i = 1; i <= 5; i++) {
            new FileOutputStream(folder + i + ".txt").close();
            new File(folder + i + ".txt").setLastModified(2000000000L + i * 1000000L);
        }
        // Zero free and available blocks: the full folder the test name refers to.
        ShadowStatFs.registerStats(folder, 1000, 0, 0);

        ListView list = open(FilebrowserActivity.class, new Intent()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileModel) list.getAdapter().getItem(i)).getName());
        }
        assertEquals(Arrays.asList("d", "5.txt", "4.txt", "3.txt", "2.txt", "1.txt"), names);
    }

    @Test
    public void filebrowserOffersCancelOnlyForRunningDownloadsAndRefreshesThemAfterAViewer() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The server announces 8192 bytes, sends 1024, and waits on the latch. 1024 / 8192 is
            // 12.5 percent, which the progress reads as "12".
            exchange.sendResponseHeaders(200, 8192);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[1024]);
                body.flush();
                release.await();
                body.write(new byte[7168]);
            } catch (InterruptedException e) {
                // the test ended
            }
        });
        server.start();
        try {
            Inbrowser browser = Browser.start();
            String folder = Inbrowser.getDownloadPath();
            new File(folder).mkdirs();
            new FileOutputStream(folder + "clip.mp4").close();
            // clip.mp4 is dated about 100000 seconds into the future, so once big.pdf finishes,
            // clip.mp4 sorts first as the newest file. While big.pdf is still running, big.pdf is
            // at the top instead.
            new File(folder + "clip.mp4").setLastModified(System.currentTimeMillis() + 100000000L);
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
            ShadowStatFs.registerStats(folder, 1000, 500, 500);
            DownloadAsyncTask.confirmCreateAndExecute(browser, "http://127.0.0.1:" + server.getAddress().getPort() + "/big.pdf", "big.pdf");
            Browser.waitFor(() -> "12".equals(DownloadAsyncTask.getTask("big.pdf").getProgressPercentage()));

            ActivityController<FilebrowserActivity> files = Robolectric.buildActivity(FilebrowserActivity.class, new Intent()).setup();
            ListView list = files.get().getListView();
            assertEquals("big.pdf", ((FileModel) list.getAdapter().getItem(0)).getName());
            // Long-clicking position 1, the finished clip.mp4, shows no dialog. The cancel prompt
            // belongs only to running downloads.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
            assertNull(ShadowDialog.getLatestDialog());

            shadowOf(list).performItemClick(1);
            // Opens the clip in its viewer, then takes the file browser through pause, stop, start
            // and resume, as when the viewer is left again.
            files.pause().stop().start().resume();
            // Releases the remaining 7168 bytes so the download can finish.
            release.countDown();
            Browser.waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
            // Two seconds of main-looper time let the list refresh after the download ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("clip.mp4", ((FileModel) list.getAdapter().getItem(0)).getName());
        } finally {
            // Counting down again in finally keeps the server's handler thread from waiting
            // forever if an assertion fails. stop(0) stops the server without waiting.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void videoScreenDownloadsThroughTheDownloadPrompt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // For HttpServer, a length of -1 means the response has no body, so only the
            // Content-Type header reaches the client.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Inbrowser browser = Browser.start();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            VideoActivity player = open(VideoActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.VideoView)).getVideoURIString());

            // Selecting the item with id 2 closes the player and leads to the download prompt.
            player.onOptionsItemSelected(new RoboMenuItem(2));
            assertTrue(player.isFinishing());
            // The prompt appears only after background work, so the test polls for a
            // MaterialDialog.
            Browser.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals(browser.getString(R.string.confirm_download_title),
                Browser.dialog().getTitleView().getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void orbotScreenButtonsInstallOrbotAndRestartTheBrowser() {
        OrbotActivity orbot = open(OrbotActivity.class, new Intent().putExtra("fromError", "0"));

        orbot.findViewById(R.id.orbot_install_orbot).performClick();
        // The install button opens the store details address for the package named in the URI.
        assertEquals("market://details?id=org.torproject.android", shadowOf(orbot).getNextStartedActivity().getDataString());

        PreferenceManager.getDefaultSharedPreferences(orbot).edit().putString("prefTor", "forced").commit();
        // With prefTor set to forced, the disable button writes disabled, ends the process with
        // status 0, and starts Inbrowser again.
        assertEquals(Integer.valueOf(0), Browser.exitStatus(() -> orbot.findViewById(R.id.orbot_disable_force).performClick()));
        assertEquals("disabled", PreferenceManager.getDefaultSharedPreferences(orbot).getString("prefTor", ""));
        assertEquals(Inbrowser.class.getName(), shadowOf(orbot).getNextStartedActivity().getComponent().getClassName());
    }
}
