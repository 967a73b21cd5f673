package nu.draranor.inbrowser.lib.handler;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Holds the page's pending file-chooser callback until the chooser returns. Only one of the two is
 * set at a time: a single Uri before KitKat, an array of them after.
 */
public class UploadHandler {

    public static ValueCallback<Uri> fileuploadCallbackPreKitKat;
    public static ValueCallback<Uri[]> fileuploadCallbackKitKatPlus;
}
