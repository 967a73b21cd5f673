/*
 * Browses one directory under the app's download folder and lets the user open, move, rename,
 * share and delete its entries, create folders and cancel running downloads. loadFiles clears
 * mosaicFiles and has listFiles rescan the directory into FileModel entries, counting folders and
 * files on the way. updateFileList then splits mosaicFiles into the in-progress and finished
 * lists, sorts them, notifies both adapters and refreshes the path and statistics labels. Every
 * action that changes the disk calls loadFiles and then updateFileList, and onResume does the
 * same. While downloads are running, a handler loop repeats only the split once a second, and
 * opening a subfolder pushes a new instance that gets the folder path through its arguments.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.adapter.DownloadsCurrentListAdapter;
import nu.draranor.inbrowser.lib.adapter.DownloadsListAdapter;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.FileModel;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Utils;

/**
 * Both RecyclerView adapters hold the list objects declared here, so the lists are cleared and
 * refilled in place and never reassigned; a new list object would leave an adapter showing the old
 * one.
 */
public class DownloadsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment;
     * it drives the refresh loop started in onActivityCreated and is emptied in onDestroyView.
     */
    private Handler mHandler = new Handler();
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.LayoutManager mLayoutManagerCurrentDownloads;

    DownloadsListAdapter listAdapter;
    DownloadsCurrentListAdapter currentListAdapter;
    /**
     * Every entry found in currentPath by the last listFiles call, in FileComparator order;
     * listFiles only appends, so loadFiles must clear it first.
     */
    List<FileModel> mosaicFiles = new LinkedList<>();
    /**
     * Entries of mosaicFiles whose isDownloading() is true; these are shown by currentListAdapter.
     */
    List<FileModel> currentDownloadingFiles = new LinkedList<>();
    /**
     * The remaining entries of mosaicFiles; these are shown by listAdapter, and popup menu
     * positions index into this list.
     */
    List<FileModel> downloadedFiles = new LinkedList<>();

    private RecyclerView mRecyclerViewCurrentDownloads;
    private TextView filebrowserPath;
    private TextView filebrowserPathStatistics;
    private RelativeLayout nothingFoundUi;

    /**
     * Directory being shown, set from the "path" argument and again by loadFiles. Comparing it
     * with Inbrowser.getDownloadPath() decides the root label, the empty-state view, the
     * parent-folder move option and whether the toolbar is restored.
     */
    private String currentPath;
    private Toolbar originalToolbar;

    /**
     * Counts from the last listFiles run, reset at its start and shown by updateFilePath.
     */
    private Integer totalFiles = 0;
    private Integer totalDirectories = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the download directory before StatFs queries it; the result is not checked
        // because mkdirs also returns false when the directory already exists.
        new File(Inbrowser.getDownloadPath()).mkdirs();

        long free_bytes = 0;

        try {
            StatFs stat = new StatFs(Inbrowser.getDownloadPath());

            // The cast to long happens before the multiplication, so 4096-byte blocks times
            // 1,000,000 free blocks gives 4,096,000,000 instead of overflowing int.
            free_bytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } catch (IllegalArgumentException e) {

        }

        // StatFs throws IllegalArgumentException for a path it cannot stat, which leaves
        // free_bytes at 0, so unreadable storage and a full volume show the same message.
        if (free_bytes == 0) {
            Utils.showSnackBar(getString(R.string.unable_to_read_from_sd), Snackbar.LENGTH_SHORT, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Has to run first: everything below reads currentPath, which comes from the arguments.
        readBundle(getArguments());

        View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        
        // The activity's toolbar is looked up in the container and kept, so onDestroyView can show
        // it again; it stays hidden while this fragment shows its own toolbar.
        originalToolbar = (Toolbar) container.findViewById(R.id.toolbar);
        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        Toolbar view_toolbar = (Toolbar) view.findViewById(R.id.downloads_toolbar);
        view_toolbar.setTitle(getString(R.string.downloads));
        Drawable backIcon = ContextCompat.getDrawable(
                getContext(),
                R.drawable.md_nav_back);
        backIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        view_toolbar.setNavigationIcon(backIcon);
        view_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does the same as the system back key by handing off to the
                // activity.
                getActivity().onBackPressed();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.downloaded_list_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);

        mRecyclerViewCurrentDownloads = (RecyclerView) view.findViewById(R.id.downloaded_current_list_recyclerview);
        mRecyclerViewCurrentDownloads.setHasFixedSize(true);
        mLayoutManagerCurrentDownloads = new LinearLayoutManager(getContext());
        mRecyclerViewCurrentDownloads.setLayoutManager(mLayoutManagerCurrentDownloads);

        filebrowserPath = (TextView) view.findViewById(R.id.filebrowserPath);
        filebrowserPathStatistics = (TextView) view.findViewById(R.id.filebrowserPathStatistics);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.downloads_fab);

        nothingFoundUi = (RelativeLayout) view.findViewById(R.id.file_nothing_found_ui);

        // Each adapter gets the very list object that updateFileList refills, and that is how
        // later changes reach the screen.
        listAdapter = new DownloadsListAdapter(downloadedFiles, getContext());
        mRecyclerView.setAdapter(listAdapter);

        currentListAdapter = new DownloadsCurrentListAdapter(currentDownloadingFiles, getContext());
        mRecyclerViewCurrentDownloads.setAdapter(currentListAdapter);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.downloads_tabs);
        TabLayout.Tab downloadTab = tabLayout.newTab();
        // The count is read once, when the tab is created, and the whole TabLayout is hidden right
        // after.
        downloadTab.setText(mosaicFiles.size() + " " + getString(R.string.downloads));
        tabLayout.addTab(downloadTab);
        TabLayout.Tab currentDownloadTab = tabLayout.newTab();
        currentDownloadTab.setText(getString(R.string.current_downloads));
        tabLayout.addTab(currentDownloadTab);

        tabLayout.setVisibility(View.GONE);

        currentListAdapter.setOnItemClickListener(new DownloadsCurrentListAdapter.ClickListener() {
            @Override
            public void onItemLongClick(int position, View v) {
                // The position indexes currentDownloadingFiles, the list this adapter shows, and a
                // long press only offers cancelling.
                FileModel mosaicDownload = currentDownloadingFiles.get(position);

                if (mosaicDownload == null) {
                    return;
                }

                confirmCancelDownload(mosaicDownload);
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(v.getContext());
                builder.title(R.string.file_new_folder);

                builder.inputType(InputType.TYPE_CLASS_TEXT);

                builder.negativeText(android.R.string.cancel);

                builder.input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // A null input is ignored. An empty input builds the current directory's
                        // own path, which already exists, so the error message appears.
                        if (input == null) {
                            return;
                        }

                        try {
                            // Since mkdirs is used, an input such as "a/b" creates both a and a/b
                            // inside the current directory.
                            File filePath = new File(currentPath + File.separator + input);
                            if (!filePath.exists()) {
                                boolean success = filePath.mkdirs();

                                if (success) {
                                    Utils.showSnackBar(getString(R.string.file_folder_added, input), Snackbar.LENGTH_SHORT, null);
                                } else {
                                    Utils.showSnackBar(getString(R.string.file_folder_error, input), Snackbar.LENGTH_SHORT, null);
                                }
                            } else {
                                Utils.showSnackBar(getString(R.string.file_folder_error, input), Snackbar.LENGTH_SHORT, null);
                            }

                            // Rescans so the new folder shows up; loadFiles declares IOException,
                            // which is why the block catches it.
                            loadFiles(currentPath);
                            updateFileList();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                });

                builder.show();
            }
        });

        listAdapter.setOnItemClickListener(new DownloadsListAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                FileModel mosaicDownload;
                try {
                    // The position comes from the adapter and may no longer fit the list, so any
                    // lookup failure ends the click silently.
                    mosaicDownload = downloadedFiles.get(position);
                    if (mosaicDownload == null) {
                        return;
                    }
                } catch (Exception e) {
                    return;
                }

                String name = mosaicDownload.getName();

                if (name == null) {
                    return;
                }

                try {
                    File file = new File(currentPath + "/" + name);
                    // FileProvider uses the authority package name plus ".provider". The URI is
                    // built before the directory check, so a file outside the provider's
                    // configured roots throws here and ends in the outer catch with the "unable to
                    // open" message.
                    Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);

                    if (file.isDirectory()) {
                        // A folder opens in a new DownloadsFragment; its absolute path travels in
                        // the arguments and comes back through readBundle.
                        FragmentUtils.showFragment("InBrowserSubFragment", DownloadsFragment.newInstance(file.getAbsolutePath()), true, getFragmentManager(), android.R.anim.slide_in_left, android.R.anim.slide_out_right, getContext());
                    } else {
                        String mimeType = mosaicDownload.getMimetype();

                        // The type comes only from the file extension in getMimeType, so a file
                        // with no known extension cannot be opened from here.
                        if (mimeType == null) {
                            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                            return;
                        }

                        // Video plays in the app's own VideoFragment, but only when
                        // Inbrowser.isPipVideo is false; otherwise just a message is shown.
                        if (mimeType.startsWith("video")) {
                            if (Inbrowser.isPipVideo) {
                                Utils.showSnackBar(getString(R.string.pip_video_running), Snackbar.LENGTH_SHORT, null);
                            } else {
                                FragmentUtils.showFragment("InBrowserVideoFragment", VideoFragment.newInstance(fileUri.toString()), false, getFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, getContext());
                            }
                        } else if (mimeType.startsWith("image")) {
                            FragmentUtils.showFragment("InBrowserFragment", ImageFragment.newInstance(name, fileUri), false, getFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, getContext());
                        } else {
                            Intent okIntent = new Intent(Intent.ACTION_VIEW);
                            // The read grant lets the receiving app open the content URI without
                            // storage permission.
                            okIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            okIntent.setDataAndType(fileUri, mimeType);

                            // With Terminator enabled, the intent goes through
                            // confirmedStartActivity, which may ask before leaving the app;
                            // otherwise it is started right away.
                            if (Terminator.isEnabled()) {
                                confirmedStartActivity(okIntent);
                            } else {
                                try {
                                    openIntentProxy(okIntent);
                                } catch (Exception e) {
                                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                // A long press and the item's overflow button open the same menu for the same
                // position.
                showPopupMenu(v, R.menu.download_overflow_menu, position);
            }

            @Override
            public void submenuButtonOnClick(int position, View v) {
                showPopupMenu(v, R.menu.download_overflow_menu, position);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first run comes after one second. Each run only splits mosaicFiles again without
        // rescanning the disk, so entries whose download has ended move from the current list to
        // the finished list. The runnable reposts itself every second while DownloadAsyncTask
        // reports running downloads and stops once the count reaches 0.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFileList();

                if (DownloadAsyncTask.getNumberOfDownloadsRunning() > 0) {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void updateFilePath() {

        // getString needs an attached activity, and the delayed refresh loop can call this after
        // the fragment has detached.
        if (getActivity() == null) {
            return;
        }

        String path = currentPath;

        // At the root the whole path is replaced by the localized "downloads" label. In a
        // subfolder only the root prefix is removed, so "<root>/music" is shown as "/music".
        if (currentPath.equals(Inbrowser.getDownloadPath())) {
            path = path.replace(Inbrowser.getDownloadPath(), getString(R.string.downloads));
        } else {
            path = path.replace(Inbrowser.getDownloadPath(), "");
        }

        filebrowserPath.setText(path);

        // With 2 folders and 5 files this reads "2 folders, 5 files." in the localized words.
        String statistics = totalDirectories + " " + getString(R.string.folders) + ", " + totalFiles + " " + getString(R.string.files) + ".";

        filebrowserPathStatistics.setText(statistics);
    }

    /**
     * Any failure while scanning shows a message, logs it and finishes the whole host activity,
     * not just this fragment.
     */
    private void loadFileList() {
        try {
            loadFiles(currentPath);
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_read_sd_file), Snackbar.LENGTH_SHORT, null);
            Log.w("Filebrowser", "Error loading files", e);

            getActivity().finish();
        }
    }

    private void updateFileList() {
        // Cleared rather than replaced, because the adapters hold these exact objects.
        currentDownloadingFiles.clear();
        downloadedFiles.clear();

        for (FileModel mosaicDownload : mosaicFiles) {
            if (mosaicDownload.isDownloading()) {
                currentDownloadingFiles.add(mosaicDownload);
            } else {
                downloadedFiles.add(mosaicDownload);
            }
        }

        // Both lists are ordered by FileModel's own compareTo: folders first, then files newest
        // first.
        Collections.sort(currentDownloadingFiles);
        Collections.sort(downloadedFiles);

        // Adapters are notified only after sorting, so they bind the final order.
        listAdapter.notifyDataSetChanged();
        currentListAdapter.notifyDataSetChanged();

        updateFilePath();

        // The empty-state view only appears for an empty download root; an empty subfolder shows
        // just the empty lists.
        if (mosaicFiles.size() == 0 && Inbrowser.getDownloadPath().equals(currentPath)) {
            nothingFoundUi.setVisibility(View.VISIBLE);
        } else {
            nothingFoundUi.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rescans the disk each time the fragment becomes visible, so files changed elsewhere show
        // up before the lists are rebuilt.
        loadFileList();

        updateFileList();
    }

    /**
     * Builds the per-item menu; position is the index into downloadedFiles when the menu opened
     * and is read again only when an item is chosen.
     */
    private void showPopupMenu(View anchor, int menuResId, int position) {

        PopupMenu popup = new PopupMenu(getContext(), anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(menuResId, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The FileModel is looked up by the captured index only once a menu item is
                // picked.
                FileModel mosaicDownload = downloadedFiles.get(position);
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (mosaicDownload == null) {
                    return false;
                }

                final String name = mosaicDownload.getName();

                if (item.getItemId() == R.id.downloadMenuOpenAs) {
                    Intent openAsIntent = new Intent();
                    openAsIntent.setAction(android.content.Intent.ACTION_VIEW);
                    openAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Open As sets data but no MIME type, so matching activities are chosen by the
                    // URI alone; like sharing, it goes through confirmedStartActivity.
                    openAsIntent.setData(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(currentPath + "/" + mosaicDownload.getName())));
                    confirmedStartActivity(openAsIntent);
                } else if (item.getItemId() == R.id.downloadMenuDelete) {
                    confirmRemoveFile(mosaicDownload);
                } else if (item.getItemId() == R.id.downloadMenuMove) {
                    // The move targets are sibling folders of the item plus a parent entry, and
                    // the parent entry is offered only below the download root.
                    List<String> items = new ArrayList<>();
                    File f = new File(currentPath);

                    File[] files = f.listFiles();

                    if (!currentPath.equals(Inbrowser.getDownloadPath())) {
                        items.add(getString(R.string.file_folder_previous));
                    }

                    for (File file : files) {
                        if (file.isDirectory()) {
                            // The item itself is left out by name, so a folder cannot be chosen as
                            // the target of its own move.
                            if (!file.getName().equals(mosaicDownload.getName())) {
                                items.add(file.getName());
                            }
                        }
                    }

                    // A file at the root with no sibling folders leaves nothing to choose, so the
                    // dialog is not shown.
                    if (items.size() == 0) {
                        Utils.showSnackBar(getString(R.string.file_unabletomove), Snackbar.LENGTH_SHORT, null);
                        return false;
                    }

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
                    builder.title(R.string.file_move);

                    builder.negativeText(android.R.string.cancel);

                    builder.items(items);

                    builder.itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            try {
                                File file = new File(currentPath + "/" + mosaicDownload.getName());
                                String newPath = text.toString();

                                // The localized parent label is matched by its text and turned
                                // into "..", so the target becomes currentPath/.. and the item
                                // moves up one level.
                                if (text.equals(getString(R.string.file_folder_previous))) {
                                    newPath = "..";
                                }

                                // Folders are moved with one rename to target/name; files are
                                // copied into the target folder by moveFile and then removed from
                                // here.
                                if (file.isDirectory()) {
                                    File newFile = new File(currentPath + "/" + newPath + "/" + mosaicDownload.getName());
                                    moveFolder(file, newFile);
                                } else {
                                    File targetFolder = new File(currentPath + "/" + newPath + "/");
                                    moveFile(file, targetFolder);
                                }

                                // Rescans after the move so the item leaves the current listing.
                                loadFiles(currentPath);
                                updateFileList();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                            }
                        }
                    });


                    builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    });

                    builder.show();
                } else if (item.getItemId() == R.id.downloadMenuShare) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("*/*");
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", new File(currentPath + "/" + mosaicDownload.getName())));
                    confirmedStartActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
                } else if (item.getItemId() == R.id.downloadMenuRename) {
                    // The rename dialog is prefilled with the current name.
                    View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.dialog_rename_file, null);

                    final TextView renameTextView = (TextView) content.findViewById(R.id.file_rename_edit);

                    renameTextView.setText(name);

                    MaterialDialog.Builder builder = new MaterialDialog.Builder(anchor.getContext());

                    builder.title(anchor.getContext().getString(R.string.file_rename_header));

                    builder.customView(content, true);

                    builder.positiveText(android.R.string.ok);
                    builder.negativeText(android.R.string.cancel);

                    builder.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            try {
                                imm.hideSoftInputFromWindow(renameTextView.getWindowToken(), 0);

                                // If the name is unchanged, nothing is renamed and no message is
                                // shown.
                                if (renameTextView.getText().toString() == null
                                        || mosaicDownload.getName().equals(renameTextView.getText().toString())) {
                                    return;
                                }

                                File file = new File(currentPath + "/" + mosaicDownload.getName());
                                File toFile = new File(currentPath + "/" + renameTextView.getText().toString());
                                // The try block catches every Exception, so any failure in
                                // renameFile shows the rename error and skips the reload.
                                Utils.renameFile(file, toFile);

                                Utils.showSnackBar(getString(R.string.file_renamed, renameTextView.getText().toString()), Snackbar.LENGTH_SHORT, null);

                                loadFiles(currentPath);
                                updateFileList();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showSnackBar(getString(R.string.unable_to_rename_file), Snackbar.LENGTH_SHORT, null);
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            imm.hideSoftInputFromWindow(renameTextView.getWindowToken(), 0);
                        }
                    });

                    MaterialDialog dialog = builder.build();

                    dialog.show();

                    renameTextView.requestFocus();
                    // Focuses the field and forces the soft keyboard open; both dialog buttons
                    // hide it again through the same InputMethodManager.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                // Every menu id returns true, so the click counts as handled.
                return true;
            }
        });

        try {
            // Reflection reads the support PopupMenu's private field named mPopup to reach its
            // MenuPopupHelper and turn on icons, which the public API does not expose.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper menuHelper = (MenuPopupHelper) field.get(popup);
            menuHelper.setForceShowIcon(true);
        } catch (Exception e) {
            // never mind, the popup is then shown without icons
        }

        popup.show();
    }

    /**
     * On Yes, it first asks DownloadAsyncTask to cancel the download under the item's name. Only
     * when that returns false does it delete the file, whose path is built from
     * Inbrowser.getDownloadPath() rather than currentPath, and rescan.
     */
    private void confirmCancelDownload(final FileModel item) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.confirm_cancel_download_title));
        builder.content(getString(R.string.cancel_download_confirmation, item.getName()));
        builder.positiveText(R.string.yes);
        builder.negativeText(R.string.no);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                try {
                    if (!DownloadAsyncTask.cancelDownload(item.getName())) {
                        File file = new File(Inbrowser.getDownloadPath() + item.getName());

                        file.delete();

                        // The removal from downloadedFiles comes before the rescan, and
                        // updateFileList then rebuilds that list from mosaicFiles anyway.
                        downloadedFiles.remove(item);
                        loadFileList();
                        updateFileList();
                    }
                } catch (ActivityNotFoundException e) {
                    Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                }
            }
        });

        builder.show();
    }

    /**
     * Folders get their own dialog title, and the delete after confirmation is recursive.
     */
    private void confirmRemoveFile(final FileModel item) {
        final File file = new File(currentPath + "/" + item.getName());
        String confirmTitle = getString(R.string.confirm_removefile_title);

        if (file.isDirectory()) {
            confirmTitle = getString(R.string.confirm_removefile_folder);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(confirmTitle);
        builder.content(getString(R.string.remove_file_confirmation, item.getName()));
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                try {
                    // delete returns false if any part failed, and whatever was removed before the
                    // failure stays removed.
                    if (delete(file)) {
                        downloadedFiles.remove(item);
                        loadFileList();
                        updateFileList();
                    } else {
                        Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                    }
                } catch (ActivityNotFoundException e) {
                    Utils.showSnackBar(getString(R.string.unable_to_delete_file), Snackbar.LENGTH_SHORT, null);
                }
            }
        });

        builder.show();
    }

    /**
     * resolveActivity checks that some app can take the intent before startActivity, so a missing
     * handler shows a message instead of throwing ActivityNotFoundException; any other exception
     * shows the same message.
     */
    public void openIntentProxy(final Intent intent) {

        try {
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
            }
        } catch (Exception e) {
            Utils.showSnackBar(getString(R.string.unable_to_open_file), Snackbar.LENGTH_SHORT, null);
        }
    }

    public void confirmedStartActivity(final Intent intent) {

        // The dialog is skipped when Terminator is disabled, or when getRibDelay() is above 0 and
        // getprefBackground() is true together. For example, with Terminator enabled, a delay of 0
        // and background on, the dialog is shown.
        if (!Terminator.isEnabled() ||
                (PreferencesHandler.getInstance().getRibDelay() > 0
                        && PreferencesHandler.getInstance().getprefBackground())
                ) {
            openIntentProxy(intent);
            return;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(getString(R.string.leaving_inbrowser_title, getResources().getString(R.string.app_name)));
        builder.content(getString(R.string.leaving_inbrowser, getResources().getString(R.string.app_name)));
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                openIntentProxy(intent);
            }
        });

        builder.show();
    }

    /**
     * Creates the directory when it is missing. If the path names a plain file, mkdirs fails, the
     * message appears and listFiles returns null, so nothing is added.
     */
    private List listFiles(String path) throws IOException {
        // The counters start again from 0, but mosaicFiles is not cleared here, which is why
        // callers go through loadFiles.
        totalFiles = 0;
        totalDirectories = 0;

        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                Utils.showSnackBar(getString(R.string.unable_to_read_from_sd), Snackbar.LENGTH_SHORT, null);
            }
        }

        List items = new ArrayList();

        File[] files = file.listFiles();

        if (files == null) {
            return items;
        }

        // Folders come first, then names compared case-insensitively; updateFileList later
        // re-sorts each split list with FileModel's own ordering.
        Arrays.sort(files, new FileComparator());

        for (int i = 0; i < files.length; i++) {
            if (files[i].getName() != null) {
                Integer icon;
                Integer iconBackground;
                String name = files[i].getName();
                Date lastModified = new Date(files[i].lastModified());
                String mimeType = getMimeType(files[i]);

                // The MIME type decides the icon only for plain files. A folder named "x.jpg" gets
                // an image MIME type but still the folder icon, and it is counted as a directory.
                if (mimeType != null && !files[i].isDirectory()) {
                    if (mimeType.contains("image")) {
                        icon = R.drawable.ic_file_image;
                        iconBackground = R.drawable.roundbutton_images;

                    } else if (mimeType.contains("video")) {
                        icon = R.drawable.ic_file_video;
                        iconBackground = R.drawable.roundbutton_videos;
                    } else {
                        icon = R.drawable.ic_file;
                        iconBackground = R.drawable.roundbutton;
                    }
                } else {
                    if (files[i].isDirectory()) {
                        icon = R.drawable.ic_folder;
                        iconBackground = R.drawable.roundbutton_directory;

                        totalDirectories++;
                    } else {
                        icon = R.drawable.ic_file;
                        iconBackground = R.drawable.roundbutton;
                    }
                }

                // Links the entry to the DownloadAsyncTask registered under the same file name, if
                // there is one.
                DownloadAsyncTask task = DownloadAsyncTask.getTask(name);

                mosaicFiles.add(new FileModel(name, lastModified, mimeType, icon, iconBackground, task, files[i].length(), files[i].isDirectory()));
            }
        }

        // Files are the entries that are not folders, so 7 entries with 2 folders give 5 files.
        totalFiles = mosaicFiles.size() - totalDirectories;

        return items;
    }

    /**
     * currentPath is set only after listFiles returns, so a scan that throws leaves the previous
     * path in place.
     */
    private void loadFiles(String path) throws IOException {
        if (!mosaicFiles.isEmpty()) {
            mosaicFiles.clear();
        }

        listFiles(path);
        currentPath = path;
    }

    /**
     * Orders folders before files, and within each group by lower-cased name, so "B.txt" sorts
     * after "a.txt".
     */
    public class FileComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            if (f1.isDirectory() == f2.isDirectory()) {
                return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            }
            return f1.isDirectory() ? -1 : 1;
        }
    }

    public String getMimeType(File file) {
        Uri uri = null;

        try {
            // The canonical file resolves symbolic links, so the extension comes from the link's
            // target.
            uri = Uri.fromFile(file.getCanonicalFile());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The extension is taken from the URI's encoded path and looked up in Android's
        // MimeTypeMap; "clip.mp4" gives "video/mp4", and an unknown extension gives null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getEncodedPath());

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }


    /**
     * Copies the file into dir under the same name and then deletes the source. FileOutputStream
     * truncates, so a file of that name in dir is overwritten.
     */
    private void moveFile(File file,File dir) throws IOException{
        final File newFile = new File(dir, file.getName());
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try{
            outputChannel = new FileOutputStream(newFile).getChannel();
            inputChannel = new FileInputStream(file).getChannel();
            // transferTo may copy less than asked, so it is called until the whole source is
            // copied, before the source is deleted.
            for (long copied = 0; copied < inputChannel.size(); ) {
                copied += inputChannel.transferTo(copied, inputChannel.size() - copied, outputChannel);
            }
            // The input is closed before the delete so the source is no longer held open; closing
            // a channel a second time in finally has no effect.
            inputChannel.close();
            file.delete();
        } finally {
            if(inputChannel != null) inputChannel.close();
            if(outputChannel != null) outputChannel.close();
        }

    }

    /**
     * File.renameTo moves the folder in one step; it returns false, without copying, when the
     * rename cannot be done, such as across file systems.
     */
    private boolean moveFolder(File fromFile, File toFile) throws IOException {
        return fromFile.renameTo(toFile);
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. Once one child
     * fails, the && short-circuits, so the remaining children are not tried and the directory
     * itself is kept.
     */
    public static boolean delete(File file) {
        Log.d("Filebrowser", "do it: " + file.getAbsolutePath());

        boolean childrenDeleted = true, deleted;

        if (file.isDirectory()) {
            for (File kid : file.listFiles()) {
                Log.d("Filebrowser", "deligint: " + kid.getAbsolutePath());
                childrenDeleted = childrenDeleted && delete(kid);
            }
        }
        if (childrenDeleted)
            deleted = file.delete();
        else
            return false;

        return childrenDeleted && deleted;
    }

    /**
     * The path goes into the "path" argument, which Android keeps when it recreates the fragment,
     * so readBundle finds it again.
     */
    public static DownloadsFragment newInstance(String path) {
        Bundle bundle = new Bundle();
        bundle.putString("path", path);

        DownloadsFragment f = new DownloadsFragment();
        f.setArguments(bundle);

        return f;
    }

    /**
     * Without arguments, currentPath keeps whatever value it already had.
     */
    private void readBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        currentPath = bundle.getString("path");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh loop ends with the view; onActivityCreated starts it again for a new one.
        mHandler.removeCallbacksAndMessages(null);

        // Only the fragment showing the download root puts the activity's toolbar back; when a
        // subfolder fragment goes away, the toolbar stays hidden.
        if (currentPath.equals(Inbrowser.getDownloadPath())) {
            FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        }
    }
}
