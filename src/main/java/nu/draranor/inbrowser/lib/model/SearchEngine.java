/*
 * Describes a search engine: its key, display name, icon and a list of domains. compareTo sorts
 * engines by name, ignoring case.
 */
package nu.draranor.inbrowser.lib.model;

import android.graphics.drawable.Drawable;

import java.util.List;

public class SearchEngine implements Comparable<SearchEngine>{

    private String name;
    private String key;
    List<String> obfuscationDomains;
    private Drawable icon;

    public SearchEngine(String key, String name, List<String> obfuscationDomains, Drawable icon) {
        this.name = name;
        this.key = key;
        this.obfuscationDomains=obfuscationDomains;
        this.icon=icon;
    }

    public String getName() {
        return name;
    }

    public String getKey(){
        return key;
    }

    public Drawable getIcon(){
        return icon;
    }

    @Override
    public int compareTo(SearchEngine another) {
        // Lower-casing uses the default locale. A null name on either side throws
        // NullPointerException.
        return this.name.toLowerCase().compareTo(another.name.toLowerCase());
    }

    public List<String> getObfuscationDomains(){
        return obfuscationDomains;
    }
}
