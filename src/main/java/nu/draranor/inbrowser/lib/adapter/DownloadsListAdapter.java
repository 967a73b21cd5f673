/*
 * Lists downloaded files and folders, each row with name, size, date, type icon, a round
 * background behind the icon and an optional overflow button. Row taps, long presses and overflow
 * taps all go with their positions to one ClickListener held in a static field, so that listener
 * is shared across instances and must be set before the user interacts. A tap also records the
 * tapped position and marks the row view selected.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.model.FileModel;

public class DownloadsListAdapter extends RecyclerView.Adapter<DownloadsListAdapter.ViewHolder> {

    private List<FileModel> downloadedFiles;
    private Context mContext;
    /**
     * Position of the last tapped row, or NO_POSITION until a row is tapped.
     */
    private int selected_position = RecyclerView.NO_POSITION;
    private static ClickListener clickListener;

    public DownloadsListAdapter(List<FileModel> files, Context context) {
        downloadedFiles = files;
        mContext = context;
    }

    @Override
    public DownloadsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View downloadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filebrowser_listitem, parent, false);
        return new DownloadsListAdapter.ViewHolder(downloadView);
    }

    @Override
    public void onBindViewHolder(DownloadsListAdapter.ViewHolder holder, final int position) {
        FileModel fileItem = downloadedFiles.get(position);

        // Entries that are still downloading leave the row's views untouched.
        if (fileItem.isDownloading()) {
            return;
        }
        holder.title.setText(fileItem.getName());
        // Folders are recognised by their icon resource and show no size; files get a trailing ",
        // " so that the size reads before the date in the next view.
        if (fileItem.getIconResource() == R.drawable.ic_folder) {
            holder.itemSize.setText("");
        }
        else {
            holder.itemSize.setText(fileItem.getSize() + ", ");
        }

        holder.subTitle.setText(fileItem.getDate());
        holder.image.setImageDrawable(ContextCompat.getDrawable(mContext,fileItem.getIconResource()));
        // setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            holder.roundButtonBackground.setBackgroundDrawable(ContextCompat.getDrawable(mContext,fileItem.getButtonResource()));
        } else {
            holder.roundButtonBackground.setBackground(ContextCompat.getDrawable(mContext,fileItem.getButtonResource()));
        }

        // The overflow button is optional in the layout; the position captured here is the one at
        // bind time.
        if (holder.submenuButton != null) {
                holder.submenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.submenuButtonOnClick(position, v);
                    }
                });
        }
    }

    @Override
    public int getItemCount() {
        return downloadedFiles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView title;
        ImageView image;
        TextView subTitle;
        TextView itemSize;
        LinearLayout roundButtonBackground;
        ImageButton submenuButton;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            title = (TextView) itemView.findViewById(R.id.fileitemtext);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            subTitle = (TextView) itemView.findViewById(R.id.fileitemdatetext);
            itemSize = (TextView) itemView.findViewById(R.id.fileitemsizetext);
            roundButtonBackground = (LinearLayout) itemView.findViewById(R.id.roundButtonBackground);
            submenuButton = (ImageButton) itemView.findViewById(R.id.downloadsOverflowButton);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the current position even if items have moved since the row
            // was bound.
            selected_position = getAdapterPosition();
            v.setSelected(true);
            clickListener.onItemClick(selected_position, v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        void submenuButtonOnClick(int position, View v);

    }

}
