package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

public class InBrowserWebViewClient extends WebViewClient {

    /**
     * Cached from the tab at construction; the key for history updates and for removal in dispose.
     */
    private UUID tabId;
    private DownloadHandler downloadhandler;
    private Tab tab;
    private Inbrowser inbrowser;
    private TopbarController topbarController;
    private TabHistoryDatabaseHandler historyHandler;
    private MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
    private Callback<TabData> onPageChangedCallback;


    /**
     * @param tab
     * @param inbrowser
     * @param topbarController
     * @param historyHandler
     * @param onPageChangedCallback
     */
    public InBrowserWebViewClient(Tab tab, final Inbrowser inbrowser, TopbarController topbarController, TabHistoryDatabaseHandler historyHandler, Callback<TabData> onPageChangedCallback) {
        this.tab = tab;
        this.inbrowser = inbrowser;
        this.topbarController = topbarController;
        this.historyHandler = historyHandler;
        this.onPageChangedCallback = onPageChangedCallback;
        tabId = tab.getTabId();
        downloadhandler = new DownloadHandler(inbrowser);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for a null or empty URL stops the WebView from loading it.
        if(Strings.isNullOrEmpty(url)) return true;
        // The MIME type comes from the URL's extension, e.g. ".../clip.mp4" gives "mp4" and then
        // "video/mp4", which is handed to the download handler and not loaded.
        String extention = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimetype = mMimeTypeMap.getMimeTypeFromExtension(extention);

        if(!Strings.isNullOrEmpty(mimetype) && mimetype.startsWith("video")) {
            downloadhandler.contentHandler(url, mimetype);
            return true;
        }
        if(url.startsWith("default://")){
            // Rewritten to an http URL and opened in an outside app; confirmedStartActivity shows
            // the no_browser text if nothing can handle it.
            url = "http://" + url.substring(15);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_browser));
            return true;
        } else if (url.startsWith("mailto:")) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("message/rfc822");
            // For one particular mailto address a subject made of the app name and "Advertisement"
            // is added.
            if (url.startsWith("mailto:ads@publisher.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, inbrowser.getResources()
                        .getString(R.string.app_name)+" Advertisement");
            // The whole mailto URL, prefix included, goes in as the recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {url});
            intent.setData(Uri.parse(url));
            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_email_app));
            return true;
        } else if (url.startsWith("tel:")||url.startsWith("callto:")) {
            final String phone_nr;
            // callto: becomes tel:, e.g. "callto:123" turns into "tel:123"; tel: URLs pass
            // unchanged.
            if (url.startsWith("callto:"))
                phone_nr = url.replace("callto:", "tel:");
            else
                phone_nr = url;
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(phone_nr));
            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_email_app));
            return true;
        } else if (url.contains("about:")) {
            return true;
        } else {
            if(URLUtil.isValidUrl(url)|| url.startsWith("data:")){
                if(url.startsWith("data:")){
                    // data: URLs fall to the default behaviour, which leaves the WebView to load
                    // them itself.
                    return super.shouldOverrideUrlLoading(view, url);
                }else {
                    // Valid URLs are reloaded here with the headers from Utils.generateHeaders
                    // (loadUrl with headers needs API 8), and true is returned so the WebView does
                    // not also load them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        view.loadUrl(url, Utils.generateHeaders());
                    else
                        view.loadUrl(url);
                    return true;
                }
            }else{
                final Uri uri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                Log.d("InBrowserWebViewClient", "uri: " + uri);
                String packageName = null;
                try{
                    // resolveActivity returns null when no app matches, so the field access
                    // throws, the catch runs and packageName stays null, which leads to the snack
                    // bar below.
                    packageName = inbrowser.getApplicationContext().getPackageManager()
                            .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
                    try {
                        // Decoded and cut to 100 characters only for display in the dialog; if
                        // decoding fails the raw URL is shortened instead.
                        url = Utils.abbreviateString(URLDecoder.decode(url, "UTF-8"), 100);
                    } catch (UnsupportedEncodingException e) {
                        url = Utils.abbreviateString(url, 100);
                    }
                }catch (Exception e){
                    url = null;
                }
                if (packageName == null){
                    Utils.showSnackBar(inbrowser.getResources().getString(R.string.unable_to_open_activity), Snackbar.LENGTH_SHORT, null);
                }else {
                    // The intent is fired only when the user answers yes; the method returns true
                    // either way, so the WebView never loads the URL.
                    MaterialDialog.Builder startAlert = new MaterialDialog.Builder(inbrowser);
                    startAlert.title(inbrowser.getString(R.string.start_activity));
                    startAlert.content(inbrowser.getString(R.string.start_activity_desc, packageName, url));
                    startAlert.positiveText(R.string.yes);
                    startAlert.negativeText(R.string.no);
                    startAlert.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.unable_to_open_activity));
                        }
                    });
                    startAlert.show();
                }
                return true;

            }
        }
    }

    @Override
    public void onScaleChanged (WebView view, float oldScale, float newScale){
        // A redraw is requested only for a view that is on screen.
        if (view.isShown()) {
            view.invalidate();
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler errorHandler, SslError error) {
        Log.d("InBrowserWebViewClient", "SSL Error: " + error);
        // The topbar is marked before any decision, so it shows the error even when the load is
        // cancelled.
        topbarController.setHttpsError(true);
        // Unless the user preference allows HTTPS errors, or on API 7 and below, the load is
        // cancelled without asking.
        if (!PreferencesHandler.getInstance().getPrefHttpserrors()||Build.VERSION.SDK_INT<=Build.VERSION_CODES.ECLAIR_MR1) {
            errorHandler.cancel();
            return;
        }

        String message = null;
        // Four error types map to localized messages; any other type falls back to the error's own
        // text below.
        switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = inbrowser.getText(R.string.ssl_error_1).toString();
                break;
            case SslError.SSL_IDMISMATCH:
                message = inbrowser.getText(R.string.ssl_error_2).toString();
                break;
            case SslError.SSL_DATE_INVALID:
                message = inbrowser.getText(R.string.ssl_error_4).toString();
                break;
            case SslError.SSL_INVALID:
                message = inbrowser.getText(R.string.ssl_error_5).toString();
                break;
            default:
        }

        if (message == null) {// unknown error type: let the user decide
            message = error.toString();
        }
        MaterialDialog.Builder sslAlert = new MaterialDialog.Builder(inbrowser);
        sslAlert.title(inbrowser.getString(R.string.ssl_error_header));
        sslAlert.content(inbrowser.getString(R.string.ssl_error_text, message, error.toString()));
        sslAlert.positiveText(R.string.yes);
        sslAlert.negativeText(R.string.no);
        sslAlert.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Proceeding keeps the error mark; refusing resets the topbar through
                // onPageFinished before cancelling.
                topbarController.setHttpsError(true);
                errorHandler.proceed();
            }
            @Override
            public void onNegative (MaterialDialog dialog) {
                topbarController.onPageFinished();
                errorHandler.cancel();
            }
        });
        sslAlert.show();
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
        Log.d("InBrowserWebViewClient", "Browser Error: " + errorCode + " - "+description);
        // For these six errors with a known failing URL the page is replaced. Home and search
        // domains get the bundled no_connection page; any other site gets a remote error page with
        // the code and URL as query parameters.
        if ((errorCode == ERROR_REDIRECT_LOOP||
                errorCode == ERROR_HOST_LOOKUP||
                errorCode == ERROR_TIMEOUT||
                errorCode == ERROR_BAD_URL||
                errorCode == ERROR_UNSUPPORTED_SCHEME||
                errorCode == ERROR_FILE_NOT_FOUND)
                &&!Strings.isNullOrEmpty(failingUrl)){
            if(UrlUtils.findDomainInList(failingUrl, Inbrowser.HOME_DOMAINS)||
                    UrlUtils.findDomainInList(failingUrl, Inbrowser.SEARCH_DOMAINS)){
                view.loadUrl("file:///android_asset/no_connection.html");
            }else{
                view.loadUrl("http://errors.example/error.jsp?id=" + errorCode + "&url=" + failingUrl);
            }
        }
        // A proxy authentication or SSL handshake failure while Tor.isOrbotRunning() reports true
        // opens the OrbotFragment in the current language.
        if ((errorCode == ERROR_PROXY_AUTHENTICATION||errorCode == ERROR_FAILED_SSL_HANDSHAKE)
                && Tor.isOrbotRunning()) {
            FragmentUtils.showFragment("InBrowserFragment",
                    OrbotFragment.newInstance(Inbrowser.getCurrentLanguage(), true),
                    false, inbrowser.getSupportFragmentManager(),
                    R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, inbrowser.getApplicationContext());
        }
        if(errorCode == 401){
            Log.d("InBrowserWebViewClient", "Got 401");
        }
    }
    @Override
    public void onReceivedHttpAuthRequest (final WebView view, final HttpAuthHandler authHandler, final String host, final String realm) {
        // Builds the login form from the http_authentication layout and shows the host and realm
        // in its text.
        LayoutInflater inflater = LayoutInflater.from(inbrowser);
        View httpAuthenticationView = inflater.inflate(R.layout.http_authentication, null);
        final TextView usernameView = (TextView) httpAuthenticationView.findViewById(R.id.username_edit);
        final TextView passwordView = (TextView) httpAuthenticationView.findViewById(R.id.password_edit);
        TextView authTextView = (TextView) httpAuthenticationView.findViewById(R.id.textHttpauth);

        authTextView.setText(inbrowser.getString(R.string.http_auth_text, host, realm));

        MaterialDialog.Builder httpAuthPromt = new MaterialDialog.Builder(inbrowser);

        httpAuthPromt.title(inbrowser.getString(R.string.http_auth_header));
        httpAuthPromt.customView(httpAuthenticationView, true);
        httpAuthPromt.positiveText(android.R.string.ok);
        httpAuthPromt.negativeText(android.R.string.cancel);
        httpAuthPromt.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // Passes the entered username and password on; Cancel resets the topbar and
                // cancels the request.
                authHandler.proceed(usernameView.getText().toString(), passwordView.getText().toString());
            }

            @Override
            public void onNegative (MaterialDialog dialog) {
                topbarController.onPageFinished();
                authHandler.cancel();
            }
        });

        MaterialDialog dialog = httpAuthPromt.build();
        dialog.show();
        // The dialog's window is read only after show, and the keyboard is opened right away for
        // typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Block file:// URLs outside the app's assets
        if(url.startsWith("file://") && !url.contains("android_asset/")) {
            // A local file outside the app's assets is replaced with an error page.
            Log.d("InBrowserWebViewClient", "is protected file:// - stop it! " + url);
            view.loadUrl("http://errors.example/error.jsp?id=-55&url=" + url);
        }
        // If the currently focused tab, notify the topbar controller
        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageStarted(url);
        }

        // The launcher icon and a waiting title stand in until the page's own title and icon
        // arrive.
        Bitmap launcherIcon = BitmapFactory.decodeResource(view.getResources(), R.mipmap.ic_launcher);
        tab.setFavicon(launcherIcon);
        tab.setTitle(inbrowser.getResources().getString(R.string.waiting_for_short));
        tab.setLoading(true);

        onPageChangedCallback.call(new TabData(inbrowser.getResources().getString(R.string.waiting_for_short), url, launcherIcon));
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // The callback gets the finished page's title and no icon.
        onPageChangedCallback.call(new TabData(view.getTitle(), url, null));

        // If the currently focused tab, notify the topbar controller
        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageFinished();
        }

        // Loading is cleared before the tab list is refreshed, so the list shows the new state.
        tab.setLoading(false);
        inbrowser.updateTablist();
        ((InbrowserWebview) view).scaleBrowser(url);

        // Record the page in the tab history if running as PocketBrowser or with background enabled
        if((inbrowser.browserVersion == BrowserVersion.Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground()) &&
                !url.equals(Inbrowser.HOME_URL_BASE)&&
                !url.equals("about:blank"))
            historyHandler.updateItem(tabId, url, view.getTitle());
    }

    /**
     * Call when the tab closes so its history entry does not outlive it.
     */
    public void dispose() {
        historyHandler.removeItem(tabId);
    }
}
