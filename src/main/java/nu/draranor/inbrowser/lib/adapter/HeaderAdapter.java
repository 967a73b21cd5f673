/*
 * Edits a set of custom headers held in a map keyed by header name, showing each header as a row
 * with an enabled checkbox, name, value and a menu button. A separate key list fixes the row
 * order: it starts in the map's iteration order, new keys are appended to it, and each add or
 * remove here updates the list and the map together. The row menu hands editing and deleting to
 * the owning HeadersFragment by key, while the checkbox writes the enabled flag straight to
 * preferences.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.fragment.HeadersFragment;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.HeaderItem;

public class HeaderAdapter extends RecyclerView.Adapter<HeaderAdapter.HeaderViewHolder> {

    /**
     * Header name to item; the adapter keeps the map reference the caller passed in.
     */
    private Map<String, HeaderItem> items;
    /**
     * Row order; positions resolve to items only while this list matches the map's keys.
     */
    private List<String> keys;
    private HeadersFragment fragment;

    public HeaderAdapter(Map<String, HeaderItem> items, HeadersFragment headersFragment) {
        this.items = items;
        keys = new ArrayList<>();
        for (String key : this.items.keySet()) {
            keys.add(key);
        }
        fragment = headersFragment;
    }

    @Override
    public HeaderAdapter.HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
        return new HeaderViewHolder(headerView);
    }

    @Override
    public void onBindViewHolder(HeaderAdapter.HeaderViewHolder holder, final int fPosition) {
        // The row's position is turned into a key through the keys list, then into the item.
        final HeaderItem headerItem = items.get(keys.get(fPosition));

        // A reused row still holds the listener of the header it showed before.
        holder.cbEnabled.setOnCheckedChangeListener(null);
        holder.cbEnabled.setChecked(headerItem.isEnabled());
        holder.keyText.setText(headerItem.getKey());
        holder.valueText.setText(headerItem.getValue());
        // Each control carries the header name as its tag, and the listeners read it from there
        // when the event fires.
        holder.ivButton.setTag(headerItem.getKey());
        holder.ivButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String dbKey = (String) v.getTag();
                Context c = v.getContext();
                PopupMenu popup = new PopupMenu(c,v);
                // Item ids 1 and 2 select the branches of the switch below.
                popup.getMenu().add(Menu.NONE, 1, 0, R.string.edit);
                popup.getMenu().add(Menu.NONE, 2, 1, R.string.file_delete);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1: //edit
                                fragment.editHeader(dbKey);
                                break;

                            case 2: //remove/delete
                                // The fragment performs the deletion; notifyDataSetChanged then
                                // redraws all rows.
                                fragment.delete(dbKey);
                                notifyDataSetChanged();
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
        holder.cbEnabled.setTag(headerItem.getKey());
        holder.cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final String dbKey = (String) buttonView.getTag();
                // The enabled flag is set on the header map taken from preferences and on this
                // adapter's copy, which Save writes. saveCustomHeaders(null) is then called.
                Map<String, HeaderItem> storedHeaders = PreferencesHandler.getInstance().getPrefCustomHeaders();
                storedHeaders.get(dbKey).setEnabled(isChecked);
                items.get(dbKey).setEnabled(isChecked);
                PreferencesHandler.getInstance().saveCustomHeaders(null);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Any exception while reading the size yields zero rows.
        try {
            return keys.size();
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * An existing name is replaced in place and keeps its row; a new name is appended at the end.
     * In both cases the header is stored as enabled. Example: adding X with keys [A, B] gives [A,
     * B, X]; adding A again keeps [A, B, X] with A's new value.
     */
    public void addHeader(String key, String value) {
        if (!items.containsKey(key)) {
            keys.add(key);
        }
        items.put(key, new HeaderItem(key, value, true));
        notifyDataSetChanged();
    }

    /**
     * Copied in the map's iteration order, which may differ from the row order in keys.
     */
    public List<HeaderItem> getList() {
        return new ArrayList<>(items.values());

    }

    protected class HeaderViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbEnabled;
        private TextView keyText;
        private TextView valueText;
        private ImageView ivButton;


        public HeaderViewHolder(View itemView) {
            super(itemView);
            cbEnabled = (CheckBox) itemView.findViewById(R.id.list_header_checkbox);
            keyText = (TextView) itemView.findViewById(R.id.list_header_first);
            valueText = (TextView) itemView.findViewById(R.id.list_header_second);
            ivButton = (ImageView) itemView.findViewById(R.id.list_header_image);
        }
    }

    /**
     * Removes by header name from both the map and the row order, then redraws.
     */
    public void removeHeader(HeaderItem selectedItem) {
        items.remove(selectedItem.getKey());
        keys.remove(selectedItem.getKey());
        notifyDataSetChanged();
    }

    /**
     * Same as the overload above, taking the name directly.
     */
    public void removeHeader(String selectedString) {
        items.remove(selectedString);
        keys.remove(selectedString);
        notifyDataSetChanged();
    }

}
