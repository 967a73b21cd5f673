package nu.draranor.inbrowser.lib.chromeclient;

/**
 * Chrome client for the oldest platforms: title, icon and progress only, with no full-screen
 * video, so there is nothing to close on pause.
 */
public class PreEclairInbrowserWebChromeClient extends InbrowserWebChromeClient {

    @Override
    public void onPause() {
    }
}
