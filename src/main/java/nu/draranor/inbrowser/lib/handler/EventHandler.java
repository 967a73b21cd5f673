package nu.draranor.inbrowser.lib.handler;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Used to distribute and handle data to eventListeners of {@link Event}s.
 */
public class EventHandler {
  /**
   * Created lazily on the first getInstance call.
   */
  private static EventHandler instance;

  /**
   * Guards every read and change of the listener lists, and is held while listeners run.
   */
  public static Object syncObject = new Object();

  /**
   * Keyed by event interface class. Only the six classes added in the constructor have lists.
   */
  private final Map<Class, List<EventListener>> listeners;

  /**
   * We initialize the listener map with a preallocated list
   * for each event class. These are all the events that the
   * EventHandler can, and is, distributing.
   */
  private EventHandler() {
    listeners = new HashMap<>();
    synchronized (syncObject) {
      listeners.put(PageTitleUpdateEvent.class, new ArrayList<EventHandler.EventListener>());
      listeners.put(FaviconUpdateEvent.class, new ArrayList<EventListener>());
      listeners.put(ProgressUpdateEvent.class, new ArrayList<EventListener>());
      listeners.put(NewTabEvent.class, new ArrayList<EventListener>());
      listeners.put(FullscreenChangeEvent.class, new ArrayList<EventListener>());
      listeners.put(SnackEvent.class, new ArrayList<EventListener>());
    }
  }

  /**
   * Allows the singleton EventHandler to be used.
   * @return EventHandler
   */
  public static EventHandler getInstance() {
    if (instance == null) {
      instance = new EventHandler();
    }
    return instance;
  }

  /**
   * This subscribes listeners to only be able to receive Events its interested in.
   * @param eventClass the eventType passed to it.
   * @param listener the listener to add to the list of listeners.
   */
  public void registerListener(Class eventClass, EventListener listener) {
    synchronized (syncObject) {
      // A class not added in the constructor has no list, so this throws NullPointerException.
      listeners.get(eventClass).add(listener);
    }
  }

  /**
   * Distribute a specified event to all listeners subscribed to the class.
   * The specified event must have the data set correctly to be properly handled.
   * @param eventClass the eventClass to use when finding all subscribers.
   * @param event the event to distribute to the listeners.
   */
  public void sendEvent(Class eventClass, Event event) {
    // The first listener that throws stops delivery to the rest. The error is logged without its
    // stack trace, and an unknown eventClass ends up here too.
    try {
      synchronized (syncObject) {
        // Listeners run synchronously in registration order, on the sender's thread. The loop
        // walks a copy, so registering or deregistering from inside onEvent takes effect from
        // the next event.
        for (EventListener listener : new ArrayList<>(listeners.get(eventClass))) {
          listener.onEvent(event);
        }
      }
    } catch (Exception e) {
      Log.e(EventHandler.class.getName(), "Error sending " + eventClass.getName() + " events to subscribers.");
    }
  }

  /**
   * Removes a listener from the current registry.
   * @param listener the listener to remove
   */
  public void deRegisterListener(EventListener listener) {
    synchronized (syncObject) {
      // Searches every event list, so callers need not know the class used at registration. remove
      // drops only one occurrence per list.
      for (List<EventListener> listeners : this.listeners.values()) {
        listeners.remove(listener);
      }
    }
  }

  // Interfaces and classes for creating and receiving events.

  /**
   * An interface with methods to receive events.
   * @param <T> the object to handle when receiving the event.
   */
  public interface EventListener<T> {
    /**
     * Events are passed unchecked. A listener registered under a class whose events are not of
     * type T fails with ClassCastException inside sendEvent.
     */
    void onEvent(T event);

  }

  /**
   * The base interface of all events.
   */
  public interface Event {

    UUID getId();

  }

  /**
   * The implementing interface has to implement getTitle() to be able to receive page-title events.
   */
  public interface PageTitleUpdateEvent extends Event {

    String getTitle();

  }

  /**
   * The implementing interface has to implement getIcon() to be able to receive favicon events.
   */
  public interface FaviconUpdateEvent extends Event {

    String getUrl();

    Bitmap getIcon();

    String getTitle();

  }

  /**
   * The implementing interface has to implement getProgress() to be able to receive progress events.
   */
  public interface ProgressUpdateEvent extends Event {

    int getProgress();

  }

  /**
   * The implementing interface has to implement getUrl() to be able to handle new tab events.
   */
  public interface NewTabEvent extends Event {

    String getUrl();
    default UUID getId() { return null; } // Not tied to a tab.
  }

  /**
   * The implementing interface has to implement useFullscreen() to be able to receive fullscreen change events.
   */
  public interface FullscreenChangeEvent extends Event {

    boolean useFullscreen();
    default UUID getId() { return null; } // Not tied to a tab.

  }

  /**
   * Send a snack to the subscriber. Supports setting different views used as anchors and click listeners
   * to the action button.
   */
  public interface SnackEvent extends Event {

    String getSnackText();

    View getSnackView();

    View.OnClickListener getAction();

    String getActionText();

    int getDuration();
    default UUID getId() { return null; } // Not tied to a tab.
  }

}
