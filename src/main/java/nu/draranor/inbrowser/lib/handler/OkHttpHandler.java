package nu.draranor.inbrowser.lib.handler;

import android.os.Build;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.util.Tor;

import okhttp3.OkHttpClient;

/**
 * Holds one shared OkHttpClient. init must run before getInstance.
 */
public class OkHttpHandler {

  private static OkHttpClient client;

  /**
   * Make sure you initialize OkHttp like this to get Tor functionality.
   * @param cacheDir currently unused.
   */
  public static void init(File cacheDir) {
    // Only the first successful call builds the client, so later Tor setting changes have no
    // effect. Below API 9 no client is built.
    if (client == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
      // Start by setting up correct connection settings for Tor if it's to be used.
      OkHttpClient.Builder builder;
      if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
          (PreferencesHandler.getInstance().getprefTor().equals("enabled") &&
              Tor.isOrbotRunning())) {
        // Route the traffic through the local HTTP proxy.
        Proxy pro = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 8118));
        // Traffic goes through the HTTP proxy on localhost port 8118. The one-second connect
        // timeout makes an unreachable proxy fail quickly.
        builder = new OkHttpClient.Builder();
        builder.proxy(pro);
        builder.connectTimeout(1, TimeUnit.SECONDS);
      } else {
        builder = new OkHttpClient.Builder();
      }

      // Allow for both http->https and https->http redirects.
      builder.followRedirects(true);
      builder.followSslRedirects(true);
      client = builder.build();
    }
  }

  /**
   * Allows the static OkHttpClient to be used by calling this method.
   * @return OkHttpClient
   */
  public static OkHttpClient getInstance() {
    if (client != null) {
      return client;
    } else {
      // Thrown when init never ran or skipped building because of the API check.
      throw new NullPointerException("Please initialize " + OkHttpClient.class.getSimpleName());
    }
  }
}
