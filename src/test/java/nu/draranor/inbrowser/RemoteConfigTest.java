/*
 * Checks remote configuration held in the app-private file main.properties. The file names a
 * config URL under ib.config.path, and on start the browser downloads that URL, replaces the file
 * with the download, and serves its keys through PropertiesHandler. If the download fails, the
 * local file and its values stay in use. Each test gets a fresh StubServer, created before the
 * test and stopped after it, so no state is shared between tests.
 */
package nu.draranor.inbrowser;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import stub.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final String KEY = "ib.suggestions.endpoint";
    private StubServer stub;

    @Before
    public void startStub() throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl then reports the real address.
        stub = new StubServer(0);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private static void writeLocal(String text) throws IOException {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("main.properties", Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readLocal() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput("main.properties")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void configIsDownloadedIntoMainPropertiesAndUsed() throws Exception {
        // Only the config address is known locally; the rest comes from the config endpoint.
        writeLocal("ib.config.path=" + stub.baseUrl() + "/config\n");
        Browser.start();
        String endpoint = stub.baseUrl() + "/complete/search?hl=en&client=android&q=%s";
        // The download runs in the background, so the test polls until the property takes the
        // stub's value.
        Browser.waitFor(() -> endpoint.equals(PropertiesHandler.getProperty(KEY)));
        assertEquals(endpoint, PropertiesHandler.getProperty(KEY));
        // The whole file now equals what the stub served, not a merge with the earlier single
        // line.
        assertEquals(stub.properties(), readLocal());
    }

    @Test
    public void failedDownloadKeepsLocalConfig() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // A second server answers every path with status 500 and no body (length -1), counting
        // each request it receives.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            // The count rises only after the response is closed, so waiting on it means the
            // browser has already had its error.
            asked.incrementAndGet();
        });
        broken.start();
        String local = "ib.config.path=http://127.0.0.1:" + broken.getAddress().getPort() + "/config\n"
            + KEY + "=" + stub.baseUrl() + "/complete/search?q=%s\n";
        writeLocal(local);
        try {
            Browser.start();
            Browser.waitFor(() -> asked.get() > 0);
            // The extra wait and idle leave time for a retry or a late file write, so the later
            // asserts also show that neither happened within that window.
            Thread.sleep(300);
            Browser.idle();
        } finally {
            // Stopping in finally frees the port even when start or the wait throws.
            broken.stop(0);
        }
        assertEquals(1, asked.get());
        assertEquals(local, readLocal());
        // The endpoint still comes from the local file, because the failed download changed
        // nothing.
        assertEquals(stub.baseUrl() + "/complete/search?q=%s", PropertiesHandler.getProperty(KEY));
    }
}
