/*
 * Drives the search suggestion dropdown, which takes the place of the web view holder while it is
 * shown. sendSuggestion marks suggestions as showing and, when async work is allowed, constructs a
 * SuggestionsAsyncTask whose results go to updateResult. updateResult fills the list behind the
 * adapter and swaps the dropdown and the holder. Of the adapter's two callbacks, the first puts
 * the chosen suggestion plus a space in the top bar and asks for more suggestions, and the second
 * puts it in the top bar and runs the search. The suggestionSelected flag keeps late async results
 * from reopening the dropdown after a choice or a hide.
 */
package nu.draranor.inbrowser.lib.controller;

import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.adapter.SuggestionAdapter;
import nu.draranor.inbrowser.lib.async.SuggestionsAsyncTask;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.SuggestionsCallback;

public class SuggestionsController {
    public boolean isSuggestionsShowing = false;
    /**
     * Starts true, so no suggestion task is created until canSuggestionsStartAsyncTasks(true) is
     * called.
     */
    public boolean isAsyncTaskCanceled = true;
    private SuggestionView suggestionView;
    private RelativeLayout webviewholder;
    /**
     * This same list object is handed to the adapter, so it is only changed in place (clear,
     * addAll) and never reassigned.
     */
    private List<String> currentResults;
    private ArrayAdapter arrayAdapter;
    /**
     * Set by a selection or by hideSuggestions, cleared by sendSuggestion; updateResult ignores
     * non-empty results while it is true.
     */
    private boolean suggestionSelected;

    public SuggestionsController(RelativeLayout webviewholder, SuggestionView suggestionView, final TopbarController topbarController) {
        this.webviewholder = webviewholder;
        this.suggestionView = suggestionView;
        currentResults = new LinkedList<>();

        arrayAdapter = new SuggestionAdapter(suggestionView.getContext(), R.layout.suggestions_layout, currentResults, new Callback<String>() {
            @Override
            public void call(String result) {
                // sendSuggestion below resets this to false, so the results for the refined text
                // are still shown.
                suggestionSelected = true;
                isSuggestionsShowing = true;
                // The trailing space lets the user keep typing after the chosen term.
                topbarController.setTextWithoutTriggerSuggestions(result + " ");
                sendSuggestion(result);
            }
        }, new Callback<String>() {
            @Override
            public void call(String result) {
                // Set before hiding, so that a pending async result cannot show the dropdown over
                // the search that follows.
                suggestionSelected = true;
                isSuggestionsShowing = false;
                topbarController.setTextWithoutTriggerSuggestions(result);
                hideSuggestions();
                topbarController.search();
            }
        });

        suggestionView.setAdapter(arrayAdapter);
    }

    public void sendSuggestion(String text) {
        suggestionSelected = false;
        isSuggestionsShowing = true;

        // On API 8 or lower the flags are still updated, but no request is made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            return;
        }
        if (!isAsyncTaskCanceled) {
            new SuggestionsAsyncTask(text, new SuggestionsCallback<Collection<String>>() {
                @Override
                public void call(Collection<String> result) {
                    updateResult(result);
                }
            });
        }
    }

    /**
     * Update the suggestion dropdown content
     *
     * @param result A list of newly discovered suggestions
     */
    public void updateResult(Collection<String> result) {
        // An empty result clears and hides the dropdown even when a suggestion was already
        // selected.
        if (result.isEmpty()) {
            currentResults.clear();
            arrayAdapter.notifyDataSetChanged();
            hideSuggestions();
            return;
        }

        //If a suggestion was selected before the async task returns, don't update the view
        if (!suggestionSelected) {
            currentResults.clear();
            currentResults.addAll(result);
            arrayAdapter.notifyDataSetChanged();
            suggestionView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the holder's place in the layout while the dropdown
            // covers it.
            webviewholder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * @param canAsync Should suggestions be listening for async tasks
     */
    public void canSuggestionsStartAsyncTasks(boolean canAsync) {
        if (canAsync) {
            isAsyncTaskCanceled = false;
        } else {
            isAsyncTaskCanceled = true;
        }
    }

    public void hideSuggestions() {
        // Setting suggestionSelected here also makes updateResult ignore any async result that
        // arrives after the hide.
        webviewholder.setVisibility(View.VISIBLE);
        suggestionView.setVisibility(View.GONE);
        suggestionSelected = true;
        isSuggestionsShowing = false;
    }

    public void hideImmersive() {
        hideSuggestions();
    }
}
