/*
 * Static helpers for a browser app: formatting byte counts, shortening text, renaming files, and
 * reading "language_COUNTRY" locale strings. Snackbar requests are wrapped as SnackEvent objects
 * and posted through the EventHandler singleton. generateHeaders builds the extra HTTP request
 * headers from PreferencesHandler settings, and protectedHeaders names the headers it sets after
 * the user's custom ones.
 */
package nu.draranor.inbrowser.util;

import android.os.Build;
import android.view.View;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.HeaderItem;

public class Utils {

    /**
     * The unit is chosen by threshold, so anything under 1 MiB, even a few bytes, shows in KB. For
     * example, 1536 gives "1.50 KB" and 3145728 gives "3.00 MB". Sizes of 1 TiB or more return an
     * empty string.
     */
    public static String getStringSizeLengthFile(long size) {
        DecimalFormat dec = new DecimalFormat("0.00");

        float fileSize;
        String suffix;

        if (size < (1024 * 1024)) {
            fileSize = size / 1024f;
            suffix = " KB";
        } else if (size < (1024 * 1024 * 1024)) {
            fileSize = size / (1024 * 1024f);
            suffix = " MB";
        } else if (size < (1024L * 1024L * 1024L * 1024L)) {
            fileSize = size / (1024 * 1024 * 1024f);
            suffix = " GB";
        } else {
            return "";
        }

        // Return string with 2 digit in decimal
        return dec.format(fileSize) + suffix;
    }

    /**
     * A string longer than limit keeps limit-2 characters plus " ...", so the result is limit+2
     * characters long. For example, "abcdefgh" with limit 5 gives "abc ...". A limit below 2 makes
     * substring throw once the string is longer than limit.
     */
    public static String abbreviateString(String str, int limit) {
        if (str.length() <= limit)
            return str;

        return str.substring(0, limit-2) + " ...";
    }

    /**
     * Returns false when the source's parent directory or the source itself is absent; otherwise
     * returns whatever File.renameTo reports.
     */
    public static boolean renameFile(File fromFile, File toFile) {
        if (!fromFile.getParentFile().exists())
            return false;

        if (fromFile.exists())
            return fromFile.renameTo(toFile);
        else
            return false;
    }

    public static void setCustomLogEvent(String name, Map<String, ?> content) {
    }

    /**
     * The event carries no action, so the action and its text are null; listeners for SnackEvent
     * display it.
     */
    public static void showSnackBar(final String snacktext, final int duration, final View snackview) {
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,
                new EventHandler.SnackEvent() {
                    @Override
                    public String getSnackText() {
                        return snacktext;
                    }

                    @Override
                    public View.OnClickListener getAction() {
                        return null;
                    }

                    @Override
                    public String getActionText() {
                        return null;
                    }

                    @Override
                    public int getDuration() {
                        return duration;
                    }

                    @Override
                    public View getSnackView() {
                        return snackview;
                    }
                });
    }

    /**
     * Same as the plain variant, but the event also carries a button label and its click listener.
     */
    public static void showSnackBar(final String snacktext, final int duration,
                                    final View snackview, final String actionText,
                                    final View.OnClickListener action) {
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,
                new EventHandler.SnackEvent() {
                    @Override
                    public String getSnackText() {
                        return snacktext;
                    }

                    @Override
                    public View.OnClickListener getAction() {
                        return action;
                    }

                    @Override
                    public String getActionText() {
                        return actionText;
                    }

                    @Override
                    public int getDuration() {
                        return duration;
                    }

                    @Override
                    public View getSnackView() {
                        return snackview;
                    }
                });
    }

    /**
     * "de_AT" gives "at" and "auto" gives "". A string without an underscore, or a null, throws
     * inside the try and falls back to "us".
     */
    public static String getCountryFromCustomLocale(String locale) {
        try {
            return (locale.equals("auto")) ? "" : locale.split("_")[1].toLowerCase();
        } catch (Exception e) {
            return "us";
        }
    }

    /**
     * "de_AT" gives "de" and "auto" gives "en". A string without an underscore is returned whole
     * in lower case, while a null falls back to "en".
     */
    public static String getLanguageFromCustomLocale(String locale) {
        try {
            return (locale.equals("auto")) ? "en" : locale.split("_")[0].toLowerCase();
        } catch (Exception e) {
            return "en";
        }
    }

    /**
     * Enabled custom headers go in first, so the fixed headers set below replace any custom header
     * with the same name.
     */
    public static Map<String, String> generateHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Custom headers are read only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ArrayList<HeaderItem> customHeaders =
                    new ArrayList<>(PreferencesHandler.getInstance().getPrefCustomHeaders().values());

            // Disabled entries are skipped. Enabled entries with the same key overwrite each other
            // in the order the preferences map yields them.
            for (HeaderItem header : customHeaders) {
                if (header.isEnabled()) {
                    headers.put(header.getKey(), header.getValue());
                }
            }
        }

        // Send an empty X-Requested-With header
        headers.put("X-Requested-With", "");

        // Both language headers get only the language part, so "fr_CA" sends "fr".
        if (!PreferencesHandler.getInstance().getCustomUserLocale().equals("auto")) {
            headers.put("Accept-Language", Utils.getLanguageFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));
            headers.put("Content-Language", Utils.getLanguageFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));
        }


        if (PreferencesHandler.getInstance().getPrefDNT())  {
            headers.put("DNT", "1");
        }

        if (PreferencesHandler.getInstance().getPrefHideReferer())  {
            // A fixed referer hides the previously visited page
            headers.put("Referer", "https://redirect-host.example/redirect");
        }

        return headers;
    }

    /**
     * Lists the names generateHeaders may set after the custom headers. A new list is built on
     * each call, so callers can change it freely.
     */
    public static List<String> protectedHeaders() {
        List<String> strings = new ArrayList<>();
        strings.add("X-Requested-With");
        strings.add("Accept-Language");
        strings.add("Content-Language");
        strings.add("DNT");
        strings.add("Referer");
        return strings;
    }
}
