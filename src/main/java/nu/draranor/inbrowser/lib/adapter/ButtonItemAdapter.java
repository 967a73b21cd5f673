/*
 * Lists an array of labels as rows inflated from dialog_useragent, and each row's TextView gets
 * the label at its position. Every view holder is its own click listener. On a tap it reports the
 * row's adapter position to whatever callback the adapter holds at that moment, so setCallback may
 * be called before or after rows exist.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nu.draranor.inbrowser.R;

/**
 * Shows one tappable row per label for a dialog list. Taps report the row index through Callback.
 */
public class ButtonItemAdapter extends RecyclerView.Adapter<ButtonItemAdapter.ButtonVH> {

    /**
     * Held as given, not copied; the row count is its length, so it must not be null.
     */
    private final CharSequence[] mItems;
    private Callback mCallback;

    public interface Callback {
        void onItemClicked(int idx);
    }

    public static class ButtonVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ButtonItemAdapter adapter;

        public ButtonVH(final View pItem, ButtonItemAdapter adapter) {
            super(pItem);

            title = (TextView) pItem.findViewById(R.id.title);
            this.adapter = adapter;
            pItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The callback is set after the dialog is shown, so taps before that are ignored.
            if (adapter.mCallback == null) {
                return;
            }
            // getAdapterPosition gives the row's current place; while a change is pending,
            // RecyclerView may report NO_POSITION, -1, which is passed on as is.
            adapter.mCallback.onItemClicked(getAdapterPosition());
        }
    }

    public ButtonItemAdapter(final Context pContext, final CharSequence[] pItems) {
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

    @Override
    public void onBindViewHolder(ButtonVH pHolder, int pPosition) {
        pHolder.title.setText(mItems[pPosition]);
    }

    @Override
    public int getItemCount() {
        return mItems.length;
    }
}
