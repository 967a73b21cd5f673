/*
 * Base WebChromeClient that picks the subclass for the device's API level and turns WebView title,
 * icon and progress callbacks into EventHandler events. Each event is tagged with the tab id of
 * the InbrowserWebview that raised it. Any other WebView type is rejected with
 * IllegalArgumentException. Subclasses must implement onPause.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;

public abstract class InbrowserWebChromeClient extends WebChromeClient {

    /**
     * API 21 and up gets the Lollipop client, API 7 to 20 the Eclair one, anything older a
     * PreEclair client built without the activity or view.
     */
    public static InbrowserWebChromeClient getWebChromeClient(Inbrowser inbrowser, WebView webView){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return new LollipopPlusInbrowserWebChromeClient(inbrowser, webView);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            return new EclairPlusInbrowserWebChromeClient(inbrowser, webView);

        } else {
            return new PreEclairInbrowserWebChromeClient();
        }
    }

    @Override
    public void onReceivedTitle(final WebView view, final String title){
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);
        // Events are anonymous objects holding the final arguments; the tab id is read from the
        // view when a consumer calls getId.
        EventHandler.getInstance().sendEvent(EventHandler.PageTitleUpdateEvent.class, new EventHandler.PageTitleUpdateEvent() {

            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    @Override
    public void onReceivedIcon(final WebView view, final Bitmap icon) {
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);
        EventHandler.getInstance().sendEvent(EventHandler.FaviconUpdateEvent.class, new EventHandler.FaviconUpdateEvent() {

            @Override
            public String getTitle() {
                // Title and URL are read from the view when the getters are called, not when the
                // icon arrived, so they may reflect a later page.
                return view.getTitle();
            }

            @Override
            public String getUrl() {
                return view.getUrl();
            }

            @Override
            public Bitmap getIcon() {
                return icon;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    @Override
    public void onProgressChanged (final WebView view, final int newProgress){
        final InbrowserWebview inbrowserWebview = getInbrowerWebViewFromView(view);
        EventHandler.getInstance().sendEvent(EventHandler.ProgressUpdateEvent.class, new EventHandler.ProgressUpdateEvent() {

            @Override
            public int getProgress() {
                return newProgress;
            }

            @Override
            public UUID getId() {
                return inbrowserWebview.getTabId();
            }
        });
    }

    private InbrowserWebview getInbrowerWebViewFromView(WebView view){
        // Failing fast here keeps every event tagged with a real tab id.
        if (view instanceof InbrowserWebview) {
            return (InbrowserWebview) view;
        } else {
            throw new IllegalArgumentException("Wrong type of WebView. Expected:" + InbrowserWebview.class.getName() + " Got:" + view.getClass().getName());
        }
    }

    /**
     * Called when the activity pauses; the Eclair client uses it to close any fullscreen view.
     */
    public abstract void onPause();
}
