package nu.draranor.inbrowser.util;

import android.net.UrlQuerySanitizer;
import android.util.Log;

import java.net.URLDecoder;

/**
 * This is a class to extract the keywords from a search on Startpage.
 * 
 */
public class SearchKeywordsExtractor {
	/**
	 * One sanitizer is shared by all calls and refilled on each parse, so every use is guarded by
	 * syncObject.
	 */
	private static final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
    private static final Object syncObject = new Object();

	/**
	 * Extracts the search keywords from the string containing a startpage search query.
	 * @param queryUrl the string containing the startpage search query
	 * @return the extracted search keywords (or the empty string in case of errors)
	 */
	public static String extractSearchKeywords(String queryUrl) {
        synchronized (syncObject) {
            try {
                // make it UTF-8 safe
                queryUrl = URLDecoder.decode(queryUrl, "UTF-8");

                // Only these four names are looked at for keywords, and each allows spaces and url
                // characters in its value.
                sanitizer.registerParameter("p", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("q", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("query", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.registerParameter("keyword", UrlQuerySanitizer.getUrlAndSpaceLegal());
                sanitizer.parseUrl(queryUrl);

                String lastSearchResult = "";

                // The last non-empty value wins. For example "?q=a&query=b" gives "b", and
                // "?q=a&query=" gives "a".
                for (UrlQuerySanitizer.ParameterValuePair paramPair : sanitizer.getParameterList()) {
                    if (!paramPair.mValue.equals("")) {
                        lastSearchResult = paramPair.mValue;
                    }
                }

                return lastSearchResult;

            } catch (Exception e) {
                Log.e(SearchKeywordsExtractor.class.getName(), "Error extracting search keywords");
                // Any failure yields "", never null.
                return "";
            }
        }
	}
}
