/*
 * Shows the downloads that are still in progress, one row each with file name, source URL,
 * percentage and type icon. Long presses are forwarded with the row's adapter position to a
 * listener kept in a static field, so setOnItemClickListener must be called before a row can be
 * long-pressed, and the last listener set serves every instance.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.model.FileModel;

public class DownloadsCurrentListAdapter extends RecyclerView.Adapter<DownloadsCurrentListAdapter.ViewHolder> {

    private List<FileModel> downloadedFiles;
    private Context mContext;
    private static DownloadsCurrentListAdapter.ClickListener clickListener;

    public DownloadsCurrentListAdapter(List<FileModel> files, Context context) {
        downloadedFiles = files;
        mContext = context;
    }

    @Override
    public DownloadsCurrentListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View downloadView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filebrowser_listitem_current, parent, false);
        return new DownloadsCurrentListAdapter.ViewHolder(downloadView);
    }

    @Override
    public void onBindViewHolder(DownloadsCurrentListAdapter.ViewHolder holder, int position) {

        FileModel fileItem = downloadedFiles.get(position);
        Resources resources = mContext.getResources();
        holder.title.setText(fileItem.getName());
        holder.subTitle.setText(fileItem.getUrl());
        // Example: a progress of 42 is shown as "42%".
        holder.progress.setText(fileItem.getProgressPercentage()+"%");
        // The drawable is looked up by the model's resource id through the context given at
        // construction.
        holder.image.setImageDrawable(resources.getDrawable(fileItem.getIconResource()));
    }

    @Override
    public int getItemCount() {
        return downloadedFiles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        TextView title;
        ImageView image;
        TextView subTitle;
        TextView progress;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnLongClickListener(this);

            title = (TextView) itemView.findViewById(R.id.fileitemtext);
            image = (ImageView) itemView.findViewById(R.id.imageView);
            subTitle = (TextView) itemView.findViewById(R.id.fileitemsubtext);
            progress = (TextView) itemView.findViewById(R.id.fileitemprogress);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false reports the long press to the view as not consumed.
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return false;
        }
    }

    public void setOnItemClickListener(DownloadsCurrentListAdapter.ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemLongClick(int position, View v);
    }

}
