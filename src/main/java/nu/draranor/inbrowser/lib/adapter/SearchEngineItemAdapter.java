/*
 * Backs a RecyclerView list of search engines, showing each one's name and icon in its row. Each
 * ButtonVH makes itself the click listener of its row. On a click it reads the adapter's current
 * callback and hands it the row's adapter position. The callback is set separately through
 * setCallback and may be absent, in which case clicks do nothing.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.model.SearchEngine;

public class SearchEngineItemAdapter extends RecyclerView.Adapter<SearchEngineItemAdapter.ButtonVH> {

    /**
     * Holds the caller's list itself, not a copy, so getItemCount and binding always read its
     * current contents.
     */
    private final ArrayList<SearchEngine> mItems;
    private Callback mCallback;

    public interface Callback {
        void onItemClicked(int idx);
    }

    public static class ButtonVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView image;
        final SearchEngineItemAdapter adapter;

        public ButtonVH(final View pItem, SearchEngineItemAdapter adapter) {
            super(pItem);

            title = (TextView) pItem.findViewById(R.id.title);
            image = (ImageView) pItem.findViewById(R.id.browserIcon);
            this.adapter = adapter;
            pItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A click that comes before setCallback, or after the callback was set to null, is
            // ignored.
            if(adapter.mCallback == null) {
                return;
            }
            // The position is read at click time rather than captured at bind time, so it follows
            // moves. While the item is being removed or laid out, RecyclerView gives NO_POSITION
            // (-1), and the callback receives that value as is.
            adapter.mCallback.onItemClicked(getAdapterPosition());
        }
    }

    public SearchEngineItemAdapter(final Context pContext, final ArrayList<SearchEngine> pItems) {
        mItems = pItems;
    }

    public void setCallback(Callback pCallback) {
        mCallback = pCallback;
    }

    @Override
    public ButtonVH onCreateViewHolder(ViewGroup pParent, int pViewType) {
        final View item = LayoutInflater.from(pParent.getContext()).inflate(R.layout.dialog_useragent, pParent, false);
        return new ButtonVH(item, this);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ButtonVH pHolder, int pPosition) {
        pHolder.title.setText(mItems.get(pPosition).getName());
        pHolder.image.setImageDrawable(mItems.get(pPosition).getIcon());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
