package nu.draranor.inbrowser.lib.handler;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

/**
 * This implementation of TabHistoryDatabaseHandler keeps no history.
 */
public class IncognitoHistoryDatabaseHandler extends TabHistoryDatabaseHandler {

  /**
   * The context still goes to the parent, although none of these overrides use it.
   */
  public IncognitoHistoryDatabaseHandler(Context context) {
    super(context);
  }

  /**
   * Returns an immutable empty list, so callers cannot add to the result.
   */
  @Override
  public List<TabItem> getHistory() {
    return Collections.emptyList();
  }

  @Override
  public void clearHistory() {
    // We don't keep any history. Nothing to do here.
  }

  @Override
  public void removeItem(UUID tabId) {
    // We don't keep any history. Nothing to do here.
  }

  @Override
  public void updateItem(UUID tabId, String url, String title) {
    // We don't keep any history. Nothing to do here.
  }
}
