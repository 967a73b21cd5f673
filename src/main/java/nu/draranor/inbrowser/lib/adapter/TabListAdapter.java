/*
 * Fills the drawer's tab list from the TabController, one row per Tab. Each row shows a spinner or
 * favicon, the title, a formatted URL, and a highlight if the tab is focused. Each bind tags the
 * row with the tab's id and registers a CallbackImplementation on the tab, so later updates redraw
 * that row only while its tag still holds the same id. update rebuilds the contents from the
 * controller, and selecting a row rebuilds the list, focuses the tab and closes the drawer.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.handler.TabPopupHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabListAdapter extends ArrayAdapter<Tab> {

   private Activity context;
   private List<Tab> tabs;
   private DrawerLayout drawerLayout;
   private TabController mTabController;
   private TabPopupHandler handler;
   private AnimationDrawable spinnerAnimation;
   /**
    * Lock shared by update and hightlightFocusedTab, so a highlight check and a list rebuild never
    * run at the same time on different threads.
    */
   private Object tabHighlight = new Object();

   /**
    * Redraws a row when its tab reports new data, following getView's loading and favicon logic.
    * When the tab has no favicon, it shows the launcher icon instead.
    */
   private final class CallbackImplementation implements Callback<TabData> {

      private View v;
      private Tab tab;

      public CallbackImplementation(View v, Tab tab) {
         this.v = v;
         this.tab = tab;
      }

      @Override
      public void call(TabData tabData) {
         // v may since have been bound to another tab; its tag then no longer holds this tab's id.
         if (!tab.getTabId().equals(v.getTag())) {
            return;
         }
         TextView title = (TextView) v.findViewById(R.id.tab_title);
         TextView url = (TextView) v.findViewById(R.id.tab_url);
         ImageView favicon = (ImageView) v.findViewById(R.id.tab_favicon);
         ImageView spinner = (ImageView) v.findViewById(R.id.tab_spinner);
         title.setText(tabData.getTitle());
         if (tab.isLoading()) {
            spinner.setVisibility(View.VISIBLE);
            favicon.setVisibility(View.GONE);
            startSpinner(spinner);
         } else {
            spinner.setVisibility(View.GONE);
            favicon.setVisibility(View.VISIBLE);
            stopSpinner(spinner);
            //Set mipmap ic_launcher)
            if (tabData.getFavicon() == null) {
               favicon.setImageBitmap(BitmapFactory.decodeResource(v.getResources(),
                       R.mipmap.ic_launcher));
            } else{
               favicon.setImageBitmap(tabData.getFavicon());}
         }

         url.setText(getUrl(tabData.getUrl()));
         hightlightFocusedTab(v, tab);
      }
   }

   public TabListAdapter(final Activity context, DrawerLayout drawerLayout, List<Tab> tabs,
                         TabController tabController, TabPopupHandler handler) {
      super(context, R.layout.tab_list_layout, tabs);
      this.context = context;
      this.drawerLayout = drawerLayout;
      this.tabs = tabs;
      this.mTabController = tabController;
      this.handler = handler;
   }

   /**
    * Clears the adapter and re-adds each tab from the controller in order, so afterwards the shown
    * list matches getTabs(). The tabs field is the list handed to the superclass, so it changes
    * with these clear and add calls.
    */
   public void update() {
      synchronized (tabHighlight) {
         clear();
         notifyDataSetInvalidated();
         for (int i = 0; i < mTabController.getTabs().size(); i++) {
            add(mTabController.getTabs().get(i));
         }
         notifyDataSetChanged();
      }
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View tabview = convertView;
      if (tabview == null) {
         tabview = context.getLayoutInflater().inflate(R.layout.tab_list_item, null);
      }
      Tab tab = tabs.get(position);
      // A new callback is registered on every bind. A callback left over from an earlier binding
      // of this recycled view is stopped by its own tag check once setTag below retags the view.
      tab.addTitleUpdatedCallback(new CallbackImplementation(tabview, tab));
      //Update tab title and url etc.
      ImageView favicon = (ImageView) tabview.findViewById(R.id.tab_favicon);
      ImageView spinner = (ImageView) tabview.findViewById(R.id.tab_spinner);
      TextView title = (TextView) tabview.findViewById(R.id.tab_title);
      TextView url = (TextView) tabview.findViewById(R.id.tab_url);
      View tabsOverflowButton = tabview.findViewById(R.id.tabsOverflowButton);
      if (tab.isLoading()) {
         spinner.setVisibility(View.VISIBLE);
         favicon.setVisibility(View.GONE);
         startSpinner(spinner);
      } else {
         stopSpinner(spinner);
         spinner.setVisibility(View.GONE);
         favicon.setVisibility(View.VISIBLE);
         favicon.setImageBitmap(tab.getFavicon());
      }

      title.setText(tab.getTitle());
      url.setText(getUrl(tab.getUrl()));
      // The tag must hold the tab's id, because CallbackImplementation and hightlightFocusedTab
      // both compare against it.
      tabview.setTag(tab.getTabId());
      tabview.setOnClickListener(new TabSelectionClickListener(tab));
      tabsOverflowButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            handler.tabsOverflowButton(v);
         }
      });

      // Returning true consumes the long press, so no further long-click handling runs for the
      // row.
      tabview.setOnLongClickListener(new View.OnLongClickListener() {

         @Override
         public boolean onLongClick(View v) {
            return true;
         }

      });

      hightlightFocusedTab(tabview, tab);

      return tabview;
   }

   private final class TabSelectionClickListener implements View.OnClickListener {
      private final Tab tab;

      private TabSelectionClickListener(final Tab tab) {
         this.tab = tab;
      }

      @Override
      public void onClick(final View v) {
         update();
         tab.setFocus();
         drawerLayout.closeDrawers();
      }
   }

   /**
    * Resets the text colours, then, under the shared lock, gives the row the selected look only
    * when three things hold. The tab must be the controller's focused tab, the view must still be
    * tagged with this tab's id, and there must be at least two tabs. For example, with tabs A and
    * B and B focused, B gets a gray background, a left inset and the selected round background. A
    * gets a white background, no left padding and the plain round background.
    */
   private void hightlightFocusedTab(View tabview, Tab tab) {
      TextView title = (TextView) tabview.findViewById(R.id.tab_title);
      title.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.text_color,null));

      TextView url = (TextView) tabview.findViewById(R.id.tab_url);
      url.setTextColor(ResourcesCompat.getColor(context.getResources(),R.color.text_color_hint,null));

      LinearLayout layout = (LinearLayout)tabview.findViewById(R.id.roundButtonBackground);

      synchronized (tabHighlight) {
         if (mTabController.getFocusedTabId().equals(tab.getTabId()) &&
                 getTagAsUUID(tabview).equals(tab.getTabId()) && tabs.size()>1) {
            tabview.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.bg_gray, null)); //Do not highlight if tab count <= 1.
            tabview.setPadding(tabview.getResources().getDimensionPixelOffset(R.dimen.tablist_padding)
                    , tabview.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom), 0,
                    tabview.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));
            layout.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.roundbutton_tab_selected,null));
         } else {
            tabview.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            tabview.setPadding(0, tabview.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom), 0,
                    tabview.getResources().getDimensionPixelOffset(R.dimen.tablist_padding_topbottom));
            layout.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.roundbutton_tab,null));
         }
      }
   }

   /**
    * Returns the row's tag when it is a UUID and a fixed UUID otherwise, so the caller can call
    * equals on the result without a null check.
    */
   private UUID getTagAsUUID(View tabview) {
      if (tabview.getTag() != null && tabview.getTag() instanceof UUID) {
         return (UUID) tabview.getTag();
      }

      return UUID.fromString("00000000-0000-0000-0000-000000000000");
   }

   @Override
   public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
   }

   /**
    * Null or empty URLs display as an empty string. Other URLs go through
    * DomainUtils.fixPunycodeAndIdnInUrl and then UrlUtils formatting.
    */
   private String getUrl(String url) {
      if (Strings.isNullOrEmpty(url)) {
         return "";
      } else {
         return UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(DomainUtils.fixPunycodeAndIdnInUrl(url));
      }
   }

   /**
    * R.drawable.loading must be an AnimationDrawable for the cast to work. Starting it from a
    * Runnable posted to the spinner makes start run after the current binding has finished rather
    * than during it.
    */
   private void startSpinner(ImageView spinner){
      spinner.setImageResource(R.drawable.loading);
      final AnimationDrawable animation = (AnimationDrawable) spinner.getDrawable();
      spinner.post(new Runnable() {
         @Override
         public void run() {
            animation.start();
         }
      });
   }

   /**
    * Stops the animation on the drawable now set on the spinner. Both callers also hide the
    * spinner, so its frames are not shown once loading ends.
    */
   private void stopSpinner(ImageView spinner){
      spinner.setImageResource(R.drawable.loading);
      spinnerAnimation = (AnimationDrawable) spinner.getDrawable();
      spinnerAnimation.stop();
   }

}
