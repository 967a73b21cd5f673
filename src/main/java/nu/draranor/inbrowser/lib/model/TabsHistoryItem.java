package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;

/**
 * One entry of a tab's back/forward history: title, URL and favicon, which may be null.
 */
public class TabsHistoryItem {
    public final String title;
    public final String url;
    public final Bitmap favicon;

    public TabsHistoryItem(String title, String url, Bitmap favicon) {
        this.title = title;
        this.url = url;
        this.favicon = favicon;
    }
}
