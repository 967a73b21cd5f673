/*
 * Checks on a background thread whether Tor can be used, shows a progress dialog while it does,
 * and hands the answer to a callback. On API 23 and above it fetches the home domain's config page
 * through an HTTP proxy on localhost port 8118 and counts a 200 reply as success. Below API 23 it
 * looks for a running process at a fixed tor binary path. onPreExecute opens the dialog,
 * doInBackground decides, and onPostExecute reports the result and closes the dialog.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Network;
import nu.draranor.inbrowser.util.TorServiceUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckForTorAsyncTask extends AsyncTask<String, Void, Boolean> {

  private final Context context;
  private final Callback<Boolean> callback;
  private MaterialDialog dialog;

  public CheckForTorAsyncTask(Context context, Callback<Boolean> callback) {
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected java.lang.Boolean doInBackground(String... urls) {

    boolean success = false;

    // At least one argument must be passed to execute, since urls[0] throws
    // ArrayIndexOutOfBoundsException on an empty array; a null first argument or a null context
    // returns false with no check made.
    if (urls[0] == null || context == null) return success;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String configUrl =
          "https://" + Inbrowser.HOME_DOMAIN + "/config";

      // Without connectivity the proxy is never tried and the result stays false.
      if (Network.internetConnectionAvailable(1000)) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8118));
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.proxy(proxy);
        builder.connectTimeout(3, TimeUnit.SECONDS);
        final OkHttpClient client = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(configUrl);
        Request request = requestBuilder.build();
        Response response = null;
        try {
          response = client.newCall(request).execute();
        } catch (IOException e) {
          Log.d("Tor", "Tor proxy error: " + e.getMessage());
        }
        // Closing releases the connection, and code() still returns the status already read, so
        // the check below works on a closed response.
        if (response != null) {
          response.close();
        }
        if (response != null && response.code() == 200) {
          success = true;
        }
      }
    } else {
      // Any process id other than -1 counts as tor running.
      if (TorServiceUtils.findProcessId("/data/data/org.torproject.android/app_bin/tor") != -1) {
        success = true;
      }
    }
    return success;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);

    dialogBuilder.title(context.getString(R.string.tor_checking));
    dialogBuilder.content(context.getString(R.string.tor_support_enabled));
    dialogBuilder.progress(true, 0);
    dialogBuilder.canceledOnTouchOutside(true);
    dialogBuilder.negativeText(context.getString(R.string.cancel));
    // Cancelling the dialog reports false at once and cancels the task, so onPostExecute does not
    // call the callback again later.
    dialogBuilder.cancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            cancel(true);
            callback.call(false);
          }
        });

    dialog = dialogBuilder.show();
  }

  @Override
  protected void onPostExecute(Boolean torAvailable) {
    super.onPostExecute(torAvailable);
    // The callback runs before the dismiss, and any exception from dismiss is swallowed, so hiding
    // the dialog cannot disturb a result already reported.
    callback.call(torAvailable);

    // hide dialog
    try {
      dialog.dismiss();
    } catch (Exception e) {

    }
  }
}
