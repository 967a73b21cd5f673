package nu.draranor.inbrowser.util;

/**
 * A callback that hands on the suggestions found for a typed text.
 *
 * @param <T> the type of the suggestions
 */
public interface SuggestionsCallback<T> {
    void call(T result);
}
