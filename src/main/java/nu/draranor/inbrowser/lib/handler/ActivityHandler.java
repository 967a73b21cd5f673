package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import nu.draranor.inbrowser.R;

/**
 * This class lets an activity display snack events sent through the EventHandler.
 */
public class ActivityHandler {

  /**
   * Keyed by Activity, so each activity holds at most one snack listener at a time.
   */
  private static HashMap<Activity, SnackEventEventListener> snackEventMap = new HashMap<>();

  private static final Object syncObject = new Object();

  /**
   * Registers the activity for snack updates. The snack bar will be rooted at the specified view.
   * Use inactivateActivity to deregister the eventlisteners again.
   * @param activity the activity to register snackbar updates to.
   * @param rootView the view to use as a root-view for the snackbar.
   */
  public static void activateActivity(Activity activity, View rootView){
    // A null rootView leaves the activity unregistered. A second call for a registered activity
    // does nothing, so the first root view stays in use until inactivateActivity.
    if (rootView != null && !snackEventMap.containsKey(activity)) {
      SnackEventEventListener snackEventEventListener = new SnackEventEventListener(rootView);

      // The map entry is what inactivateActivity uses to find this listener and deregister it from
      // EventHandler.
      EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, snackEventEventListener);
      synchronized (syncObject){
        snackEventMap.put(activity, snackEventEventListener);
      }
    }
  }

  /**
   * Will unregister all event listeners used by the specified Activity.
   * @param activity the activity whose EventListeners are deregistered.
   */
  public static void inactivateActivity(Activity activity){
    if (snackEventMap.containsKey(activity)){
      EventHandler.getInstance().deRegisterListener(snackEventMap.get(activity));
      synchronized (syncObject){
        snackEventMap.remove(activity);
      }
    }

  }

  /**
   * One instance per registered activity. It shows every SnackEvent sent through EventHandler.
   */
  private static class SnackEventEventListener implements EventHandler.EventListener<EventHandler.SnackEvent> {

    private final View rootView;

    public SnackEventEventListener(View rootView) {
      this.rootView = rootView;
    }

    @Override
    public void onEvent(EventHandler.SnackEvent event) {
      // A view carried by the event overrides the registered root view as the snackbar anchor.
      View view = rootView;
      if (event.getSnackView() != null){
        view = event.getSnackView();
      }

      // Depending on the Android-version we must handle how the toast should be displayed.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        // The device is running below 3.0
        Toast.makeText(rootView.getContext(), event.getSnackText(), Toast.LENGTH_SHORT).show();
      } else {
        // Setup and show the Snackbar.
        Snackbar snackbar;
        // If the device is running Lollipop or above (API >= 21) then we use the
        // snackbar with its default colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          snackbar = Snackbar.make(view, event.getSnackText(), event.getDuration());
        } else {
          // The device is running below Lollipop (API < 21).
          // We set the text and background colors ourselves.
          ForegroundColorSpan whiteForegroundColorSpan = new ForegroundColorSpan(view.getContext().getResources().getColor(R.color.white));

          // Create the white snackbar text and make sure that it uses the correct color.
          SpannableStringBuilder snackbarText = new SpannableStringBuilder(event.getSnackText());
          // The span covers the whole text so every character is white, including text inserted at
          // either end later.
          snackbarText.setSpan(whiteForegroundColorSpan, 0, snackbarText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

          snackbar = Snackbar.make(view, snackbarText, event.getDuration());
          snackbar.getView().setBackgroundColor(view.getContext().getResources().getColor(R.color.snackbar_background));
        }

        // The action button is added only when a click listener is given; action text alone shows
        // nothing.
        if (event.getAction() != null) {
          snackbar.setAction(event.getActionText(), event.getAction());
        }
        // Set the action text color to the accent color.
        snackbar.setActionTextColor(view.getContext().getResources().getColor(R.color.colorAccent));
        snackbar.show();
      }
    }
  }
}
