/*
 * Drives the browser's download flow end to end under Robolectric, against a local HTTP server
 * that is started before each test. Each test reaches the download prompt in one of two ways:
 * through the current tab's WebView download listener, or by handing a URL straight to the
 * download handler. It then checks the prompt's text and icon, confirms it, and waits for the
 * running-download count to reach zero or for a snackbar message. The server's /slow/ responses
 * block on a shared latch. This lets a test hold a download mid-transfer, cancel or replace it,
 * and only then let the old transfer end. stop() releases the latch so no handler thread stays
 * blocked.
 */
package nu.draranor.inbrowser;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Holds every /slow/ response after its first 1024 bytes; it is released by the test itself
     * or, at the latest, by stop().
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Inbrowser activity;
    private List<String> snacks;

    /**
     * Serves 3000 bytes typed by extension; /attach/ names the file in Content-Disposition, /late/ too but refuses HEAD,
     * /slow/ sends 8 KB and holds after the first one.
     */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a /slow/ response waiting on the
        // latch does not stall the HEAD and GET requests of a second download.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // /late/ answers HEAD with 405 and no body, so its attachment name reaches the client
            // only with the GET that carries the data.
            if (head && path.startsWith("/late/")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            // Example: /slow/big.pdf sends 8192 bytes and /files/report.pdf sends 3000. The type
            // comes from the path's ending and defaults to image/png, which is why /dl/picture is
            // offered as picture.png.
            int length = path.startsWith("/slow/") ? 8192 : 3000;
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".pdf") ? "application/pdf" : path.endsWith(".mp4") ? "video/mp4" : "image/png");
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            if (path.startsWith("/attach/") || path.startsWith("/late/")) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=named.zip");
            }
            // For HEAD, a length of -1 sends headers with no body, while the Content-Length set
            // above still tells the client the full size.
            exchange.sendResponseHeaders(200, head ? -1 : length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first 1024 of 8192 bytes are flushed before the handler blocks on the latch,
                // so the client sees 1024 / 8192 = 12.5%, which the tests read as 12.
                if (!head && path.startsWith("/slow/")) {
                    body.write(new byte[1024]);
                    body.flush();
                    release.await();
                    body.write(new byte[length - 1024]);
                } else if (!head) {
                    body.write(new byte[length]);
                }
            } catch (Exception e) {
                // the download was cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Releases any handler still held on the latch before the server stops, so no pool thread
        // is left waiting.
        release.countDown();
        server.stop(0);
    }

    /**
     * The permission is granted before the activity starts, for tests that expect no permission
     * request. The registered file-system stats give the download path 1000 blocks total, free and
     * available.
     */
    private void start(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity = Browser.start();
        snacks = Browser.snacks();
        ShadowStatFs.registerStats(Inbrowser.getDownloadPath(), 1000, 1000, 1000);
    }

    /** The page's download link as the WebView hands it to the program. */
    private DownloadListener page() {
        return shadowOf(Browser.tabs(activity).getCurrentFocusedTabWebview()).getDownloadListener();
    }

    /**
     * Waits until the latest dialog is a MaterialDialog, so a test gets the download prompt rather
     * than whatever dialog came before it.
     */
    private static MaterialDialog prompt() throws InterruptedException {
        Browser.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return Browser.dialog();
    }

    /**
     * Goes to the download handler directly, skipping the WebView listener, for URLs whose prompt
     * a test needs without a page.
     */
    private MaterialDialog prompt(String url) throws InterruptedException {
        Inbrowser.getDownloadhandler().handleDownload(url);
        return prompt();
    }

    /** Name, size, type and connection lines of the prompt. */
    private static List<String> lines(Dialog prompt) {
        return Arrays.asList(text(prompt, R.id.dialog_download_text), text(prompt, R.id.dialog_download_file_size_text),
                text(prompt, R.id.dialog_download_file_type_text), text(prompt, R.id.dialog_download_https_text));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Compares constant states because each getDrawable call returns a new Drawable, while loads
     * of the same resource share one state.
     */
    private void assertIcon(int drawable, Dialog prompt) {
        assertSame(ContextCompat.getDrawable(activity, drawable).getConstantState(),
                ((ImageView) prompt.findViewById(R.id.dialog_download_imageView)).getDrawable().getConstantState());
    }

    @Test
    public void downloadLinkShowsPromptAndSavesIntoDownloadFolder() throws Exception {
        start(true);
        // Mimics the WebView reporting a 3000-byte PDF link; 3000 / 1024 = 2.93 is the size line
        // the prompt must show.
        page().onDownloadStart(base + "/files/report.pdf", "agent", "", "application/pdf", 3000);
        MaterialDialog prompt = prompt();
        assertEquals(Arrays.asList("Do you want to download report.pdf?", "2.93KB", "application/pdf", "Insecure connection (HTTP)"),
                lines(prompt));

        // Confirming saves the file under the name from the URL path. No storage permission is
        // requested, because start(true) already granted it.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertEquals(3000, new File(Inbrowser.getDownloadPath(), "report.pdf").length());
        assertEquals(Arrays.asList("Download started", "Downloaded report.pdf"), snacks);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void dataUrlIsSavedDecodedAfterAskingForStorage() throws Exception {
        // start(false) leaves storage ungranted, so confirming the prompt has to request
        // WRITE_EXTERNAL_STORAGE before anything is saved.
        start(false);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
        // A data URL carries no file name, so the prompt offers untitled with the extension of its
        // image/png type. The saved file must hold the decoded bytes in png, not the URL text.
        page().onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "agent", "", "image/png", 0);
        MaterialDialog prompt = prompt();
        assertEquals("Do you want to download untitled.png?", text(prompt, R.id.dialog_download_text));
        assertEquals("image/png", text(prompt, R.id.dialog_download_file_type_text));

        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Browser.waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertArrayEquals(png, Files.readAllBytes(new File(Inbrowser.getDownloadPath(), "untitled.png").toPath()));
    }

    @Test
    public void runningDownloadShowsProgressAndCanBeCancelled() throws Exception {
        start(true);
        // The /slow/ download stops after 1024 of 8192 bytes, so its progress settles at 12 until
        // the latch is released.
        prompt(base + "/slow/big.pdf").getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> "12".equals(DownloadAsyncTask.getTask("big.pdf").getProgressPercentage()));

        activity.gotoDownloads();
        Browser.idle();
        RecyclerView running = activity.findViewById(R.id.downloaded_current_list_recyclerview);
        View row = running.getChildAt(0);
        assertEquals("big.pdf", ((TextView) row.findViewById(R.id.fileitemtext)).getText().toString());
        assertEquals(base + "/slow/big.pdf", ((TextView) row.findViewById(R.id.fileitemsubtext)).getText().toString());
        assertEquals("12%", ((TextView) row.findViewById(R.id.fileitemprogress)).getText().toString());

        // A long press on the running row asks to cancel. Confirming before the release means the
        // transfer ends as cancelled and leaves no big.pdf behind.
        row.performLongClick();
        Browser.idle();
        Browser.confirm();
        release.countDown();
        Browser.waitFor(() -> snacks.contains("Download canceled"));
        assertTrue(snacks.contains("Download canceled"));
        assertFalse(new File(Inbrowser.getDownloadPath(), "big.pdf").exists());
    }

    @Test
    public void cancelledDownloadEndingLateLeavesTheNewDownloadOfItsName() throws Exception {
        start(true);
        prompt(base + "/slow/big.pdf").getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> "12".equals(DownloadAsyncTask.getTask("big.pdf").getProgressPercentage()));
        // Cancels the held download, then starts and finishes a second, 3000-byte big.pdf while
        // the first transfer is still blocked.
        assertTrue(DownloadAsyncTask.cancelDownload("big.pdf"));
        prompt(base + "/files/big.pdf").getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> snacks.contains("Downloaded big.pdf"));

        // Only now does the cancelled transfer wake up and end, and its cleanup must not remove or
        // overwrite the new 3000-byte file of the same name.
        release.countDown();
        Browser.waitFor(() -> snacks.contains("Download canceled"));
        assertTrue(snacks.contains("Download canceled"));
        assertEquals(3000, new File(Inbrowser.getDownloadPath(), "big.pdf").length());
    }

    @Test
    public void nameGivenOnlyWithTheDataLeavesTheFileOfThatNameAlone() throws Exception {
        start(true);
        // A file named named.zip already exists. /late/ gives that name only on GET, after the
        // prompt has already chosen the URL name get, so the download must keep writing to get.
        File mine = new File(Inbrowser.getDownloadPath(), "named.zip");
        mine.getParentFile().mkdirs();
        Files.write(mine.toPath(), new byte[] {1, 2, 3});
        prompt(base + "/late/get").getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(mine.toPath()));
        assertEquals(3000, new File(Inbrowser.getDownloadPath(), "get").length());
    }

    @Test
    public void dataUrlThatIsNotBase64EndsWithoutAFile() throws Exception {
        start(true);
        // The test expects this base64 payload to fail decoding: the task must end and write no
        // untitled.png.
        page().onDownloadStart("data:image/png;base64,AAAAA", "agent", "", "image/png", 0);
        prompt().getActionButton(DialogAction.POSITIVE).performClick();
        Browser.waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertEquals(0, DownloadAsyncTask.getNumberOfDownloadsRunning());
        assertFalse(new File(Inbrowser.getDownloadPath(), "untitled.png").exists());
    }

    @Test
    public void nameTypeAndIconComeFromHeadersThenUrl() throws Exception {
        start(true);
        // Content-Disposition wins over the path, so /attach/get?id=7 is offered as named.zip. A
        // plain path keeps its full archive.tar.gz name and drops the query.
        assertEquals("Do you want to download named.zip?", text(prompt(base + "/attach/get?id=7"), R.id.dialog_download_text));
        assertEquals("Do you want to download archive.tar.gz?", text(prompt(base + "/dl/archive.tar.gz?token=1"), R.id.dialog_download_text));
        // This redirect link's url parameter carries the real target, and the offered name
        // song.mp3 comes from that parameter rather than from /out.
        String redirect = base + "/out?url=" + URLEncoder.encode("http://127.0.0.1:1/music/song.mp3", "UTF-8") + "&ref=1";
        assertEquals("Do you want to download song.mp3?", text(prompt(redirect), R.id.dialog_download_text));

        MaterialDialog prompt = prompt(base + "/dl/picture");
        assertEquals("Do you want to download picture.png?", text(prompt, R.id.dialog_download_text));
        assertIcon(R.drawable.ic_file_image, prompt);
        prompt = prompt(base + "/dl/movie.mp4");
        assertEquals("video/mp4", text(prompt, R.id.dialog_download_file_type_text));
        assertIcon(R.drawable.ic_file_video, prompt);

        assertEquals("Do you want to download base64.png?", text(prompt("http://127.0.0.1:1/base64.png"), R.id.dialog_download_text));
        prompt = prompt("https://127.0.0.1:1/files/x.pdf");
        assertEquals(Arrays.asList("Do you want to download x.pdf?", "Unknown size", "Unknown file type", "Secure connection (HTTPS)"),
                lines(prompt));
        assertIcon(R.drawable.ic_file, prompt);
    }
}
