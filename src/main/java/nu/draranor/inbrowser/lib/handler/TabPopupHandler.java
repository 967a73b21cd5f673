/*
 * Shows a per-tab popup menu in the tab list and carries out the chosen action on that tab: close
 * it, call closeAllTabs after a confirmation dialog, copy or share its URL, show its back/forward
 * history, or open the user agent picker. tabsOverflowButton works out the row's list position
 * from the clicked view's parents and passes it to showTabPopupMenu. The listener looks up the tab
 * by that position only when an item is clicked. The Inbrowser field is read at click time, so
 * repose redirects later clicks and a click after dispose returns false without acting.
 */
package nu.draranor.inbrowser.lib.handler;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.TabHistoryAdapter;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Utils;

public class TabPopupHandler {

    /**
     * Activity used for every tab lookup and UI call. It is null after dispose, which the menu
     * listener checks first.
     */
    private Inbrowser inbrowser;

    public TabPopupHandler(Inbrowser inbrowser) {
        this.inbrowser = inbrowser;
    }

    /**
     * Replaces the activity reference. Listeners that are already built read the field again when
     * they fire, so they use the new instance.
     */
    public void repose(Inbrowser inbrowser){
        this.inbrowser = inbrowser;
    }

    public void dispose() {
        inbrowser = null;
    }

    /**
     * The button's parent is taken as the list row, and the row's grandparent as the ListView. If
     * the layout differs, the cast or lookup throws, the stack trace is printed and no menu
     * appears.
     */
    public void tabsOverflowButton(View v) {
        try {
            View view = (View) v.getParent();
            int tabPosition = ((ListView) view.getParent().getParent()).getPositionForView(view);
            showTabPopupMenu(v, R.menu.tab_overflow_menu, tabPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the position is captured, not the Tab. If the list changes before a click, the same
     * position can name a different tab.
     */
    private void showTabPopupMenu(final View view, int menuRes, final int position) {
        final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returning false reports the click as unhandled to PopupMenu.
                if (inbrowser == null || inbrowser.getTabListAdapter() == null) {
                    return false;
                }
                final Tab tab = inbrowser.getTabListAdapter().getItem(position);
                // A tab that exists but has no id is ignored.
                if (tab != null && tab.getTabId() == null) {
                    return false;
                }

                if (menuItem.getItemId() == R.id.tabCloseMenu) {
                    inbrowser.getTabController().closeTab(tab.getTabId(), false);
                } else if (menuItem.getItemId() == R.id.tabCloseOthersMenu) {
                    // With only one tab there are no others to close, so the dialog is never
                    // shown.
                    if (inbrowser.getTabListAdapter().getCount() == 1) {
                        return false;
                    }

                    // Suffix for the dialog text: empty for the POCKETBROWSER version, otherwise
                    // the incognito notice filled in with the app name.
                    String message = inbrowser.browserVersion == BrowserVersion.Version.POCKETBROWSER ?
                            "" : view.getContext().getResources().getString(R.string.close_tab_incognito_notice, view.getContext().getResources().getString(R.string.app_name));
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(view.getContext());
                    builder
                            .title(inbrowser.getTabListAdapter().getItem(position).getTitle())
                            .content(view.getContext().getResources().getString(R.string.close_other_tabs) + message)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The id is read again by position when the user confirms, and
                                    // closeAllTabs is passed a one-element list holding only that
                                    // id.
                                    inbrowser.getTabController().closeAllTabs(Arrays.asList(new UUID[]{inbrowser.getTabListAdapter().getItem(position).getTabId()}));
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                }
                            }).show();
                } else if (menuItem.getItemId() == R.id.tabCopyPageUrl) {
                    // Double-brace initialisation builds an anonymous HashMap subclass holding the
                    // menu option name for the log event.
                    Utils.setCustomLogEvent("TabMenu", new HashMap() {{
                        put("Option", "Copy Page Url");
                    }});
                    inbrowser.menuCopyUrl(tab.getUrl());
                } else if (menuItem.getItemId() == R.id.tabShareUrl) {
                    Utils.setCustomLogEvent("TabMenu", new HashMap() {{
                        put("Option", "Share Page Url");
                    }});
                    inbrowser.menuShareUrl(tab.getUrl());
                }else if (menuItem.getItemId() == R.id.tabHistory) {
                    Utils.setCustomLogEvent("TabMenu", new HashMap() {{
                        put("Option", "Tab History");
                    }});
                    WebBackForwardList backForwardList = tab.getWebView().copyBackForwardList();
                    // A list of size 1 holds only the current page, so a snackbar is shown in
                    // place of the history list.
                    if(backForwardList.getSize() == 1){
                        Utils.showSnackBar(inbrowser.getString(R.string.no_history_available_for_tab), Snackbar.LENGTH_SHORT, null);
                    }else {
                        final ArrayList<TabsHistoryItem> data = new ArrayList<>();
                        final TabHistoryAdapter adapter = new TabHistoryAdapter(view.getContext(), data);
                        // History entries on these hosts are left out (newest first)
                        List<String> filter = Arrays.asList("r.search.yahoo.com");
                        // The label lets the inner filter loop skip the whole history entry with
                        // continue filter.
                        filter:
                        for (int i = backForwardList.getSize() - 1; i >= 0; i--) {
                            WebHistoryItem historyItem = backForwardList.getItemAtIndex(i);
                            for (String f : filter) {
                                // The match is a substring test on the full URL, so a filter
                                // string that appears anywhere in it drops the entry.
                                if (historyItem.getUrl().contains(f)) {
                                    continue filter;
                                }
                            }
                            adapter.add(new TabsHistoryItem(historyItem.getTitle(), historyItem.getUrl(), historyItem.getFavicon()));
                        }
                        // The history UI is shown before its ListView is looked up and given the
                        // adapter.
                        inbrowser.showTabListHistoryUi();
                        final ListView historyList = (ListView) inbrowser.findViewById(R.id.tabsHistoryList);
                        historyList.setAdapter(adapter);
                        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // i indexes the filtered list that the adapter holds, not the
                                // WebBackForwardList. The URL loads in the tab's WebView and the
                                // view then returns to the tab list.
                                inbrowser.getTabListAdapter().getItem(position).getWebView().loadUrl(adapter.getUrl(i));
                                inbrowser.showTabListUi();
                            }
                        });
                    }
                }else if (menuItem.getItemId() == R.id.tabChangeAgent) {
                    UserAgentHandler.openAgentMenu(inbrowser.getTabListAdapter().getItem(position).getTabId(), inbrowser, inbrowser.getTabController());
                }
                // Any item id not matched above also reports the click as handled.
                return true;
            }
        });

        popupMenu.show();
    }


}
