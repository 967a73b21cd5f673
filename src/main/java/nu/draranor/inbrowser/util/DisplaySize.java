package nu.draranor.inbrowser.util;

import android.graphics.Point;
import android.view.WindowManager;

/**
 * The width and height in pixels of the default display, as measured when getInstance is called.
 */
public class DisplaySize {

    private final int width;
    private final int height;

    private DisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Measures the display anew on every call, so the values follow the current rotation.
     */
    public static DisplaySize getInstance(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return new DisplaySize(size.x, size.y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
