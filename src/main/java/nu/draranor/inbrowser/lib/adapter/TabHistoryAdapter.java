/*
 * Shows TabsHistoryItem entries, each with a title, a formatted URL and a favicon, reusing the tab
 * list row layout. The row shows only the formatted URL, while getUrl gives callers the raw URL of
 * the entry at a position.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.util.UrlUtils;

public class TabHistoryAdapter extends ArrayAdapter<TabsHistoryItem> {

    public TabHistoryAdapter(Context context, ArrayList<TabsHistoryItem> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's default row.
        super(context, 0, items);
    }

   public String getUrl(int position){
      return getItem(position).url;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      TabsHistoryItem item = getItem(position);
      if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.tab_list_item, parent, false);
        }

      TextView title = (TextView) convertView.findViewById(R.id.tab_title);
      TextView url = (TextView) convertView.findViewById(R.id.tab_url);
      ImageView favicon = (ImageView) convertView.findViewById(R.id.tab_favicon);
      // The shared row layout carries the tab overflow controls, which are hidden here. The title
      // and URL then get a right margin of 30 pixels while keeping their other margins.
      convertView.findViewById(R.id.tabsOverflowButtonHolder).setVisibility(View.GONE);

      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
      params.setMargins(params.leftMargin, params.topMargin, 30, params.bottomMargin);
      params = (ViewGroup.MarginLayoutParams) url.getLayoutParams();
      params.setMargins(params.leftMargin, params.topMargin, 30, params.bottomMargin);

        url.setText(UrlUtils.formatUrlToHiddenOrGetKeyWordsFromSearch(item.url));
        title.setText(item.title);

      try {
         if (item.favicon != null) {
            favicon.setImageBitmap(item.favicon);
         } else {
            favicon.setImageDrawable(null);
         }
      } catch (Exception e) {}
      return convertView;
   }
}
