package nu.draranor.inbrowser.util;

import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;

/**
 * URL-handling utilities
 */
public class UrlUtils {

    /**
     * Checks if the query string looks like a search query instead of a url.
     * Examples where this applies:
     * Search query: "test"
     * Url: "https://startpage.com"
     * @param query the query string to check
     * @return true if the string looks like a search query, false if it looks like a regular url
     */
    public static boolean isSearch(CharSequence query) {

        // Trimming first keeps leading and trailing spaces from making a query a search. For
        // example "hello world" and "test" are searches, while " example.com " is a url.
        String queryString = query.toString().trim();

        // If the query contains a white space we mark it as a search query.
        if (queryString.matches(".*\\s+.*")) {
            return true;
        }

        // If the query does not contain a white space but does not contain a dot either,
        // we assume it is no valid url. So this looks like a search.
        if (!queryString.contains(".")) {
            return true;
        }

        // Otherwise no match found so we assume it is a valid url.
        return false;
    }

    /**
     * Format the search if the url matches the pattern to be extracted, that is if the url contains a known search domain.
     * Urls of the home domains are cloaked.
     * If the url doesn't contains (isn't equal to) a known domain we simply return the string passed.
     * @param urltoreplace the url to extract the keyword from
     * @return the extracted search keywords, the cloaked url, the given url, or an empty string if null is given
     */
    public static String formatUrlToHiddenOrGetKeyWordsFromSearch(String urltoreplace) {
        if (urltoreplace == null) {
            return "";
        }

        // A home-domain url carrying "q=" shows its keywords. This check runs before the cloaking
        // below, so search result pages are not cloaked.
        if (urltoreplace.contains(Inbrowser.HOME_DOMAIN) && urltoreplace.contains("q=")) {
            return SearchKeywordsExtractor.extractSearchKeywords(urltoreplace);
        }

        // Matching is by substring, so a listed domain anywhere in the url, even in its path or
        // query, counts.
        if (findDomainInList(urltoreplace, Inbrowser.HOME_DOMAINS)) {
            return hideUrls(urltoreplace);
        }

        if (findDomainInList(urltoreplace, Inbrowser.SEARCH_DOMAINS)) {
            return SearchKeywordsExtractor.extractSearchKeywords(urltoreplace);
        }

        return urltoreplace;
    }

    /**
     * This hide the urls from search and display keyword instead.
     *
     * @param urltoreplace Url to replace
     * @return the cloaked URL, "" if null is given and urltoreplace if unable to hide the URL
     */
    public static String hideUrls(String urltoreplace) {
        if (urltoreplace == null) {
            return "";
        }

        if (findDomainInList(urltoreplace, Inbrowser.HOME_DOMAINS)) {
            // Every home-domain url cloaks to the same text whatever its path.
            return Inbrowser.urlcloaking + "://startpage";
        }
        return urltoreplace;
    }

    /**
     * Returns true if the url defined by urlToExamine
     * contains any domain listed in domains.
     * @param urlToExamine url to check
     * @param domains a list of domains to check
     * @return true if urlToExamine contains one of the domains given
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean findDomainInList(String urlToExamine, List<String> domains) {
        if (urlToExamine == null) {
            return false;
        }

        // An empty list gives false. An empty string in the list matches every url.
        for (String domain : domains) {
            if (urlToExamine.contains(domain)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Check if text is a URL or a search term
     *
     * @param text text to be checked
     * @return true if URL, false if search term
     */
    public static boolean isInputUrl(String text) {
        // text don't contain a dot or slash
        if (!text.contains(".") && !text.contains("/")) {
            // Unlike isSearch, a slash alone is enough here: "foo/bar" is a url here but a search
            // in isSearch. Only a plain space is checked below, so a tab does not make text a
            // search. null text throws.
            return false;
        } else if (text.contains(" ")) { // text contains space
            return false;
        } else { // otherwise, we assume it is a URL, even without http://
            return true;
        }
    }
}
