package nu.draranor.inbrowser.lib.model;

import java.text.Collator;

/**
 * A language choice: a code such as "de_DE" (or "auto") and its label. Countries sort by label
 * in the collation order of the default locale.
 */
public class Country implements Comparable<Country> {
    private final String code;
    private final String label;

    public Country(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(Country another) {
        return Collator.getInstance().compare(label, another.label);
    }
}
