package nu.draranor.inbrowser.lib.async;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an http(s) URL or a base64 data URL into the download folder. Errors are collected in
 * mError during construction or the background step and shown in onPostExecute.
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, String> {
  /**
   * Size of the read buffer in bytes
   */
  private static final int BUFFER_SIZE = 1024;

  /**
   * Running downloads, keyed by file name
   */
  private static Map<String, DownloadAsyncTask> sTasks = new HashMap<>();

  /* use the application context */
  private Context mContext;
  /* Boolean to cancel the current download */
  private boolean cancelCurrentDownload = false;
  /**
   * This value is only a default. doInBackground replaces it with the response's content length,
   * which is -1 when unknown; -1 makes getProgressPercentage return "?" and always passes the
   * free-space check.
   */
  private long mFileSize = 1000000L;
  private boolean mDoDownload = false;
  private int mSizeDownloaded = 0;
  /* Error to display */
  private String mError;
  /* Filename of the file to download */
  private String mFileName;
  /* Temporary boolean to check if Downloader is running */
  private boolean mRunning = true;
  private final Inbrowser inbrowser;
  private URL mUrl;
  private File mFile;
  private String base64Object;

  /**
   * Any failure here sets mError and returns before the task is registered, so doInBackground then
   * returns "error" without touching the network.
   */
  private DownloadAsyncTask(
    Activity activity, String filename, String url
  ) {
    this.inbrowser = (Inbrowser) activity;
    this.mContext = activity.getApplicationContext();
    BrowserVersion.getVersion();
    try {

      mUrl = new URL(url);

      mFileName = filename;
      if (TextUtils.isEmpty(mFileName)) {
        mFileName = getFilenameFromUrl(url);
      }
      Log.d("Downloader", "Filename: " + mFileName);
    } catch (MalformedURLException e) {
      // For "data:image/png;base64,AAAA", parts[0] becomes the extension "png" and
      // parts[1].substring(7) drops "base64," to leave "AAAA". The file is named "untitled.png"
      // and mUrl stays null.
      if (!TextUtils.isEmpty(url) && url.contains("base64")) {
        String[] parts = url.split(";");
        String ext = parts[0].replace("data:image/", "");
        this.base64Object = parts[1].substring(7);
        mFileName = "untitled." + ext;
      }
      else {
        mError = mContext.getString(R.string.download_error_malformedurl);
      }
    }

    /** Create the Download directory if it doesn't exist */
    try {
      File folder = new File(Inbrowser.getDownloadPath());
      folder.mkdirs();
    } catch (Exception e) {
      mError = mContext.getString(R.string.download_error_cannotcreatefolder);
      return;
    }

    /** Check if the Download is already running */
    if (sTasks.get(mFileName) != null) {
      mError =
          mContext.getString(R.string.download_error_alreadydownloading, mFileName);
      return;
    }

    /** Creating the the actual file were the data gets stored */
    File file = new File(Inbrowser.getDownloadPath() + mFileName);
    try {
      // Refuses names that resolve outside the download folder, for example through "..".
      if (!isInDownloadFolder(file)) {
        mError = mContext.getString(R.string.download_error_cannotcreatefile);
        return;
      }
      mFile = file;
      // The empty file is created now so it reserves the name; onPostExecute deletes it unless the
      // result is "done".
      mFile.createNewFile();
    } catch (IOException e) {
      mError = mContext.getString(R.string.download_error_cannotcreatefile);
      return;
    }
    // The task is registered only once the file exists.
    sTasks.put(mFileName, this);
    EventHandler.getInstance()
        .sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
          @Override
          public String getSnackText() {
            return mContext.getResources().getString(R.string.download_started);
          }

          @Override
          public View.OnClickListener getAction() {
            return null;
          }

          @Override
          public String getActionText() {
            return null;
          }

          @Override
          public int getDuration() {
            return Snackbar.LENGTH_LONG;
          }

          @Override
          public View getSnackView() {
            return null;
          }
        });

  }

  public static void confirmCreateAndExecute(final Activity activity, final String url, final String filename) {

    /** Check for Permission and request if necessary */
    if (!PermissionUtil.hasSelfPermission(
        activity, PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION
    )) {
      // The permission request is not awaited, and the download continues in this same call.
      PermissionUtil.requestDownloadPermissions(activity);
    }

    /** Check if File exist and ask for permission to overwrite file */
    String targetName;
    if (filename == null) {
      targetName = getFilenameFromUrl(url);
    } else {
      targetName = filename;
    }

    File destFile = new File(Inbrowser.getDownloadPath() + targetName);
    if (!destFile.exists() && filename != null) {
      File destFileOrig = new File(Inbrowser.getDownloadPath() + filename);
      if (destFileOrig.exists()) {
        targetName = filename;
        destFile = destFileOrig;
      }
    }

    // A missing file starts the download at once; an existing one is replaced only after the user
    // confirms.
    if (!destFile.exists()) {
      DownloadAsyncTask.createAndExecute(activity, filename, url);
    } else {
      MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
      builder.title(activity.getString(R.string.download_confirm_replacefile_title));
      builder.content(activity.getString(R.string.download_replace, targetName));
      builder.positiveText(R.string.ok);
      builder.negativeText(R.string.cancel);
      builder.callback(new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
          /** Executing the downloading class */
          DownloadAsyncTask.createAndExecute(activity, filename, url);
        }
      });
      builder.show();
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private static void createAndExecute(
      final Activity activity,
      final String filename,
      final String url
  ) {
    final DownloadAsyncTask downloader =
        new DownloadAsyncTask(activity, filename, url);
    // executeOnExecutor lets several downloads run in parallel, whereas execute() runs tasks one
    // after another from Honeycomb on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      downloader.execute();
    }
  }

  /**
   * Executing/Running Downloading Task
   */
  @Override
  protected String doInBackground(final String... params) {
    /**
     * Check for errors
     */
    if (mError != null) return "error";

    /**
     * BEGIN DOWNLOAD THREAD
     */
    InputStream is = null;
    Response response = null;
    final OkHttpClient client = OkHttpHandler.getInstance();
    try {
      Request.Builder builder = new Request.Builder();
      builder.url(this.mUrl);
      Request request = builder.build();
      response = client.newCall(request).execute();
      if (!response.isSuccessful()) {
        throw new IOException("Failed to download file: " + response);
      } else {

        Log.d("Downloader", response.headers().toString());
        Log.d("Downloader", "statusCode = " + response.code());
        mFileSize = response.body().contentLength();

        String fileName = response.header("Content-disposition");
        Log.d("Downloader", "fileName = " + fileName);

        // Only a header containing "attachment;" is used. For example, "attachment;
        // filename=a.pdf" becomes "a.pdf", and any other text in the header stays in the name.
        if (!TextUtils.isEmpty(fileName)
            && fileName.contains("attachment;")) {

          fileName = fileName.replace("attachment; filename=", "");
          Log.d("Downloader", "fileName = " + fileName);
          if (!TextUtils.isEmpty(fileName)) {
            File headerFile = new File(Inbrowser.getDownloadPath() + fileName);
            // The placeholder file is swapped for the header's name only when that name stays
            // inside the download folder and names no file there yet. The sTasks key keeps the
            // first name.
            if (isInDownloadFolder(headerFile) && !headerFile.exists()) {
              boolean success = mFile.delete();
              Log.d("Downloader", "deleted = " + success);
              mFile = headerFile;
              success = mFile.createNewFile();
              Log.d("Downloader", "deleted = " + success);
            }
          }

        }

        /*
        * Check if there is enough space on sd-card
        */
        StatFs stat = new StatFs(Inbrowser.getDownloadPath());
        // Both factors are widened to long before multiplying. For example, 4096-byte blocks ×
        // 1,000,000 blocks is 4,096,000,000, which exceeds the int range.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        boolean fileCanBeDownloaded = mFileSize <= bytesAvailable;

        if (!fileCanBeDownloaded) {
          mError = mContext.getString(R.string.download_error_nospaceondevice);
        } else {
          mDoDownload = true;
        }
      }
    } catch (UnknownHostException e) {
      mError = mContext.getString(R.string.download_error_unkownhost);
    } catch (ProtocolException e) {
      mError = mContext.getString(R.string.download_error_protocolexception);
    } catch (FileNotFoundException e) {
      mError = mContext.getString(R.string.download_error_filenotfound);
    } catch (IOException e) {
      mError = mContext.getString(R.string.download_error_unknown);
    } catch (NullPointerException e) {

    }

    // For a data URL, mUrl is null, so building the request throws a NullPointerException, which
    // is ignored. mDoDownload then stays false and the base64 branch below writes the file.
    if (mDoDownload) {
      /**
       * START DOWNLOADING
       */
      try {

        Log.d("Downloader", "Filelength: " + mFileSize);
        FileOutputStream fos = new FileOutputStream(mFile);

        is = response.body().byteStream();

        byte data[] = new byte[BUFFER_SIZE];
        int count;
        mSizeDownloaded = 0;

        /* let the download thread write the input stream into an local file */
        while ((count = is.read(data)) > 0) {
          // Locks the same monitor as cancelCurrentDownload, so a cancel cannot fall between the
          // flag check and the write. The flag is reset once the cancel is acted on.
          synchronized (this) {
            if (cancelCurrentDownload) {
              fos.close();
              cancelCurrentDownload = false;
              return "canceled";
            } else {
              fos.write(data, 0, count);
            }
          }
          mSizeDownloaded += count;
        }

        fos.close();
        response.close();

        return "done";
      } catch (Exception e) {
        e.printStackTrace();
        return "error";
      }
    } else if (base64Object != null) {
      try {
        // Decoded before the file is opened, so invalid base64 leaves no stream open.
        byte[] decoded = Base64.decode(base64Object, Base64.DEFAULT);
        FileOutputStream fos = new FileOutputStream(mFile);
        fos.write(decoded);
        fos.flush();
        fos.close();
        return "done";
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
        return "error";
      }
    }
    return "error";
  }

  /*
  * Returns the downloaded percentage, or "?" if the file size is unknown
  */
  public String getProgressPercentage() {
    if (mFileSize <= 0) return "?";
    // Uses doubles to avoid integer division. For example, 250,000 of 1,000,000 bytes gives 25.
    int perc = (int) (((double) mSizeDownloaded) / ((double) mFileSize) * 100);
    return String.valueOf(perc);
  }

  /**
   * After Downloading - gets the output text from doInBackground Method and
   * informs the user about the result
   */
  @Override
  protected void onPostExecute(final String result) {
    /* mark the download as finished */
    mRunning = false;
    // A cancelled task has lost its entry and deleted its file already; the name may belong to a
    // new download by now, whose entry and file stay.
    boolean registered = sTasks.get(mFileName) == this;
    if (registered) {
      sTasks.remove(mFileName);
    }

    // Results are compared by identity with string literals, so doInBackground must return exactly
    // those literals and never built strings.
    if (result != "done" && registered && mFile != null) {
      mFile.delete();
    }

    /*
    * Let's check out if everything went good without error
    */
    Log.d("Downloader", "Result: " + result);
    // An error message takes precedence, and the success snack is shown only when mError is null.
    if (mError != null) {

      Toast.makeText(mContext, mError, Toast.LENGTH_LONG).show();
      return;
    }

    if (result == "done") {
      EventHandler.getInstance()
          .sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
            @Override
            public String getSnackText() {
              return mContext.getString(
                  R.string.download_completed,
                  Utils.abbreviateString(mFileName, 45)
              );
            }

            @Override
            public View.OnClickListener getAction() {
              return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  inbrowser.gotoDownloads();
                }
              };
            }

            @Override
            public String getActionText() {
              return inbrowser.getResources().getString(R.string.downloads);
            }

            @Override
            public int getDuration() {
              return Snackbar.LENGTH_LONG;
            }

            @Override
            public View getSnackView() {
              return null;
            }
          });
    } else if (result == "error" && mDoDownload) {
      Utils.showSnackBar(
          mContext.getString(R.string.download_error_unknownerrorwhiledownloading),
          Snackbar.LENGTH_SHORT,
          null
      );
    } else if (result == "canceled") {
      Utils.showSnackBar(
          mContext.getString(R.string.download_canceled),
          Snackbar.LENGTH_SHORT,
          null
      );
    }
  }

  /*
  * Aborts the current Download and deletes its file
  */
  public synchronized void cancelCurrentDownload() {
    // The flag stops the write loop at its next chunk. The file is deleted immediately; the
    // callers remove the task's entry, so onPostExecute leaves the name and its file alone.
    cancelCurrentDownload = true;
    mFile.delete();
  }

  public static DownloadAsyncTask getTask(final String filename) {
    return sTasks.get(filename);
  }

  public static int getNumberOfDownloadsRunning() {
    return sTasks.size();
  }

  public static boolean cancelDownload(String filename) {
    DownloadAsyncTask task = sTasks.get(filename);
    if (task == null) return false;

    task.cancelCurrentDownload();
    // The entry is removed now, so the name counts as free even before the task finishes.
    sTasks.remove(filename);
    return true;
  }

  /*
  * Aborts all downloads and removes them from the queue
  */
  public static void cancelAll() {
    for (DownloadAsyncTask task : sTasks.values()) {
      task.cancelCurrentDownload();
    }
    // The map is cleared after the loop rather than inside it, which would throw
    // ConcurrentModificationException.
    sTasks.clear();
  }

  /*
  * Returns Downloader Running
  */
  public boolean isRunning() {
    return mRunning;
  }

  /*
  * Gets the String Download Url
  */
  public String getUrl() {
    return mUrl.toString();
  }

  private static String getFilenameFromUrl(final String url) {
    final String filename = Uri.parse(url).getLastPathSegment();
    return filename == null ? "UnknownFileName" : filename;
  }

  private static boolean isInDownloadFolder(final File file) throws IOException {
    // Canonical paths resolve ".." and symbolic links. The trailing separator keeps a base of
    // "/Download" from accepting "/Download2/x".
    String base = new File(Inbrowser.getDownloadPath()).getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

}
