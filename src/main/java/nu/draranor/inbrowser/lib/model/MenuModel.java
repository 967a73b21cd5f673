package nu.draranor.inbrowser.lib.model;

import android.text.SpannableString;

/**
 * A row of the menu drawer: its title, its icon and what a click on it does.
 */
public class MenuModel {
    private final SpannableString title;
    private final int iconResource;
    private final ClickListerner clickListerner;

    public MenuModel(SpannableString title, int iconResource, ClickListerner clickListerner) {
        this.title = title;
        this.iconResource = iconResource;
        this.clickListerner = clickListerner;
    }

    public SpannableString getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }

    public ClickListerner getClickListerner() {
        return clickListerner;
    }

    /**
     * The action run when the row is clicked.
     */
    public interface ClickListerner {
        void onClick();
    }
}
