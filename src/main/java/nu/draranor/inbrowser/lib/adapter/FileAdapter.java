/*
 * Turns FileModel items into list rows of two kinds, chosen per item by isDownloading. Running
 * downloads inflate filebrowser_listitem_current and show URL and progress. Other files inflate
 * filebrowser_listitem and show size, date, a button background taken from the model, and an
 * overflow button handled by the activity. Views are recycled through a Holder stored as the row's
 * tag, and setFiles replaces the whole content.
 */
package nu.draranor.inbrowser.lib.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.activity.FilebrowserActivity;
import nu.draranor.inbrowser.lib.model.FileModel;

/**
 * Rows of the download folder for FilebrowserActivity. Running downloads show their URL and
 * percent; finished files show size, date and an overflow button that opens the file menu.
 */
public class FileAdapter extends ArrayAdapter<FileModel> {

    /**
     * View types must lie from 0 to getViewTypeCount() - 1, so these two values match the count of
     * 2 returned below.
     */
    private static final int TYPE_FILE = 0;
    private static final int TYPE_DOWNLOADING = 1;

    private FilebrowserActivity activity;

    /**
     * The adapter keeps its own copy of the list, so setFiles can be given the caller's list.
     */
    public FileAdapter(FilebrowserActivity activity, List<FileModel> files) {
        // ArrayAdapter's clear and addAll change the list it was given, so without this copy
        // setFiles would also empty and refill the caller's list.
        super(activity, R.layout.filebrowser_listitem, new ArrayList<>(files));
        this.activity = activity;
    }

    /**
     * Replaces the rows with files and redraws the list.
     */
    public void setFiles(List<FileModel> files) {
        // By default clear and addAll each notify the list of the change, so the list is told
        // twice per call.
        clear();
        addAll(files);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type follows the item's state, a finished download gets a convertView of the
        // file layout rather than a reused progress row.
        return getItem(position).isDownloading() ? TYPE_DOWNLOADING : TYPE_FILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileModel fileItem = getItem(position);
        boolean downloading = getItemViewType(position) == TYPE_DOWNLOADING;
        Holder holder;

        // ListView only hands back a convertView of the same view type, so the stored Holder has
        // the fields this branch needs.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(downloading ? R.layout.filebrowser_listitem_current : R.layout.filebrowser_listitem, parent, false);
            holder = new Holder();
            holder.title = (TextView) convertView.findViewById(R.id.fileitemtext);
            holder.image = (ImageView) convertView.findViewById(R.id.imageView);
            if (downloading) {
                holder.subTitle = (TextView) convertView.findViewById(R.id.fileitemsubtext);
                holder.progress = (TextView) convertView.findViewById(R.id.fileitemprogress);
            } else {
                holder.subTitle = (TextView) convertView.findViewById(R.id.fileitemdatetext);
                holder.itemSize = (TextView) convertView.findViewById(R.id.fileitemsizetext);
                holder.roundButtonBackground = (LinearLayout) convertView.findViewById(R.id.roundButtonBackground);
                ImageButton submenuButton = (ImageButton) convertView.findViewById(R.id.downloadsOverflowButton);
                // Set once at inflation and not tied to a position, so the listener stays right
                // when the row is reused for another file.
                submenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity finds the row's position from the button's place in the list.
                        activity.downloadsOverflowButton(v);
                    }
                });
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.title.setText(fileItem.getName());
        holder.image.setImageDrawable(ContextCompat.getDrawable(activity, fileItem.getIconResource()));
        if (downloading) {
            holder.subTitle.setText(fileItem.getUrl());
            // Shown as, for example, "42%".
            holder.progress.setText(fileItem.getProgressPercentage() + "%");
        } else {
            holder.itemSize.setText(fileItem.getSize() + ", ");
            holder.subTitle.setText(fileItem.getDate());
            holder.roundButtonBackground.setBackground(ContextCompat.getDrawable(activity, fileItem.getButtonResource()));
        }
        return convertView;
    }

    /**
     * Only some fields are set per type: progress for downloading rows, itemSize and
     * roundButtonBackground for file rows; the others stay null.
     */
    static class Holder {
        TextView title;
        ImageView image;
        TextView subTitle;
        TextView itemSize;
        TextView progress;
        LinearLayout roundButtonBackground;
    }
}
