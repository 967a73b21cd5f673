/*
 * One entry in a file list: a file or directory with its name, date, MIME type, icon and button
 * resource ids, size and an optional download task. The getters format size and date for display,
 * and the task, when present, supplies progress and URL. compareTo sets the list order.
 */
package nu.draranor.inbrowser.lib.model;

import java.util.Date;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.util.Utils;

public class FileModel implements Comparable<FileModel>{
    private String name;
    private Date date;
    private String mimetype;
    private int iconResource;
    private int buttonResource;
    private DownloadAsyncTask downloadTask;
    private Long size;
    private boolean isDirectory;

    /**
     * icon, button and isDirectory are unboxed into primitive fields, so passing null for any of
     * them throws NullPointerException. size stays a boxed Long.
     */
    public FileModel(String name, Date date, String mimetype, Integer icon, Integer button, DownloadAsyncTask downloadTask, Long size, Boolean isDirectory) {
        this.name = name;
        this.date = date;
        this.mimetype = mimetype;
        this.iconResource = icon;
        this.buttonResource = button;
        this.downloadTask = downloadTask;
        this.isDirectory = isDirectory;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return Utils.getStringSizeLengthFile(size);
    }

    public String getMimetype() {
        return mimetype;
    }

    public Boolean isDirectory() {
        return isDirectory;
    }

    public Integer getIconResource() {
        return iconResource;
    }

    public Integer getButtonResource() {
        return buttonResource;
    }

    /**
     * If formatting with the shared date format throws, the result falls back to Date.toString.
     */
    public String getDate() {
        String dateLabel = null;
        try {
            dateLabel = Inbrowser.dateFormat.format(date);
        } catch (Exception e) {
            dateLabel = date.toString();
        }
        return dateLabel;
    }

    /**
     * "?" stands in for progress when no download task is attached.
     */
    public String getProgressPercentage() {
        return downloadTask != null ? downloadTask.getProgressPercentage() : "?";
    }

    public String getUrl() {
        return downloadTask != null ? downloadTask.getUrl() : null;
    }

    /**
     * A missing task or one that reports not running both count as not downloading.
     */
    public boolean isDownloading() {
        return downloadTask != null && downloadTask.isRunning();
    }

    /**
     * Running downloads come first, then directories, which compare equal to each other. Otherwise
     * the comparison is reversed, so a later date on this item gives a negative result and sorts it
     * earlier. It throws when either date is null.
     */
    @Override
    public int compareTo(FileModel fileModel) {
        if(isDownloading() && !fileModel.isDownloading()){
            return -1;
        }else if(!isDownloading() && fileModel.isDownloading()){
            return 1;
        }else if (isDirectory() || fileModel.isDirectory()){
            // The arguments are in reverse order so directories come first. For example, this a
            // directory and the other a file gives Boolean.compare(false, true), which is -1.
            return Boolean.compare(fileModel.isDirectory(), isDirectory());
        }else if(fileModel.date != null && date != null) {
            // Example: if the other date is earlier than this date, the result is positive and
            // this item sorts after it.
            return fileModel.date.compareTo(date);
        }else{
            throw new NullPointerException("Invalid date on file");
        }
    }
}
