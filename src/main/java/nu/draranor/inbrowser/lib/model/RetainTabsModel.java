package nu.draranor.inbrowser.lib.model;

import java.io.Serializable;
import java.util.List;

/**
 * The open tabs and the URL of the active one, handed to a new start of the browser as the
 * serializable intent extra "retainTabsModel".
 */
public class RetainTabsModel implements Serializable {
    private final List<TabItem> openTabs;
    private final String activeTab;

    /**
     * openTabs must be a serializable list; activeTab may be null.
     */
    public RetainTabsModel(List<TabItem> openTabs, String activeTab) {
        this.openTabs = openTabs;
        this.activeTab = activeTab;
    }

    public boolean hasTabs() {
        return openTabs != null && !openTabs.isEmpty();
    }

    public List<TabItem> getOpenTabs() {
        return openTabs;
    }

    public boolean hasActiveTab() {
        return activeTab != null;
    }

    public String getActiveTab() {
        return activeTab;
    }
}
