package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Tor;

public class DownloadPropertiesAsyncTask extends AsyncTask<String, Void, Boolean> {

  private final Context context;
  private final Callback<Boolean> callback;

  public DownloadPropertiesAsyncTask(Context context, Callback<Boolean> callback) {
    this.context = context;
    this.callback = callback;
  }

  @Override
  protected java.lang.Boolean doInBackground(String... urls) {

    boolean success = false;

    // An empty argument array throws here, while a null URL or null context gives false at once.
    if (urls[0] == null || context == null) return success;

    HttpURLConnection connection = null;
    FileOutputStream fos = null;
    InputStream in = null;

    try {
      URL url = new URL(urls[0]);
      Proxy proxy = Proxy.NO_PROXY;

      if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
          (PreferencesHandler.getInstance().getprefTor().equals("enabled") && Tor.isOrbotRunning())) {
        Log.d("IB","Setting up TOR proxy");
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 8118));
      }

      connection = (HttpURLConnection) url.openConnection(proxy);
      connection.setDoOutput(false);
      connection.setRequestMethod("GET");

      connection.connect();
      in = connection.getInputStream();

      // MODE_PRIVATE replaces any earlier main.properties, so a copy that fails partway leaves
      // only the bytes read so far and returns false.
      fos = context.openFileOutput("main.properties", Context.MODE_PRIVATE);
      byte[] buff = new byte[1024];

      int read;
      while ((read = in.read(buff)) != -1) {
        fos.write(buff, 0, read);
      }

      // Set only once read() has returned -1, that is, after the whole stream has been copied.
      success = true;

    } catch (MalformedURLException e) {
      success = false;
      Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error formatting downloadURL");
    } catch (IOException e) {
      success = false;
      Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error downloading settings");
    } finally {
      // An exception while closing is only logged, so success keeps the value it had before.
      try {
        if (fos != null) {
          fos.close();
        }
        if (connection != null) {
          connection.disconnect();
        }
      } catch (Exception e) {
        Log.e(DownloadPropertiesAsyncTask.class.getName(), "Error finalizing downloading of settings");
      }
    }

    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    super.onPostExecute(success);
    callback.call(success);
  }
}
