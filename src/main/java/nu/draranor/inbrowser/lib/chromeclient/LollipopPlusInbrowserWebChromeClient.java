/*
 * Runs a web page's fullscreen view (such as video) on top of the whole window, and opens file
 * pickers on Lollipop and later. onShowCustomView saves the current system UI flags, adds the
 * page's view to the window's decor view, and hides the status and navigation bars.
 * onHideCustomView removes that view, restores the saved flags and tells the page's callback. The
 * static Inbrowser.videoPlaying flag is raised on show and lowered on hide. The mCustomView,
 * mCustomViewCallback and mainActivity fields and openFileInput come from the superclass.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.lib.Inbrowser;

public class LollipopPlusInbrowserWebChromeClient extends EclairPlusInbrowserWebChromeClient {

    /**
     * System UI flags as they were before fullscreen, restored by onHideCustomView.
     */
    private int mOriginalSystemUiVisibility;

    public LollipopPlusInbrowserWebChromeClient(Inbrowser context, WebView webview) {
        super(context, webview);
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one is already up only tears down the current view; the new
        // view is not shown, and its callback is told so.
        if (mCustomView != null) {
            onHideCustomView();
            callback.onCustomViewHidden();
            return;
        }

        mCustomView = view;
        // This must be read before the flags are changed below, or hiding would restore the
        // immersive flags instead of the earlier state.
        mOriginalSystemUiVisibility = mainActivity.getWindow().getDecorView().getSystemUiVisibility();
        mCustomViewCallback = callback;

        // The decor view is cast to FrameLayout so the custom view can be stacked over all window
        // content at full width and height.
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        decor.setBackgroundColor(Color.BLACK);
        mCustomView.setBackgroundColor(Color.BLACK);
        // With IMMERSIVE_STICKY, a swipe shows the bars only for a moment, and they hide again
        // without this code running.
        mainActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Inbrowser.videoPlaying = true;
    }

    public void onHideCustomView() {
        ((FrameLayout) mainActivity.getWindow().getDecorView()).removeView(mCustomView);
        // Clearing the view lets the next onShowCustomView get past its guard.
        mCustomView = null;
        mainActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        // The callback is cleared after it is notified, so a later hide does not notify it a
        // second time.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
        Inbrowser.videoPlaying = false;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // Only the first accepted MIME type is passed on; returning true tells the WebView that
        // filePathCallback will be answered.
        openFileInput(null, filePathCallback, fileChooserParams.getAcceptTypes()[0]);
        return true;
    }


}
