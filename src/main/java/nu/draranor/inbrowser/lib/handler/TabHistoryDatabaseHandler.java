/*
 * Wraps the inherited persistence calls for the run-in-background tab history and turns each
 * failure into a log entry instead of an exception. Reads return a sorted, read-only list; writes
 * insert or update by tab id.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class TabHistoryDatabaseHandler extends PersistenceDatabaseHandler {
    private static final String TAG = TabHistoryDatabaseHandler.class.getName();

    public TabHistoryDatabaseHandler(Context context)
    {
        super(context);
    }

    /**
     * On a load failure the empty list is returned. Sorting uses TabItem's natural order, and the
     * result cannot be modified.
     */
    public List<TabItem> getHistory(){
        ArrayList<TabItem> itemArrayList = new ArrayList<>();
        try {
            itemArrayList = new ArrayList<>(load());
        } catch (Exception e) {
            Log.e(TAG, " Error getting run-in-background-history.", e);
        }

        Collections.sort(itemArrayList);
        return Collections.unmodifiableList(itemArrayList);
    }

    /**
     * Insert or update by tab id. An existing entry gets only the new url and title; a new one is
     * stamped with the current time in whole seconds, e.g. 12345 ms becomes 12.
     */
    public void updateItem(UUID tabId, String url, String title){
        try {
            if(this.contains(tabId)){
                update(tabId, url, title);
            }
            else {
                TabItem item = new TabItem(url, title, System.currentTimeMillis() / 1000, tabId);
                add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, " Error updating run-in-background-history.", e);
        }
    }

    public void removeItem(UUID tabId){
        try {
            delete(tabId);
        } catch (Exception e) {
            Log.e(TAG, " Error updating run-in-background-history.", e);
        }
    }

    public void clearHistory(){
        Log.d(TAG, "removing all history");
        try {
            clear(null);
        } catch (Exception e) {
            Log.e(TAG, " Error clearing run-in-background-history.", e);
        }

    }
}
