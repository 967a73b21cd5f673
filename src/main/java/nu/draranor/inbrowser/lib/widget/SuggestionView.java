package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of search suggestions shown below the URL field in place of the page.
 */
public class SuggestionView extends ListView {

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
