/*
 * Plays one video URI in a full-screen VideoView with a customised MediaController, a download
 * button, a close button and a Picture-in-Picture toggle. newInstance stores the URI in the
 * arguments. onCreateView reads it back, hides the host toolbar, asks for fullscreen and wires the
 * controller and player listeners. onViewCreated then parses the URI, marks file: and content:
 * URIs as local, and plays the video either directly or through a local StreamProxy below Lollipop
 * when the Tor preference calls for it. The static Inbrowser.isPipVideo flag is shared by the
 * controller, the PiP button and setPip, and it decides which buttons and bars appear.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.util.DisplayUtils;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.StreamProxy;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.Utils;

/**
 * A fragment that plays a video in fullscreen, with optional Picture-in-Picture.
 */
public class VideoFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView, so every string lookup in the view
     * callbacks can use it.
     */
    private Context context;
    /**
     * Parsed from filePath in onViewCreated; the download button passes its string form, not the
     * proxied loopback URI, to the download handler.
     */
    private Uri video;

    // UI
    private VideoView mVideoView;
    private LinearLayout mVideoErrorView;
    private View mVideoProgressView;
    private CoordinatorLayout mVideoLayout;
    private Toolbar originalToolbar;

    // Local
    private StreamProxy proxy;
    /**
     * Raw string from the "videoUri" argument; it stays null when the fragment has no arguments.
     */
    private String filePath;
    /**
     * Set in onViewCreated and read later: local videos never use the proxy, never get the
     * download or PiP button, and leave the toolbar alone on teardown.
     */
    private boolean isFileLocal = false;
    private TextView debugInfoText;
    private Button downloadButton;
    private ImageButton pipButton;
    private Button closeButton;
    private RelativeLayout mVideoViewHolder;
    private RelativeLayout mVideoViewButtonHolder;
    /**
     * Shared by the player listeners, setPip and setMinimalMediaPlayerControls; it is bound to the
     * VideoView in onViewCreated but attached as its controller only in onPrepared.
     */
    private MediaController controller;

    /**
     * Returns a new VideoFragment for the given video URI.
     */
    public static VideoFragment newInstance(String videoUri) {
        // The URI travels in the arguments bundle, which the framework keeps across fragment
        // re-creation; readBundle pulls it back out.
        Bundle arguments = new Bundle();
        arguments.putString("videoUri", videoUri);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run first, because onViewCreated parses filePath right after this method returns.
        readBundle(getArguments());

        // Setup fullscreen by default
        EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
            @Override
            public boolean useFullscreen() {
                return true;
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_video, container, false);

        // The toolbar is looked up in the container, not in this fragment's layout, so container
        // must be non-null and hold R.id.toolbar.
        originalToolbar = (Toolbar) container.findViewById(R.id.toolbar);
        FragmentUtils.showHideOriginalToolbar(false, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);

        mVideoView = (VideoView) rootView.findViewById(R.id.VideoView);
        mVideoViewHolder = (RelativeLayout) rootView.findViewById(R.id.VideoViewHolder);
        mVideoViewButtonHolder = (RelativeLayout) rootView.findViewById(R.id.VideoViewButtonHolder);
        mVideoErrorView = (LinearLayout) rootView.findViewById(R.id.VideoErrorView);
        mVideoProgressView = rootView.findViewById(R.id.progress_indicator);
        mVideoLayout = (CoordinatorLayout) rootView.findViewById(R.id.snackbarVideoCoordinatorLayout);
        debugInfoText = (TextView) rootView.findViewById(R.id.debuginfo);
        downloadButton = (Button) rootView.findViewById(R.id.button);
        closeButton = (Button) rootView.findViewById(R.id.buttonClose);
        pipButton = (ImageButton) rootView.findViewById(R.id.pipButton);

        // Placeholder text; onViewCreated replaces it with a buffering message once the source is
        // chosen.
        debugInfoText.setText(context.getString(R.string.video_preparing));

        // Hide the button holder on old platform versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // On Honeycomb and older the whole holder is hidden, so the download, close and PiP
            // buttons never appear there.
            mVideoViewButtonHolder.setVisibility(View.GONE);
        }

        // The subclass keeps the extra buttons in step with the control bar: show() leaves PiP,
        // drops immersive mode and reveals close, plus download and PiP for remote videos; hide()
        // hides all three and re-enters immersive mode unless in PiP.
        controller = new MediaController(getContext()) {

            @Override
            public void show() {
                // Returning early while already visible keeps repeated show calls from redoing the
                // PiP exit and button changes.
                if (isShowing()) {
                    return;
                }

                // Leave Picture-in-Picture when the controls are shown
                if (Inbrowser.isPipVideo)
                    setPip(false);

                // Show status bars
                DisplayUtils.setImmersiveMode(getActivity(), false);

                // Show download button?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isFileLocal && !Inbrowser.isPipVideo) {
                    // Reached only on Honeycomb or later, for a remote video, outside PiP.
                    downloadButton.setVisibility(View.VISIBLE);
                }
                closeButton.setVisibility(View.VISIBLE);

                // Show PiP button?
                if (!isFileLocal)
                    pipButton.setVisibility(View.VISIBLE);

                // Exceptions from the base show() are swallowed, so the buttons can be visible
                // even if the control bar itself did not appear.
                try {

                    super.show();
                } catch (Exception ignore) {

                }

            }

            @Override
            public void hide() {
                // Mirrors show(): nothing changes when the bar is already hidden.
                if ( ! isShowing()) {
                    return;
                }

                // Hide buttons
                downloadButton.setVisibility(View.GONE);
                pipButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);

                // Hide status bars if not in PiP
                if ( ! Inbrowser.isPipVideo)
                    DisplayUtils.setImmersiveMode(getActivity(), true);

                // As in show(), a failure in the base hide() is swallowed after the buttons are
                // already gone.
                try {

                    super.hide();
                } catch (Exception ignore) {

                }
            }
        };

        // At the end of playback the player seeks to 1 ms unless Orbot is running, and the
        // controls come back unless in PiP, giving the user replay and close.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                if ( ! Tor.isOrbotRunning())
                    mVideoView.seekTo(1);

                if ( ! Inbrowser.isPipVideo)
                    controller.show();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Inbrowser.getDownloadhandler().handleDownload(video.toString());
            }
        });


        pipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles PiP from the shared flag.
                setPip( ! Inbrowser.isPipVideo);
                // After setPip the flag holds the new state, so the host toolbar is shown while in
                // PiP and hidden again at full size.
                FragmentUtils.showHideOriginalToolbar(Inbrowser.isPipVideo, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving PiP first resets the static flag and the holder layout before the back
                // press takes this fragment away.
                setPip(false);
                getActivity().onBackPressed();
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mVideoProgressView.setVisibility(View.GONE);
                mVideoErrorView.setVisibility(View.VISIBLE);

                // Timeout, unsupported stream and I/O errors each get their own message; any other
                // what code falls through to the unknown-error message.
                if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    Utils.showSnackBar(context.getString(R.string.video_timeout), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
                } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    Utils.showSnackBar(context.getString(R.string.video_unsupportedstream), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
                } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
                    Utils.showSnackBar(getString(R.string.video_error_reading_file), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
                } else {
                    Utils.showSnackBar(context.getString(R.string.video_error_unknown), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
                }

                // Returning true marks the error handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });


        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once the source is ready: the spinner goes, the controller is attached,
                // playback starts and immersive mode is entered.
                mVideoProgressView.setVisibility(View.GONE);
                mVideoView.setBackgroundColor(Color.TRANSPARENT);
                mVideoView.setMediaController(controller);
                mVideoView.requestFocus();
                mVideoView.start();
                DisplayUtils.setImmersiveMode(getActivity(), true);

                // Tor makes streaming very slow, disable most controls
                if (Tor.isOrbotRunning())
                    setMinimalMediaPlayerControls(true);

                // Shown right after start so the controls and extra buttons appear once; with
                // Orbot running the seek bar, times and skip buttons are already hidden.
                controller.show();
            }
        });


        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading state: spinner and debug text visible, every action button hidden until the
        // controller first shows.
        mVideoProgressView.setVisibility(View.VISIBLE);
        debugInfoText.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        pipButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        try {
            video = Uri.parse(filePath);

            // A string without a scheme such as "movie.mp4" gives a null scheme, and the exception
            // from equals ends in the catch block below.
            if (video.getScheme().equals("file") || video.getScheme().equals("content")) {
                isFileLocal = true;
            } else if (Strings.isNullOrEmpty(video.getHost())) {
                Utils.showSnackBar(context.getString(R.string.unable_to_open_video), Snackbar.LENGTH_LONG, mVideoLayout);
                onDestroyView();
            }

            // Proxy the video for Tor; a local file or content video plays directly
            if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("forced") && ! isFileLocal)
                    || (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && PreferencesHandler.getInstance().getprefTor().equals("enabled") && Tor.isOrbotRunning() && ! isFileLocal)) {

                // The proxy is created and started once and reused on later calls. onDestroyView
                // stops and drops it.
                if (proxy == null) {
                    proxy = new StreamProxy();
                    proxy.init();
                    proxy.start();
                }
                Uri rewrittenUri = Uri.parse(String.format("http://127.0.0.1:%d/%s", proxy.getPort(), video));
                debugInfoText.setText(context.getString(R.string.video_tor_buffering));
                mVideoView.setVideoURI(rewrittenUri);
            } else {
                debugInfoText.setText(context.getString(R.string.video_buffering));
                mVideoView.setVideoURI(video);
            }

            // Binds the controller to the VideoView as its player; onPrepared later attaches it to
            // the view for display.
            controller.setMediaPlayer(mVideoView);

        } catch (Exception e) {
            // Any failure above, including a null filePath, ends here with the spinner still
            // visible.
            Utils.showSnackBar(context.getString(R.string.video_error_body), Snackbar.LENGTH_INDEFINITE, mVideoLayout);
        }
    }

    /**
     * A null bundle leaves filePath null.
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            filePath = bundle.getString("videoUri");
        }
    }

    private void setPip(boolean state) {
        // The toolbar is toggled before the early return below, so it changes even when PiP is
        // already running.
        FragmentUtils.showHideOriginalToolbar(state, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), false);

        if (state) {

            // Abort if we already are in PiP mode
            if (Inbrowser.isPipVideo) {
                Utils.showSnackBar(context.getString(R.string.pip_video_running), Snackbar.LENGTH_SHORT, null);
                return;
            }

            // The flag is static, so the controller, the buttons and any other reader see the new
            // state at once.
            Inbrowser.isPipVideo = true;
            DisplayUtils.setImmersiveMode(getActivity(), false);

            double scale = 1.8;
            int denominator = 4;
            int denominatorHeight = 4;
            int rotation = getActivity().getWindow().getWindowManager().getDefaultDisplay().getRotation();

            // Landscape orientation
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90)
                scale = 1.2;

            // Each side is integer-divided by 4 before scaling. Portrait 1080x1920 gives
            // 270*1.8=486 by 480*1.8=864; landscape 1920x1080 gives 480*1.2=576 by 270*1.2=324.
            int videoWidth = (int) Math.round((mVideoView.getWidth() / denominator) * scale);
            int videoHeight = (int) Math.round((mVideoView.getHeight() / denominatorHeight) * scale);
            mVideoViewHolder.setLayoutParams(new RelativeLayout.LayoutParams(videoWidth, videoHeight));

            // The rules go onto the params just installed, pinning the shrunken holder to the
            // bottom-right corner of its parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoViewHolder.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mVideoViewHolder.setLayoutParams(layoutParams);

            // Hide media controls
            controller.setVisibility(View.GONE);
            pipButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
        } else {
            Inbrowser.isPipVideo = false;
            // MATCH_PARENT plus clearing both rules with 0 returns the holder to full size in its
            // normal place.
            mVideoViewHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoViewHolder.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            mVideoViewHolder.setLayoutParams(layoutParams);

            // Show media controls
            controller.setVisibility(View.VISIBLE);
            // Only download is re-shown here, whether the video is local or not; close and PiP
            // return with the next controller show().
            downloadButton.setVisibility(View.VISIBLE);

            DisplayUtils.setImmersiveMode(getActivity(), true);

        }

        // Update fullscreen status
        EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
            // Sent by both branches but skipped by the early return; fullscreen now follows the
            // user's preference instead of the forced true sent from onCreateView.
            @Override
            public boolean useFullscreen() {
                return PreferencesHandler.getInstance().getprefFullscreen();
            }
        });
    }

    /**
     * Hides or restores the seek bar, both time labels and the rewind and fast-forward buttons
     * inside the MediaController.
     */
    private void setMinimalMediaPlayerControls(boolean state) {
        try {
            // The ids are the framework's own names for the controller's children. A name that
            // does not resolve gives 0, the lookup returns null, and the exception lands in the
            // catch with earlier changes kept.
            int pId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
            SeekBar seekbar = (SeekBar) controller.findViewById(pId);

            int tId = getResources().getIdentifier("time", "id", "android");
            TextView textView = (TextView) controller.findViewById(tId);

            int rId = getResources().getIdentifier("rew", "id", "android");
            ImageButton rewButton = (ImageButton) controller.findViewById(rId);

            int ffId = getResources().getIdentifier("ffwd", "id", "android");
            ImageButton ffwdButton = (ImageButton) controller.findViewById(ffId);

            int ptId = getResources().getIdentifier("time_current", "id", "android");
            TextView currentView = (TextView) controller.findViewById(ptId);


            if (state) {
                seekbar.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                rewButton.setVisibility(View.GONE);
                ffwdButton.setVisibility(View.GONE);
                currentView.setVisibility(View.GONE);
            } else {
                seekbar.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                rewButton.setVisibility(View.VISIBLE);
                ffwdButton.setVisibility(View.VISIBLE);
                currentView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

        @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaves immersive mode before the rest of the teardown, whatever state PiP left it in.
        DisplayUtils.setImmersiveMode(getActivity(), false);

        // The original toolbar is restored only for non-local videos. Local ones are opened over
        // the downloads screen, which keeps it hidden and restores it itself.
        if ( ! isFileLocal) {
            FragmentUtils.showHideOriginalToolbar(true, originalToolbar, ((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        }

        // Pausing covers every source; stopPlayback below runs only when the proxy was in use,
        // right before the proxy stops.
        mVideoView.pause();

        if (proxy != null) {
            mVideoView.stopPlayback();
            proxy.stop();
            // Dropping the reference lets a later onViewCreated create and start a fresh proxy.
            proxy = null;
        }

        // Disable fullscreen since we are leaving the media context
        if ( ! PreferencesHandler.getInstance().getprefFullscreen() )
            EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
                // Sent only when the fullscreen preference is off; with it on, fullscreen stays as
                // setPip or onCreateView left it.
                @Override
                public boolean useFullscreen() {
                    return false;
                }
            });

        // Hides the spinner, which can still be visible when playback never reached onPrepared.
        mVideoProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the fragment's lifetime and used for every string lookup in the listeners.
        this.context = context;
    }
}
