/*
 * Checks search suggestions for the address field. Each test first points the browser at a fresh
 * StubServer and turns on "prefGoogleAutocomplete", and both must happen before Browser.start. One
 * test types into the field, then uses the list's fill button and row text. The other runs its own
 * HTTP server to check the request query, the parsing of the JSON reply, and that a chosen
 * suggestion is inserted exactly as it reads. suggestionsFor and suggest poll, because replies
 * arrive from background work.
 */
package nu.draranor.inbrowser;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.SuggestionsAsyncTask;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import stub.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    private StubServer stub;

    @Before
    public void pointAtStub() throws Exception {
        stub = new StubServer(0);
        Browser.useStub(stub);
        Browser.prefs().putBoolean("prefGoogleAutocomplete", true).commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Waits up to 5 s for the list to show the suggestions for the given text. */
    private static ListView suggestionsFor(Inbrowser activity, String text) throws InterruptedException {
        ListView list = activity.findViewById(R.id.suggestionView);
        // The first item must start with the typed text, so a list still showing an earlier query
        // does not count. After a timeout the list is returned anyway, and the asserts that follow
        // fail.
        Browser.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0
            && list.getAdapter().getItem(0).toString().startsWith(text));
        return list;
    }

    @Test
    public void typingShowsSuggestionsThatFillOrSearch() throws Exception {
        Inbrowser activity = Browser.start();
        UrlInputField field = activity.findViewById(R.id.urltext);
        field.requestFocus();
        // The text goes in through the field's InputConnection, the way a keyboard delivers it.
        field.onCreateInputConnection(new EditorInfo()).commitText("ca", 1);
        ListView list = suggestionsFor(activity, "ca");
        assertEquals(View.VISIBLE, list.getVisibility());
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(list.getAdapter().getItem(i));
        }
        // These are the stub's six answers for "ca", in the order they are shown.
        assertEquals(Arrays.asList("cache", "calendar", "camera", "car", "cat", "catalog"), shown);

        // The button beside "catalog" fills the field with it and asks again.
        list.getChildAt(5).findViewById(R.id.addsuggestionbutton).performClick();
        assertEquals("catalog", field.getText().toString().trim());
        list = suggestionsFor(activity, "catalog");
        // For "catalog" the stub returns a single suggestion.
        assertEquals(1, list.getAdapter().getCount());

        // The text of a row searches it.
        list.getChildAt(0).findViewById(R.id.searchtext).performClick();
        Browser.idle();
        assertEquals(View.GONE, list.getVisibility());
        // The search uses the default engine, q=catalog and region gl=us, and hides the list.
        assertEquals(Inbrowser.HOME_URL_BASE + "?engine=default&q=catalog&gl=us", Browser.loadedUrl(activity));
    }

    @Test
    public void suggestionRequestAndParsing() throws Exception {
        List<String> asked = new ArrayList<>();
        // A one-element array lets the server's lambda read the body the test sets before each
        // request.
        String[] body = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/s", exchange -> {
            // The raw query is kept so the encoding can be checked exactly.
            asked.add(exchange.getRequestURI().getRawQuery());
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        Context app = RuntimeEnvironment.getApplication();
        try (OutputStream out = app.openFileOutput("main.properties", Context.MODE_PRIVATE)) {
            // The local file supplies the config path and a suggestions endpoint whose %s marks
            // where the query goes.
            out.write(("ib.config.path=" + stub.baseUrl() + "/none\nib.suggestions.endpoint=http://127.0.0.1:"
                + server.getAddress().getPort() + "/s?hl=en&q=%s\n").getBytes("UTF-8"));
        }
        Inbrowser activity = Browser.start();
        try {
            body[0] = "[\"red c\",[\"red car\",\"red cat\"]]";
            assertEquals(Arrays.asList("red car", "red cat"), suggest("red c"));
            // For "hl=en&q=%s", the request arrives with hl rewritten to en_US, the space encoded
            // as "+", and gl=en_US appended.
            assertEquals("hl=en_US&q=red+c&gl=en_US", asked.get(0));
            // No second element or no JSON: no suggestions are handed on.
            body[0] = "[\"red c\"]";
            // With no usable list, the callback never runs, so suggest gives null after its 5 s
            // wait.
            assertEquals(null, suggest("red c"));
            body[0] = "<html>busy</html>";
            assertEquals(null, suggest("red c"));

            // A chosen suggestion goes into the field as it reads.
            body[0] = "[\"&lt\",[\"&lt; entity\"]]";
            UrlInputField field = activity.findViewById(R.id.urltext);
            field.requestFocus();
            field.onCreateInputConnection(new EditorInfo()).commitText("&lt", 1);
            suggestionsFor(activity, "&lt").getChildAt(0).findViewById(R.id.addsuggestionbutton).performClick();
            // "&lt; entity" is inserted without turning the entity into "<", followed by a space.
            assertEquals("&lt; entity ", field.getText().toString());
        } finally {
            server.stop(0);
        }
    }

    /** Asks for suggestions as the controller does; null when none were handed on within 5 s. */
    private static List<String> suggest(String text) throws InterruptedException {
        List<Collection<String>> got = new ArrayList<>();
        // The constructor alone starts the request here, and got::add collects what it hands on.
        new SuggestionsAsyncTask(text, got::add);
        Browser.waitFor(() -> !got.isEmpty());
        // The first collection handed on is copied into a list so it compares equal to
        // Arrays.asList.
        return got.isEmpty() ? null : new ArrayList<>(got.get(0));
    }
}
