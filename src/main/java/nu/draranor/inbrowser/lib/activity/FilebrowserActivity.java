/*
 * Lists the files in the download directory, newest state refreshed while downloads run, and lets
 * the user open, share, rename, delete or cancel each one, sending images to ImageActivity and
 * videos to VideoActivity. onCreate checks the volume with StatFs, then loadFiles fills
 * mosaicFiles through listFiles and binds a new FileAdapter to that same list, which the refresh
 * Runnable and the dialog callbacks also change. Row taps go to onListItemClick, the row's
 * overflow button to downloadsOverflowButton and showPopupMenu, and long presses to
 * confirmCancelDownload. Every start of another app ends in openIntentProxy, with
 * confirmedStartActivity asking first under some Terminator and preference settings. keepAlive,
 * set when a viewer opens and cleared in onResume, decides whether onPause calls
 * Terminator.onActivityPause.
 */
package nu.draranor.inbrowser.lib.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.FileAdapter;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.Utils;

public class FilebrowserActivity extends ListActivity {

    /**
     * Backing list shared by the adapter, the refresh loop and the dialogs; loadFiles clears and
     * refills this same object rather than replacing it, so every holder sees the new contents.
     */
    List<FileModel> mosaicFiles = new LinkedList<>();
    /**
     * Replaced by each loadFiles call and null until the first load succeeds, which is why the
     * listeners and the refresh loop are only set up after loading.
     */
    FileAdapter listAdapter;
    /**
     * True while a viewer opened from this screen is starting, so the pause it causes does not
     * reach Terminator; onResume sets it back to false.
     */
    private boolean keepAlive;
    private Toolbar mActionBar;
    /**
     * Runs the one-second refresh Runnable on the main thread; onDestroy drops all its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filebrowser_activity);

        // Prevents the screen from going off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mActionBar = (Toolbar)findViewById(R.id.action_bar);

        mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBar.setTitle("  "+getString(R.string.downloads));
        mActionBar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // The directory is created first because StatFs is given the same path, and a missing path
        // makes it throw IllegalArgumentException, leaving availableBytes at -1.
        File folder = new File(Inbrowser.getDownloadPath());
        folder.mkdirs();
        // Check for external storage.
        long availableBytes = -1;
        try {
            StatFs statFs = new StatFs(Inbrowser.getDownloadPath());
            // Casting before multiplying keeps the product from overflowing int: 4096-byte blocks
            // times 1,000,000 available blocks is 4,096,000,000, past the int limit of
            // 2,147,483,647.
            availableBytes = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        } catch (IllegalArgumentException e) {
            // Do nothing
        }
        // Only a StatFs failure leaves -1. Then no files are loaded and no listeners or refresh
        // are set up; a full volume is listed, so its files can be opened or deleted.
        if (availableBytes < 0) {
            Utils.showSnackBar(getString(R.string.unable_to_read_from_sd), Snackbar.LENGTH_SHORT, null);
        } else {
            // Reads the content of the default download directory.
            final String folderPath = Inbrowser.getDownloadPath();
            try {
                // Any failure here, including the directory being neither present nor creatable,
                // shows a message and finishes the screen before any listener or refresh is
                // registered.
                loadFiles(folderPath);
            } catch (Exception e) {
                Utils.showSnackBar(getString(R.string.unable_to_read_sd_file), Snackbar.LENGTH_SHORT, null);
                Log.w("Filebrowser", "Error loading files", e);
                finish();
                return;
            }
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                    FileModel item = listAdapter.getItem(position);
                    if (item == null) {
                        return false;
                    }
                    // Only rows of running downloads get the cancel prompt. Returning true
                    // consumes the long press even when no prompt is shown.
                    if (item.isDownloading()) {
                        confirmCancelDownload(item);
                    }
                    return true;
                }
            });

            // This refresh loop is started only from onCreate. It reschedules itself only while a
            // download is running, so one pass runs after the last download ends. It keeps running
            // while a viewer is open, until onDestroy clears the handler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-sorting and handing the list back to the adapter each second lets rows of
                    // running downloads redraw with their current state.
                    Collections.sort(mosaicFiles);
                    listAdapter.setFiles(mosaicFiles);
                    if (DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            },1000);
        }
    }

    /**
     * Finds the row's list position by walking up from the button: the button's parent must be the
     * row view and the row's parent the ListView. If the layout nests the button deeper, a cast
     * throws, the trace is printed and no menu appears.
     */
    public void downloadsOverflowButton(View view) {

        try {
            // Obtain ListView from button
            View parentRow = (View) view.getParent();
            ListView listView = (ListView) parentRow.getParent();
            final int position = listView.getPositionForView(parentRow);

            showPopupMenu(view, R.menu.download_overflow_menu, position);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the overflow menu for one row; the file is looked up again by position when an entry
     * is chosen, and a null item drops the click by returning false.
     */
    private void showPopupMenu(View view, int menu, final int position) {

        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(menu, popupMenu.getMenu());

        final View finalView = view;
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                final FileModel fileItem = listAdapter.getItem(position);
                if (fileItem == null) {
                    return false;
                }
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                final String filename = fileItem.getName();

                if (item.getItemId() == R.id.downloadMenuOpenAs) {

                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Paths here are built by plain concatenation, so getDownloadPath must end
                    // with a separator; every path in this class relies on that.
                    i.setData(Uri.parse("file://" + Inbrowser.getDownloadPath() + fileItem.getName()));
                    // Goes through confirmedStartActivity because the file opens in another app.
                    confirmedStartActivity(i);

                } else if (item.getItemId() == R.id.downloadMenuDelete) {

                    confirmRemoveFile(fileItem);

                } else if (item.getItemId() == R.id.downloadMenuShare) {

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // A wildcard type lets any share target accept the stream regardless of the
                    // file's real type.
                    shareIntent.setType("*/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Inbrowser.getDownloadPath()+fileItem.getName())));
                    confirmedStartActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));

                } else if (item.getItemId() == R.id.downloadMenuRename) {

                    final LayoutInflater factory = LayoutInflater.from(finalView.getContext());
                    final View v = factory.inflate(R.layout.dialog_rename_file, null);
                    final TextView renameTextView = (TextView)v.findViewById(R.id.file_rename_edit);
                    // Prefilled with the current name, so pressing OK without editing changes
                    // nothing.
                    renameTextView.setText(filename);
                    MaterialDialog dialog = new MaterialDialog.Builder(finalView.getContext())
                            .title(finalView.getContext().getString(R.string.file_rename_header))
                            .customView(v, true)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    try {
                                        imm.hideSoftInputFromWindow(renameTextView.getWindowToken(), 0);
                                        // Only rename if the name has changed.
                                        if (renameTextView.getText().toString() != null &&
                                                !fileItem.getName().equals(renameTextView.getText().toString())) {

                                            File currentFile = new File(Inbrowser.getDownloadPath() + fileItem.getName());
                                            File newFile = new File(Inbrowser.getDownloadPath() + renameTextView.getText().toString());
                                            // An exception from the rename or the reload lands in
                                            // the catch below, which shows the failure message
                                            // instead of the success one.
                                            Utils.renameFile(currentFile, newFile);
                                            Utils.showSnackBar(getString(R.string.file_renamed, renameTextView.getText().toString()), Snackbar.LENGTH_SHORT, null);
                                            // Reloading builds a fresh FileAdapter from the
                                            // directory, so the row shows the new name in its
                                            // sorted place.
                                            loadFiles(Inbrowser.getDownloadPath());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    // Hides the keyboard forced open below; cancel would otherwise
                                    // leave it on screen.
                                    imm.hideSoftInputFromWindow(renameTextView.getWindowToken(), 0);
                                }
                            })
                            .build();

                    dialog.show();
                    // Focus goes to the name field, then the keyboard is forced open; SHOW_FORCED
                    // keeps it up until hidden explicitly, which is why both dialog buttons hide
                    // it.
                    renameTextView.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                }
                return true;
            }

        });

        // Force the icons to be visible.
        try {
            // The support PopupMenu keeps its MenuPopupHelper in a private field named mPopup; if
            // the field is missing or of another type, the catch only drops the icons and the menu
            // still shows.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper menuHelper = (MenuPopupHelper)field.get(popupMenu);
            menuHelper.setForceShowIcon(true);
        } catch (Exception e) {
            // Not important if it fails.
        }

        popupMenu.show();

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        FileModel item = listAdapter.getItem(position);
        if (item == null) {
            return;
        }

        // Filename of selected file.
        String filename = item.getName();

        if (filename != null) {
            try {

                // Preparations for opening the file.
                File currentFile = new File(Inbrowser.getDownloadPath() + filename);
                // The canonical file resolves links and relative parts so the viewer gets the real
                // path; getCanonicalFile can throw IOException, which the outer catch turns into a
                // message.
                Uri uri = Uri.fromFile(currentFile.getCanonicalFile());

                // Get URI and MIME type of the file.
                String url = uri.toString();
                // The type comes from the extension in listFiles, so a file with no known
                // extension has null here and is not opened.
                String newMimeType = listAdapter.getItem(position).getMimetype();

                if (newMimeType == null) {
                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                    return;
                }

                // Check whether to open a video or an image, or any other file.
                if (newMimeType.startsWith("video")) {

                    // Opens a video in a special videoplayer view.
                    Intent intent = new Intent(this, VideoActivity.class);
                    intent.setData(uri);
                    Inbrowser.mStartingActivity = true;
                    openIntentProxy(intent);
                    // startActivity returns before this activity's onPause runs, so keepAlive is
                    // already true when the viewer covers this screen and onPause skips
                    // Terminator.
                    keepAlive = true;

                } else if (newMimeType.startsWith("image")) {

                    // Opens an image in the image viewer.
                    Intent intent = new Intent(this, ImageActivity.class);
                    intent.putExtra("picture", uri.getPath());
                    intent.putExtra("title", filename);
                    Inbrowser.mStartingActivity = true;
                    openIntentProxy(intent);
                    keepAlive = true;

                } else {

                    // Any other file. Open it with Android.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, newMimeType);
                    // With Terminator off, the file opens directly and a failure shows a message;
                    // with it on, confirmedStartActivity may ask the user first.
                    if (!Terminator.isEnabled()) {
                        try {
                            openIntentProxy(i);
                        } catch (Exception e) {
                            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                        }
                    } else {
                        confirmedStartActivity(i);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        }

    }

    /**
     * Asks before cancelling a running download. If cancelDownload returns false the file is
     * deleted by hand; either way the row leaves both mosaicFiles and the adapter, whatever the
     * delete returns.
     */
    private void confirmCancelDownload(final FileModel item) {

        new MaterialDialog.Builder(this)
                .title(getString(R.string.confirm_cancel_download_title))
                .content(getString(R.string.cancel_download_confirmation, item.getName()))
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            boolean canceled = DownloadAsyncTask.cancelDownload(item.getName());
                            if (!canceled) {
                                File file = new File(Inbrowser.getDownloadPath() + item.getName());
                                file.delete();
                            }
                            mosaicFiles.remove(item);
                            listAdapter.remove(item);
                        } catch (ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                })
                .show();

    }

    /**
     * Asks before deleting a finished file; a failed delete keeps the row and shows a message.
     */
    private void confirmRemoveFile(final FileModel item) {

        new MaterialDialog.Builder(this)
                .title(getString(R.string.confirm_removefile_title))
                .content(getString(R.string.remove_file_confirmation, item.getName()))
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            File file = new File(Inbrowser.getDownloadPath() + item.getName());
                            // The row is removed only when the file is gone.
                            if (!file.delete()) {
                                Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                                return;
                            }
                            mosaicFiles.remove(item);
                            listAdapter.remove(item);
                        } catch (ActivityNotFoundException e) {
                            Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                        }
                    }
                })
                .show();

    }

    /**
     * Checks that some activity can handle the intent before starting it, so a missing handler
     * shows a message instead of throwing; any other exception from startActivity shows the same
     * message.
     */
    public void openIntentProxy(Intent intent) {

        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
        }

    }

    /**
     * Asks before leaving the app only when Terminator is enabled and either getRibDelay() is 0 or
     * less or getprefBackground() is false. For example, delay 5 with background true opens at
     * once, while delay 0 shows the dialog; both paths end in openIntentProxy.
     */
    public void confirmedStartActivity(final Intent intent) {

        if (Terminator.isEnabled() && (PreferencesHandler.getInstance().getRibDelay() <= 0 || !PreferencesHandler.getInstance().getprefBackground())) {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)))
                    .content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            openIntentProxy(intent);
                        }
                    })
                    .show();
        } else {
            openIntentProxy(intent);
        }

    }

    /**
     * Rebuilds from scratch: clears mosaicFiles, refills it from disk and binds a new adapter. If
     * listFiles throws, the list stays empty and the previous adapter stays bound to it.
     */
    private void loadFiles(String path) throws IOException {
        // Clear the previously loaded files.
        if (!mosaicFiles.isEmpty()){
            mosaicFiles.clear();
        }

        // Load the files.
        listFiles(path);
        listAdapter = new FileAdapter(this, mosaicFiles);
        setListAdapter(listAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item id 0 is matched in onMenuItemSelected, where it finishes this screen.
        menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.return_to_ib, getResources().getString(R.string.app_name)));

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                finish();
                break;
        }
        return true;
    }


    /* Make sure that this activity closes Inbrowser when going into the background. */
    @Override
    protected void onPause() {
        super.onPause();

        // ActivityHandler is told this activity left the front; onResume activates it again with
        // the root view.
        ActivityHandler.inactivateActivity(this);

        // Skipped only right after a viewer was opened from this screen.
        if (!keepAlive) {
            Terminator.onActivityPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityHandler.activateActivity(this, findViewById(R.id.filebrowserView));

        // Prevent this activity from always finishing when entering it.
        keepAlive = false;

        DelayedExitReciever.setCancelExit(getApplicationContext());
    }

    @Override
    protected void onDestroy() {

        // Drops the pending refresh Runnable so it no longer runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Adds a FileModel to mosaicFiles for each entry in the directory, creating the directory if
     * missing, and throws IOException when the path is neither a directory nor creatable, for
     * example when a plain file has that name.
     */
    private List listFiles(String path) throws IOException {
        File directory = new File(path);

        // Verify path existance or try to create it.
        if (!(directory != null && directory.exists() && directory.isDirectory()) &&
                !(directory != null && directory.mkdirs())) {
            throw new IOException("Cannot create directory");
        }

        ArrayList<FileModel> ls = new ArrayList<FileModel>();

        // File.listFiles returns null on an I/O error; then nothing is added and no exception is
        // raised.
        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Collect file info and push it to arrays.
                if (files[i].getName() != null) {
                    String filename = files[i].getName();
                    Date lastModDate = new Date(files[i].lastModified());
                    String mime = getMimeType(files[i]);
                    // The icon pair follows the MIME type: image/png gets the image icons,
                    // video/mp4 the video icons, and null or anything else, such as
                    // application/pdf, the generic file icons.
                    Integer icon;
                    Integer iconBackground;

                    // Select correct images.
                    if (mime == null) {
                        icon = R.drawable.files;
                        iconBackground = R.drawable.roundbutton;
                    } else if (mime.contains("image")) {
                        icon = R.drawable.icon_images;
                        iconBackground = R.drawable.roundbutton_images;
                    } else if (mime.contains("video")) {
                        icon = R.drawable.icon_videos;
                        iconBackground = R.drawable.roundbutton_videos;
                    } else {
                        icon = R.drawable.files;
                        iconBackground = R.drawable.roundbutton;
                    }

                    // Looks up a download task by file name; the FileModel keeps it together with
                    // the file's size and directory flag.
                    DownloadAsyncTask downloadTask = DownloadAsyncTask.getTask(filename);
                    mosaicFiles.add(new FileModel(filename, lastModDate, mime, icon, iconBackground, downloadTask, files[i].length(), files[i].isDirectory()));
                }
            }

            Collections.sort(mosaicFiles);
        }

        return ls;
    }

    /**
     * Takes the extension from the canonical file's encoded URI path and maps it through
     * MimeTypeMap, so photo.jpg gives jpg and then image/jpeg, while an unknown extension gives
     * null.
     */
    public String getMimeType(File file) {
        Uri uri  = null;
        try {
            uri = Uri.fromFile(file.getCanonicalFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
    }

}
