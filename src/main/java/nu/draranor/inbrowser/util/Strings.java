package nu.draranor.inbrowser.util;

/**
 * This is a class to help with handling null values.
 *
 */
public class Strings {

    /**
     * Returns true if the given string is null or empty
     *
     * @param str the string to be checked
     * @return true if string is empty or null, false otherwise
     */
    public static boolean isNullOrEmpty(String str) {
        // Only the zero-length string counts as empty. " " is not empty.
        return (str == null || str.equals(""));
    }

    /**
     * Returns true if the given string is null or empty
     *
     * @param str the string to be checked
     * @return true if string is empty or null, false otherwise
     */
    public static boolean isNullOrEmpty(CharSequence str) {
        // Any CharSequence is compared by its toString content, so a zero-length builder counts as
        // empty.
        return (str == null || str.toString().equals(""));
    }

}
