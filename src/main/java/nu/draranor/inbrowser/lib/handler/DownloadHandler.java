package nu.draranor.inbrowser.lib.handler;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.async.GetFileNameTask;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.lib.model.DownloadFileInformation;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;

/**
 * Handles any download call passed from a WebView.
 */
public class DownloadHandler implements DownloadListener{

  /**
   * Used as the context for dialogs and strings, and for its fragment manager.
   */
  private Inbrowser inbrowser;

  public DownloadHandler(Inbrowser inbrowser) {
    this.inbrowser = inbrowser;
  }

  /**
   * Content length, disposition and user agent are only logged. Routing depends on the mime type
   * alone.
   */
  @Override
  public void onDownloadStart(final String url, final String userAgent, final String disposition, final String mimeType, long contentLength) {
    Log.d("DownloadHandler", String.format("url = %1$s useragent = %2$s disposition = %3$s mimeType = %4$s contentLength = %5$s",
        url, userAgent, disposition, mimeType, contentLength + ""));

    // The download is handled by ourselves, depending on the mimetype.
    contentHandler(url, mimeType);
  }

  /**
   * Handle a file specified through url and mimetype. We either download it or preview it in a video fragment.
   * @param url
   * @param mimetype
   */
  public void contentHandler(String url, String mimetype) {
    // A null or empty mime type, or any type not starting with "video", is downloaded. Only
    // "video..." types open the preview fragment.
    if (Strings.isNullOrEmpty(mimetype) || !mimetype.startsWith("video")) {
      // Display a standard download progress.
      handleDownload(url);
    } else {
      // Display a video-preview window.
      FragmentUtils.showFragment("InBrowserVideoFragment", VideoFragment.newInstance(url), false, inbrowser.getSupportFragmentManager(), android.R.anim.fade_in, R.anim.fade_out_fast, inbrowser.getApplicationContext());
    }
  }

