package nu.draranor.inbrowser.util;

/**
 * A callback that hands on one result.
 *
 * @param <T> the type of the result
 */
public interface Callback<T> {
    void call(T result);
}
