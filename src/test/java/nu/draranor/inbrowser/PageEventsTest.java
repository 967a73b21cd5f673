/*
 * Calls the WebViewClient and WebChromeClient installed on the focused tab directly, as the
 * WebView would, and checks how the browser reacts to each callback: HTTP auth dialogs, load and
 * certificate errors, links handed to other apps, video links, file chooser results and fullscreen
 * video. The clients are read from the shadow WebView on every call, so they belong to whichever
 * tab is focused at that moment. ok confirms the latest dialog and idles so its result is applied.
 */
package nu.draranor.inbrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageEventsTest {

    private static WebView page(Inbrowser activity) {
        return Browser.tabs(activity).getCurrentFocusedTabWebview();
    }

    private static WebViewClient client(Inbrowser activity) {
        return shadowOf(page(activity)).getWebViewClient();
    }

    private static WebChromeClient chrome(Inbrowser activity) {
        return shadowOf(page(activity)).getWebChromeClient();
    }

    private static void ok() {
        Browser.confirm();
        Browser.idle();
    }

    @Test
    public void httpAuthenticationDialogAnswersTheRequest() {
        Inbrowser activity = Browser.start();
        final List<String> answer = new ArrayList<>();
        // The handler records the credentials passed to proceed as "user:password" instead of
        // answering a real server.
        HttpAuthHandler request = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer.add(username + ":" + password);
            }
        };

        client(activity).onReceivedHttpAuthRequest(page(activity), request, "intranet.example", "Staff");
        MaterialDialog dialog = Browser.dialog();
        // The dialog text is http_auth_text formatted with the host and the realm.
        assertEquals(activity.getString(R.string.http_auth_text, "intranet.example", "Staff"),
            ((TextView) dialog.findViewById(R.id.textHttpauth)).getText().toString());
        ((TextView) dialog.findViewById(R.id.username_edit)).setText("ann");
        ((TextView) dialog.findViewById(R.id.password_edit)).setText("secret");
        ok();

        // Confirming the dialog calls proceed exactly once, with the typed user name and password.
        assertEquals("[ann:secret]", answer.toString());
    }

    @Test
    public void loadErrorsGoToTheErrorPage() {
        Inbrowser activity = Browser.start();

        client(activity).onReceivedError(page(activity), WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://site.example/a");
        // A host lookup failure (ERROR_HOST_LOOKUP, -2) on an ordinary page redirects to the error
        // page with the code and the failed address as query parameters.
        assertEquals("http://errors.example/error.jsp?id=-2&url=http://site.example/a", Browser.loadedUrl(activity));

        client(activity).onReceivedError(page(activity), WebViewClient.ERROR_TIMEOUT, "timeout", Inbrowser.HOME_URL);
        // A timeout on the home page loads the bundled no_connection page instead.
        assertEquals("file:///android_asset/no_connection.html", Browser.loadedUrl(activity));

        page(activity).loadUrl("http://site.example/b");
        client(activity).onReceivedError(page(activity), WebViewClient.ERROR_CONNECT, "refused", "http://site.example/b");
        // A refused connection on an ordinary page leaves site.example/b as the loaded address.
        assertEquals("http://site.example/b", Browser.loadedUrl(activity));

        // Unless the user asked to be asked, a certificate error refuses the page.
        SslErrorHandler certificate = Shadow.newInstanceOf(SslErrorHandler.class);
        client(activity).onReceivedSslError(page(activity), certificate, new SslError(SslError.SSL_UNTRUSTED,
            new SslCertificate("site.example", "unknown", "", ""), "https://site.example/"));
        assertTrue(shadowOf(certificate).wasCancelCalled());
        assertFalse(shadowOf(certificate).wasProceedCalled());
    }

    @Test
    public void mailMarketAndIntentLinksAndVideosAreHandedOn() {
        Inbrowser activity = Browser.start();
        ShadowActivity shadow = shadowOf(activity);

        // A link is loaded once, here with the custom headers.
        assertTrue(client(activity).shouldOverrideUrlLoading(page(activity), "http://site.example/next"));
        assertEquals("http://site.example/next", Browser.loadedUrl(activity));

        // A mailto link needs one confirmation. It then starts a VIEW intent carrying the address
        // both as data and in EXTRA_EMAIL.
        assertTrue(client(activity).shouldOverrideUrlLoading(page(activity), "mailto:ann@mail.example"));
        ok();
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:ann@mail.example", mail.getDataString());
        assertArrayEquals(new String[]{"mailto:ann@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        List<String> snacks = Browser.snacks();
        // No app resolves this intent: link, so the browser posts the unable_to_open_activity
        // snack and starts nothing.
        assertTrue(client(activity).shouldOverrideUrlLoading(page(activity), "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("[" + activity.getString(R.string.unable_to_open_activity) + "]", snacks.toString());
        assertNull(shadow.getNextStartedActivity());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.example.app"));
        // Registering a resolver makes the market link resolve to com.example.store. The dialog
        // text names that package and the link.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, resolveInfo("com.example.store"));
        client(activity).shouldOverrideUrlLoading(page(activity), "market://details?id=org.example.app");
        MaterialDialog ask = Browser.dialog();
        assertEquals(activity.getString(R.string.start_activity_desc, "com.example.store", "market://details?id=org.example.app"),
            ask.getContentView().getText().toString());
        ok();
        // Two confirmations are needed before the store intent is started.
        ok();
        assertEquals("market://details?id=org.example.app", shadow.getNextStartedActivity().getDataString());

        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // With mp4 mapped to video/mp4, a video link is taken over and shown in a VideoFragment in
        // main_ui.
        assertTrue(client(activity).shouldOverrideUrlLoading(page(activity), "http://media.example/clip.mp4"));
        Browser.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_ui) instanceof VideoFragment);
    }

    /**
     * Only the package and activity name are filled in, enough for the shadow package manager to
     * resolve the intent and for the dialog to name the package.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    @Test
    public void fileChooserResultReachesThePage() {
        Inbrowser activity = Browser.start();
        final List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> page = chosen::add;

        // The params ask for a single image in MODE_OPEN. The title, file name hint and
        // createIntent return null.
        chrome(activity).onShowFileChooser(page(activity), page, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2048, chooser.requestCode);
        // The chooser is started for a result with request code 2048. The requested type travels
        // inside the intent wrapped in EXTRA_INTENT.
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The result is routed back through the started intent. Its single data URI reaches the
        // page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files.example/cat.png")));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://files.example/cat.png")}, chosen.get(0));
    }

    @Test
    public void fullscreenVideoShowsAndHidesTheCustomView() {
        Inbrowser activity = Browser.start();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        View video = new View(activity);
        final int[] hidden = {0};

        chrome(activity).onShowCustomView(video, () -> hidden[0]++);
        // The custom view is attached directly to the window's decor view, and the static
        // videoPlaying flag is set.
        assertEquals(decor, video.getParent());
        assertTrue(Inbrowser.videoPlaying);

        chrome(activity).onHideCustomView();
        assertNull(video.getParent());
        assertFalse(Inbrowser.videoPlaying);
        // Hiding removes the view, clears the flag, and calls the page's callback exactly once.
        assertEquals(1, hidden[0]);
    }
}