  /**
   * Guesses a filename, lets GetFileNameTask fetch the real metadata in the background, then asks
   * the user to confirm.
   */
  public void handleDownload(final String url) {
    // Attempt to gather the filename from the passed URL.
    String fileName = "-Unknown filename-";
    try {
      URL downloadUrl = new URL(url);
      // getFile includes the query, and the substring keeps the leading slash, so "/a/c.zip?x=1"
      // gives "/c.zip?x=1". An empty path makes lastIndexOf return -1 and substring throw, which
      // leaves the placeholder.
      fileName = downloadUrl.getFile().substring(downloadUrl.getFile().lastIndexOf("/"));
    } catch (Exception ex) {
      // Ignored because If we didn't manage to get the filename here then
      // we will get it in another manner later on.
    }

    // Start the GetFileNameTask to check the file and meta-information.
    new GetFileNameTask(inbrowser) {

      // Shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
      ProgressDialog progressDialog;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(inbrowser);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(inbrowser.getString(R.string.download_handle_progress_dialog_message));
        progressDialog.show();
      }

      @Override
      protected void onPostExecute(final DownloadFileInformation fileInformation) {
        super.onPostExecute(fileInformation);
        // The spinner is dismissed before anything else. An empty name from the task then falls
        // back to the URL's last path segment.
        progressDialog.dismiss();

        // Check for empty data.
        if (TextUtils.isEmpty(fileInformation.getFileName())) {
          // If the GetFileNameTask didn't manage to find any filename then we set it here.
          fileInformation.setFileName(Uri.parse(url).getLastPathSegment());
        }

        // 1. Format the filesize to KB, MB, GB or TB and build a string to display to the user.
        float filesize = fileInformation.getFileLength() / 1024f;
        // Index into sizeIds. The length is converted to KB, then divided by 1024 while it stays
        // above 1024. For example, 5,242,880 bytes gives 5120 KB, then 5, with sizeId 1, shown as
        // "5MB". A length of 0 or below shows the unknown-size text.
        int sizeId = 0;
        while (filesize > 1024) {
          filesize /= 1024f;
          sizeId++;
        }

        // Get the filesize identifier.
        List<String> sizeIds = new ArrayList<>();
        // The order must match sizeId: 0 is KB, 1 is MB, 2 is GB, 3 is TB.
        sizeIds.add("KB");
        sizeIds.add("MB");
        sizeIds.add("GB");
        sizeIds.add("TB");
        // Prints at most two decimals without trailing zeros, so 1.5 becomes "1.5" and 2.0 becomes
        // "2".
        DecimalFormat numberFormat = new DecimalFormat("#.##");

        // Construct a filesize displayable string.
        String filesizeDisplayed = filesize > 0 ? numberFormat.format(filesize) + sizeIds.get(sizeId) :
            inbrowser.getString(R.string.file_size_unknown);

        // Construct the info to give to the downloader when .start() is called.
        final String downloadUrl = TextUtils.isEmpty(fileInformation.getNextURL()) ? url : fileInformation.getNextURL();

        // Display a download-confirmation while also specifying the filesize (If we manage to retrieve it).
        // Construct the download dialog.
        View downloadDialogContentView = LayoutInflater.from(inbrowser).inflate(R.layout.dialog_download_file, null);

        // Retrieve the views used in the layout.
        TextView dialog_download_text_textView = (TextView) downloadDialogContentView.findViewById(R.id.dialog_download_text);
        TextView filesize_textView = (TextView) downloadDialogContentView.findViewById(R.id.dialog_download_file_size_text);
        TextView https_information_textView = (TextView) downloadDialogContentView.findViewById(R.id.dialog_download_https_text);
        ImageView https_icon_imageView = (ImageView) downloadDialogContentView.findViewById(R.id.dialog_download_https_image);
        TextView file_type_textView = (TextView) downloadDialogContentView.findViewById(R.id.dialog_download_file_type_text);
        LinearLayout roundButtonBackground = (LinearLayout) downloadDialogContentView.findViewById(R.id.dialog_download_roundButtonBackground);
        // Load the file-type icon view to apply a drawable to.
        ImageView imageView = (ImageView) downloadDialogContentView.findViewById(R.id.dialog_download_imageView);

        // Check which file-type the file is, to apply the drawables to.
        int downloadTypeBackgroundPage = R.drawable.roundbutton;
        // Defaults for any other type. The contains checks mean "image/png" picks the image
        // variants and "video/mp4" the video ones.
        int downloadTypeBackgroundImageDrawable = R.drawable.ic_file;
        if (fileInformation.getMimetype().contains("image")) {
          downloadTypeBackgroundPage = R.drawable.roundbutton_images;
          downloadTypeBackgroundImageDrawable = R.drawable.ic_file_image;
        } else if (fileInformation.getMimetype().contains("video")) {
          downloadTypeBackgroundPage = R.drawable.roundbutton_videos;
          downloadTypeBackgroundImageDrawable = R.drawable.ic_file_video;
        }

        // Set the correct drawable background to the view background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
          // setBackground does not exist below API 16, so the older call is used there.
          roundButtonBackground.setBackgroundDrawable(ContextCompat.getDrawable(inbrowser, downloadTypeBackgroundPage));
        } else {
          roundButtonBackground.setBackground(ContextCompat.getDrawable(inbrowser, downloadTypeBackgroundPage));
        }

        imageView.setImageDrawable(ContextCompat.getDrawable(inbrowser, downloadTypeBackgroundImageDrawable));

        // Apply data to the views.
        dialog_download_text_textView.setText(inbrowser.getString(R.string.confirm_download_body, fileInformation.getFileName()));
        filesize_textView.setText(filesizeDisplayed);
        file_type_textView.setText(fileInformation.getMimetype());
        https_information_textView.setText(fileInformation.isHttps() ? inbrowser.getString(R.string.secure_https) :
            inbrowser.getString(R.string.insecure_http));
        https_icon_imageView.setImageResource(fileInformation.isHttps() ? R.drawable.ic_lock : R.drawable.ic_lock_unlocked);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(inbrowser);
        builder.title(R.string.confirm_download_title);
        // true wraps the custom view in a scroll view.
        builder.customView(downloadDialogContentView, true);
        builder.positiveText(R.string.ok);
        builder.negativeText(R.string.cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // Uses the task's next URL when present, otherwise the original URL, together with the
            // name after the fallback.
            DownloadAsyncTask.confirmCreateAndExecute(inbrowser, downloadUrl, fileInformation.getFileName());
          }
        });
        MaterialDialog alertDialog = builder.build();
        alertDialog.show();
        // Show the keyboard when the dialog gets focus
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }
    }.execute(url, fileName);
  }

}
