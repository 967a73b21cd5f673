package nu.draranor.inbrowser.lib.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.AudioServiceActivityLeak;
import nu.draranor.inbrowser.util.StreamProxy;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.Utils;

/**
 * Video activity used to play videos. This uses a VideoView in a FrameLayout
 * combined with a MediaController. Depending on the API level, it will behave a
 * bit differently.
 */
public class VideoActivity extends AppCompatActivity {

  /**
   * Pretty much the only views in the video.xml
   */
  private VideoView mVideoView;
  private CoordinatorLayout mVideoLayout;
  private LinearLayout mVideoErrorView;
  private View mVideoProgressView;

  /**
   * Location of the media
   */
  private int mediaLocation;

  /**
   * Buttons and debugtextinfo
   */
  private TextView debugInfoText;
  private Button downloadButton;

  /**
   * The URI to play
   */
  private Uri video;

  /**
   * StreamProxy that is only used for cases where we are going to do tricks to
   * get around problems within specific android versions (before lolipop)
   */
  private StreamProxy proxy;

  /**
   * Whether we are using a local file or not
   */
  private boolean isFileLocal = false;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.video);
    mVideoView = (VideoView) findViewById(R.id.VideoView);
    mVideoErrorView = (LinearLayout) findViewById(R.id.VideoErrorView);
    mVideoLayout = (CoordinatorLayout) findViewById(R.id.snackbarVideoCoordinatorLayout);
    mVideoProgressView = View.inflate(getApplicationContext(), R.layout.video_loading_progress, null);
    debugInfoText = (TextView) mVideoProgressView.findViewById(R.id.debuginfo);
    debugInfoText.setVisibility(View.VISIBLE);
    downloadButton = (Button) findViewById(R.id.button);
    downloadButton.setVisibility(View.GONE);
    debugInfoText.setText(getString(R.string.video_preparing));

    // This needs to be set beforehand so that it can be accessed
    final FrameLayout decor = (FrameLayout) getWindow().getDecorView();
    final MediaController controller = new MediaController(this) {
      @Override
      public void show() {
        // Both overrides act only on a real state change, keeping the download button in step with
        // the controller's visibility.
        if (!isShowing()) {
          super.show();
          // Local files need no download, so the button appears only for remote URIs.
          if (!isFileLocal && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadButton.setVisibility(View.VISIBLE);
          }
        }
      }

      @Override
      public void hide() {
        if (isShowing()) {
          super.hide();
          downloadButton.setVisibility(View.GONE);
        }
      }
    };

    // Added to the window's decor view so the loading overlay covers the whole window until it is
    // removed.
    decor.addView(mVideoProgressView);

    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds near the start and shows the controls so the user can replay.
        mVideoView.seekTo(1);
        controller.show();
      }
    });

    downloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Inbrowser.getDownloadhandler().handleDownload(video.toString());
        finish();
      }
    });

    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        // The progress overlay is removed by whichever of the error or prepared callbacks runs
        // first.
        decor.removeView(mVideoProgressView);
        debugInfoText.setVisibility(View.GONE);
        mVideoErrorView.setVisibility(View.VISIBLE);

        if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
          Utils.showSnackBar(getString(R.string.video_timeout), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
          Utils.showSnackBar(getString(R.string.video_unsupportedstream), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
          Utils.showSnackBar(getString(R.string.video_error_reading_file), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
        } else {
          Utils.showSnackBar(getString(R.string.video_error_unknown), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
        }

        // Returning true marks the error as handled, so the completion listener is not called
        // afterwards.
        return true;
      }

    });

    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        decor.removeView(mVideoProgressView);
        debugInfoText.setVisibility(View.GONE);
        // The controller is attached only once the media is prepared, so it cannot be shown before
        // playback can start.
        mVideoView.setMediaController(controller);
        mVideoView.requestFocus();
        mVideoView.start();
        controller.show();
      }
    });

    try {
      video = getIntent().getData();
      // A missing data URI or scheme throws here and lands in the catch below, which removes the
      // loading overlay and shows a snackbar but leaves the activity open.
      if (video.getScheme().equals("file")) {
        isFileLocal = true;
      } else if (Strings.isNullOrEmpty(video.getHost())) {
        Utils.showSnackBar(getString(R.string.unable_to_open_video), Snackbar.LENGTH_LONG, mVideoLayout);
        finish();
        return;
      }

      // && binds tighter than ||, so this is true for any pre-Lollipop URI, local files included,
      // when Tor is "forced", or for a pre-Lollipop non-file URI when Tor is "enabled" and Orbot
      // is running.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("forced") ||
          Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("enabled") &&
              Tor.isOrbotRunning() && !video.getScheme().equals("file")) {
        // If Android version is before Lolipop AND Tor is forced, OR
        // Tor is enabled AND we are using Orbot to connect to a non-local file

        if (proxy == null) {
          // Initiate a proxy object instance if needed
          proxy = new StreamProxy();
          proxy.init();
          proxy.start();
        }

        final Uri proxyUrl = Uri.parse(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), video));

        debugInfoText.setText(getString(R.string.video_tor_buffering));
        // Set the video URI ant to the parsed proxy URL
        mVideoView.setVideoURI(proxyUrl);

      } else {
        // If Android is Lolipop or use highly above OR don't use Orbot for
        // connection

        debugInfoText.setText(getString(R.string.video_buffering));
        // Set the video URI as to the full URL
        mVideoView.setVideoURI(video);
      }
      controller.setMediaPlayer(mVideoView);
    } catch (final Exception e) {
      decor.removeView(mVideoProgressView);
      Utils.showSnackBar(getString(R.string.video_error_body), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
    }
  }

  @Override
    protected void onDestroy() {
      super.onDestroy();
      // The proxy started for Tor on old platforms is stopped with the activity.
      if (proxy != null) {
        proxy.stop();
      }
    }

  @Override
    protected void onResume() {
      super.onResume();
      // onResume also runs right after onCreate, when mediaLocation is still 0, so the first call
      // starts from the beginning.
      if (mVideoView != null) {
        if (!mVideoView.isPlaying()) {
          mVideoView.seekTo(mediaLocation);
          mVideoView.start();
        }
      }
    }

  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      // Item ids 1 and 2 must match the cases in onOptionsItemSelected.
      menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.video_return, getResources().getString(R.string.app_name)));
      menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.download));

      return true;
    }

  @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case 1:
          finish();
          break;
        case 2:
          // Reads the intent data again instead of the field, so this works even if onCreate
          // failed before setting it.
          final Uri video = getIntent().getData();
          try {
            Inbrowser.getDownloadhandler().handleDownload(video.toString());
            finish();
          } catch (final Exception e) {
            Log.d("InBrowserVideo", "Failed to download file", e);
            Toast.makeText(this, getString(R.string.download_error_unknownerrorwhiledownloading), Toast.LENGTH_LONG).show();

          }
          break;
      }
      return true;
    }

  @Override
    protected void onPause() {
      super.onPause();

      // With Terminator enabled and no delay, playback is fully stopped and no position is kept;
      // otherwise the position is saved for onResume to seek back to.
      if (Terminator.isEnabled() && PreferencesHandler.getInstance().getRibDelay() == 0) {
        mVideoView.stopPlayback();
      } else {
        mVideoView.pause();
        mediaLocation = mVideoView.getCurrentPosition();
      }

      Log.d("InBrowserVideo", "Video onPause");
      Terminator.onActivityPause(this);
    }

  @Override
    protected void attachBaseContext(Context base) {
      super.attachBaseContext(AudioServiceActivityLeak.preventLeakOf(base));
    }
}
