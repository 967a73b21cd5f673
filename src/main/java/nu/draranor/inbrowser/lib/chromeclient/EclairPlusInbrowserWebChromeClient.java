/*
 * Shows a web page's fullscreen custom view (such as HTML5 video) over the activity, and starts
 * the system file chooser for web uploads. onShowCustomView wraps the view in a black
 * FullscreenHolder laid over the window's decor view. It then hides the WebView, sets the window
 * fullscreen flag and forces landscape. onHideCustomView undoes each step and reports the view
 * hidden. mCustomView marks whether a custom view is showing, and the fullscreen flag decides
 * whether onBackPressed closes it. The holder's Back and Home keys, onBackPressed and onPause all
 * lead to onHideCustomView.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.util.DisplaySize;
import nu.draranor.inbrowser.util.Strings;

public class EclairPlusInbrowserWebChromeClient extends PreEclairInbrowserWebChromeClient {

    /**
     * Set only by setFullscreen; true while a custom view is on screen, which is what
     * onBackPressed checks.
     */
    private boolean fullscreen;
    private WebView mWebView;
    protected CustomViewCallback mCustomViewCallback;
    protected View mCustomView;
    private FullscreenHolder mFullscreenContainer;
    /**
     * Saved when a custom view is shown and restored on hide, but only on API levels up to
     * JELLY_BEAN.
     */
    private int mOriginalOrientation;

    protected Inbrowser mainActivity;

    public EclairPlusInbrowserWebChromeClient(Inbrowser inbrowser, WebView webView) {
        mainActivity = inbrowser;
        mWebView = webView;
        Log.d("IB", "Using EclairPlusInbrowserWebChromeClient");
    }

    @SuppressWarnings("deprecation")
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Delegates with the activity's current requested orientation; when mainActivity is null
        // nothing happens and the callback is not called.
        if (mainActivity != null) {
            onShowCustomView(view, mainActivity.getRequestedOrientation(), callback);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public void onShowCustomView(View view,int requestedOrientation, CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused by reporting it hidden at
        // once, leaving the current one in place.
        if (mCustomView != null) { // there is already a custom view
            callback.onCustomViewHidden();
            return;
        }

        // Captured before landscape is forced below, so the hide path can put it back.
        mOriginalOrientation = mainActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mainActivity);

        int height = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
        int width = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();

        // The view is sized for landscape whatever the current rotation, e.g. a 720x1280 portrait
        // display gives height 720 and width 1280.
        if(height > width){//if screen was not rotated
            height = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();
            width = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        width , height, Gravity.CENTER);
        mFullscreenContainer.addView(view, lp);
        // MATCH_PARENT on the decor view makes the holder cover the whole window, the WebView
        // included.
        decor.addView(mFullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullscreen(true);

        // Hidden rather than removed, so onHideCustomView only has to make it visible again.
        mWebView.setVisibility(View.INVISIBLE);
        mCustomViewCallback = callback;
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public View getVideoLoadingProgressView() {
        // On API 16 to 18 an empty full-size FrameLayout is returned; other levels inflate the
        // video_loading_progress layout with no parent.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout frameLayout = new FrameLayout(mainActivity);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            return frameLayout;
        } else {
            return LayoutInflater.from(mainActivity).inflate(R.layout.video_loading_progress, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFullscreen(boolean enabled) {
        fullscreen = enabled;
        Window win = mainActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            // Works only while mCustomView is still set, which is why onHideCustomView calls this
            // before clearing it; setSystemUiVisibility needs API 11.
            if (mCustomView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mCustomView.setSystemUiVisibility(0);
        }
        win.setAttributes(winParams);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public void onHideCustomView() {
        try {
            // Restored before the null check so the WebView is visible even when no custom view
            // was showing, as when called from onPause.
            mWebView.setVisibility(View.VISIBLE);
            if (mCustomView == null) {
                return;
            }
            setFullscreen(false);
            FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();

            if ( decor != null ) {
                decor.removeView(mFullscreenContainer);
            }

            mFullscreenContainer = null;
            mCustomView = null;
            // The callback is told only after the holder is detached and the fields cleared, so a
            // new show request is accepted again.
            mCustomViewCallback.onCustomViewHidden();

            // Newer levels hand orientation back to the system instead of restoring the saved
            // value.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                mainActivity.setRequestedOrientation(mOriginalOrientation);
            }
        } catch ( Exception e ) {
            // Failures are logged and swallowed so hiding, which also runs on pause, cannot crash
            // the activity.
            Log.e( getClass().getName(),
                    "Error hiding custom view", e );
        }
    }

    /**
     * Black full-window container that turns Back and Home into onBackPressed and consumes all
     * touches so nothing reaches the views beneath it.
     */
    private class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){
                onBackPressed();
                return true;
            } else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                onBackPressed();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Returning true keeps touches on the holder from falling through to the hidden
            // WebView.
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public boolean onBackPressed() {
        if (fullscreen) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public void onPause() {
        // Any custom view is closed when the activity pauses.
        onHideCustomView();
    }

    /**
     * Each upload slot in UploadHandler holds at most one pending callback; an older one is
     * answered with null before it is replaced, so the page is not left waiting. A null or empty
     * acceptType means any type. Inbrowser.mStartingActivity is set before the chooser starts, and
     * its result comes back to the activity under request code 2048.
     */
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackPreKitKat,
                                 ValueCallback<Uri[]> fileUploadCallbackKitKatPlus, String acceptType) {

        // Cancel any pending upload callback
        if (UploadHandler.fileuploadCallbackPreKitKat != null) {
            UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackPreKitKat = fileUploadCallbackPreKitKat;

        // Cancel any pending upload callback
        if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
            UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackKitKatPlus = fileUploadCallbackKitKatPlus;

        // create an intent to display the file chooser
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if(Strings.isNullOrEmpty(acceptType)) {
            intent.setType("*/*");
        } else {
            intent.setType(acceptType);
        }
        if(mainActivity!=null) {
            Inbrowser.mStartingActivity = true;
            mainActivity.startActivityForResult(Intent.createChooser(intent,"Upload"), 2048);
        }
    }
}
