package nu.draranor.inbrowser.util;

import android.os.Build;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to convert punycode domains into Idn.
 *
 */
public class DomainUtils {

    /**
     * This convert Punycode to Idn
     *
     * @param host The domain that may contains Punycode
     * @return The domain with Punycode converted to Idn or if impossible just the punycode
     */
    public static String punycodeAndIdnConverter(String host) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // IDN is available from API 9. Older devices get the host back unchanged, as does
                // any host that toUnicode rejects.
                return IDN.toUnicode(host);
            }
            return host;
        } catch (Exception e) {
            return host;
        }
    }

    /**
     * This extract the domain from an url containing Punycode and convert it to Idn
     *
     * @param url The url to convert the domain of
     * @return The url with punycode converted to Idn
     */
    public static String fixPunycodeAndIdnInUrl(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return url;
        }
        try {
            URL parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            // Only the first occurrence of the host text is the host; the path and query stay.
            return url.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(punycodeAndIdnConverter(host)));

        } catch (MalformedURLException e) {
            // Input that cannot be parsed comes back as given.
            return url;
        }
    }

}
