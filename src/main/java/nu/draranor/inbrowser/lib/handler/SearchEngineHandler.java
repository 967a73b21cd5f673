/*
 * Works out the active search engine from the stored preference key, picks an icon for a URL, and
 * shows a dialog for choosing an engine. Choosing writes the key through PreferencesHandler. Its
 * change listener reloads settings, so the next getCurrentSearchEngine call sees the new engine.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.HashMap;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.SearchEngineItemAdapter;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.Utils;

public class SearchEngineHandler {

    /**
     * Scans in order for the first engine whose key equals the stored preference. If none matches,
     * e.g. a key no longer in the list, the default engine is returned.
     */
    public static SearchEngine getCurrentSearchEngine(){
        SearchEngine searchEngine = Inbrowser.getSearchDefaultEngine();
        String prefSearchEngine = PreferencesHandler.getInstance().getPrefSearchEngine();
        for(SearchEngine engine : Inbrowser.getSearchEngines()){
            if(prefSearchEngine.equals(engine.getKey())){
                searchEngine = engine;
                break;
            }
        }
        return searchEngine;
    }

    public static Drawable getSearchEngineIconBasedOnUrl(String url){
        for(SearchEngine engine : Inbrowser.getSearchEngines()){
            for(String obfuscationDomain : engine.getObfuscationDomains()){
                if(url.contains(obfuscationDomain)){
                    return engine.getIcon();
                }
            }
        }
        return getCurrentSearchEngine().getIcon();
    }


    public static void showSearchEngineOptions(final Context context, final UrlInputField input){
        final SearchEngineItemAdapter searchEngineItemAdapter = new SearchEngineItemAdapter(context, Inbrowser.getSearchEngines());
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.searchengine_title);
        builder.adapter(searchEngineItemAdapter, null);
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                input.showCursor();
            }
        });

        // The dialog is shown before the adapter callback is set, and the callback needs this
        // reference to dismiss it.
        final MaterialDialog searchEngineDialog = builder.show();
        searchEngineItemAdapter.setCallback(new SearchEngineItemAdapter.Callback() {
            @Override
            public void onItemClicked(final int index) {
                // The clicked index is looked up again in Inbrowser.getSearchEngines, the same
                // list the adapter was built from.
                PreferencesHandler.getInstance().setPrefSearchengine(Inbrowser.getSearchEngines().get(index).getKey());
                Utils.setCustomLogEvent("SearchEngine", new HashMap<String, Object>(){{
                    put("Settings", Inbrowser.getSearchEngines().get(index).getKey());
                }});
                input.showSearch();
                searchEngineDialog.dismiss();
                // The dismiss listener also calls showCursor whenever the dialog closes, including
                // after this click.
                input.showCursor();
            }
        });
    }
}
