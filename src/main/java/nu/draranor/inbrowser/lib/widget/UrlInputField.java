/*
 * Address bar text field that switches its left icon between a globe for URL-like input and the
 * current search engine's icon, shows a clear icon on the right, and feeds typed text to a
 * SuggestionsController. Taps on the icons are found by x position: the right one clears the
 * field, the left one opens the search engine chooser for search text. Focus changes and the back
 * key are reported through TextfieldOnFocusListener. setSuggestionsController and
 * setTextfieldOnFocusListener must be called before focus, touch or suggestion calls, since those
 * use the fields without null checks.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Selection;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.regex.Pattern;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.SearchEngineHandler;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;

public class UrlInputField extends AppCompatEditText {

    /**
     * Captured at construction and restored whenever showClear or hideLeftDrawable reset the
     * drawables.
     */
    private int defaultCompoundDrawablePadding;
    private TextfieldOnFocusListener textfieldOnFocusListener;
    /**
     * One-shot flag set by setTextWithoutTriggerSuggestions; the next onTextChanged clears it and
     * skips icon and suggestion updates.
     */
    private boolean suggestionsDisabled;
    private static final Pattern TRIM_PATTERN = Pattern.compile("^.*?/");
    private SuggestionsController suggestionsController;
    /**
     * Time in ms of the last suggestion request, used to throttle requests to roughly one per 50
     * ms.
     */
    private long lastSuggestionTriggered;

    public UrlInputField(final Context context) {
        super(context);

        defaultCompoundDrawablePadding = getCompoundDrawablePadding();
    }

    public UrlInputField(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        defaultCompoundDrawablePadding = getCompoundDrawablePadding();
    }

    public UrlInputField(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        defaultCompoundDrawablePadding = getCompoundDrawablePadding();
    }

    public boolean isSuggestionsShowing() {
        return suggestionsController.isSuggestionsShowing;
    }

    public void setCursorAtEnd() {

        Selection.setSelection(getText(), getText().toString().length());

    }

    public void showCursor() {
        setCursorAtEnd();
        setCursorVisible(true);
        requestFocus();

        final AppCompatEditText textViewFinal = this;

        // Focus from touch and the soft keyboard are posted so they run after the current event;
        // any exception from post is dropped.
        try {
            post(new Runnable() {
                public void run() {
                    textViewFinal.requestFocusFromTouch();
                    final InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(textViewFinal, 0);
                }

            });
        } catch (final Exception e) {

        }
    }

    public void setTextfieldOnFocusListener(final TextfieldOnFocusListener focusListener) {
        this.textfieldOnFocusListener = focusListener;
    }

    @Override
    public void onEditorAction(final int actionCode) {
        // Only the Go action hides the keyboard; the superclass then dispatches the action as
        // usual.
        if (actionCode == EditorInfo.IME_ACTION_GO) {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public void setText(final CharSequence pText, final TextView.BufferType pType) {

        // Hint and drawables are cleared first; an empty text puts the default hint back right
        // after.
        disableDefaultHint();

        // Null or empty text is stored as "" and TextKeyListener.clear resets the editable's input
        // state before returning.
        if (Strings.isNullOrEmpty(pText)) {

            super.setText("", pType);

            enableDefaultHint();

            try {
                TextKeyListener.clear(getText());
                return;
            } catch (final Exception e) {
                System.out.println("exception caught: " + e.getMessage());
                super.setText(pText, pType);
            }


        } else {

            // Text is shown as given; coloured text comes in as a Spanned.
            super.setText(pText, pType);
        }

        // Text without "://" gets the cursor at its end, e.g. "example.com" puts it at 11; full
        // URLs keep the position super.setText left.
        if (!pText.toString().contains("://")) {

            try {
                this.setSelection(pText.length());
            } catch (final java.lang.IndexOutOfBoundsException ex) {
                //do nothing
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final Drawable rightDrawable = getCurrentRightDrawable();
        // Only finger-up with a right drawable present is handled here; taps are classed by x
        // against the padded drawable strips.
        if (event.getAction() == MotionEvent.ACTION_UP && (rightDrawable != null)) {

            // Clearing hides the clear icon and suggestions, empties the text, then showSearch
            // restores the search icon on the left.
            if (rightDrawableIsClicked(event.getX())) {
                hideRightDrawable();
                setText("");
                suggestionsController.hideSuggestions();
                hideLeftDrawable();
                showSearch();

            } else if (leftDrawableIsClicked(event.getX())) {
                // The left icon opens the engine chooser only while the text counts as a search;
                // otherwise false leaves the event unconsumed and skips the superclass.
                if (UrlUtils.isSearch(getText())) {
                    hideCursor();
                    SearchEngineHandler.showSearchEngineOptions(getContext(), this);
                } else {
                    return false;
                }
            } else {
                // A tap on the text itself shows the clear icon and reports focus.
                showClear();
                textfieldOnFocusListener.onTextFieldFocus(true);
            }
        }

        return super.onTouchEvent(event);
    }

    private void hideCursor() {
        setCursorVisible(false);
    }

    private boolean leftDrawableIsClicked(final float x) {
        // getTotalPaddingLeft includes the left drawable and its padding, so any x in that strip
        // counts as a left-icon tap.
        return x <= this.getTotalPaddingLeft();
    }

    private boolean rightDrawableIsClicked(final float x) {
        // Same idea on the right: x from width minus total right padding to the edge hits the
        // right icon.
        return x >= (getWidth() - this.getTotalPaddingRight());
    }

    public void setTextOnlyHint(final CharSequence text){
        // Drops every compound drawable so only the hint text shows.
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        setHint(text);
    }

    @Override
    protected void onFocusChanged(final boolean hasFocus, final int direction,
                                  final Rect previouslyFocusedRect) {

        // Gaining focus enables suggestion tasks, reports focus and resets the text colour to
        // black.
        if (hasFocus) {
            setSuggestions(true);
            textfieldOnFocusListener.onTextFieldFocus(true);

            super.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));

        }

        // Non-empty text gets the clear icon whether focus is gained or lost.
        if (!Strings.isNullOrEmpty(getText())) {
            showClear();
        }

        // Losing focus with no text brings back the default hint; any focus loss also reports it
        // and disables suggestion tasks.
        if (!hasFocus && noText()) {
            enableDefaultHint();
        }

        if (!hasFocus) {
            textfieldOnFocusListener.onTextFieldFocus(false);
            setSuggestions(false);
        }

        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    private boolean noText() {
        return Strings.isNullOrEmpty(getText());
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

        // The back key is seen here before the IME consumes it, so closing the keyboard also
        // reports lost focus.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            textfieldOnFocusListener.onTextFieldFocus(false);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore,
                                 final int lengthAfter) {


        // The pending flag skips this one change entirely, including the superclass call.
        if (suggestionsDisabled) {
            suggestionsDisabled = false;
            return;
        }

        // Empty text resets the colour and calls hideImmersive, returning before icons or
        // suggestions update.
        if (this.suggestionsController != null && Strings.isNullOrEmpty(getText())) {
            super.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black, null));
            this.suggestionsController.hideImmersive();
            return;
        }

        // URL-like input gets the globe on the left, anything else the search engine icon.
        if (UrlUtils.isInputUrl(text.toString())) {
            showBrowse();
        } else {
            showSearch();
        }

        if (this.suggestionsController != null && PreferencesHandler.getInstance().getprefGoogleAutocomplete()) {
            final String query = text.toString();
            if (UrlUtils.isInputUrl(query)) {
                suggestionsController.hideSuggestions();
                return;
            } else {
                // A request goes out when the query ends in a space or more than 50 ms passed
                // since the last one, e.g. keystrokes 30 ms apart send only every second one.
                if (query.endsWith(" ") || System.currentTimeMillis() - this.lastSuggestionTriggered > 50) {
                    suggestionsController.sendSuggestion(query);
                    lastSuggestionTriggered = System.currentTimeMillis();
                }
            }
        }

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    private void enableDefaultHint() {
        setHint(R.string.titlebar_url_hint);
        // Passing null for all four sides clears left, top, right and bottom drawables.
        setCompoundDrawables(null, null, null, null);
    }

    public void disableDefaultHint() {
        setCompoundDrawables(null, null, null, null);
        setHint("");
    }

    public void showBrowse() {
        // Keeps whatever right drawable is present (clear icon or none) and puts the globe on the
        // left.
        final Drawable currentRight = getCurrentRightDrawable();

        this.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_earth), null, currentRight, null);
    }

    public void showSearch() {

        SearchEngine currentSearchEngine = SearchEngineHandler.getCurrentSearchEngine();
        // Without a current engine the icons stay as they are.
        if(currentSearchEngine == null){
            return;
        }

        final Drawable currentRight = getCurrentRightDrawable();

        this.setCompoundDrawablesWithIntrinsicBounds(currentSearchEngine.getIcon(), null, currentRight,
                null);
    }

    public void showSearchIconBasedOnUrl(String url) {
        final Drawable current = getCurrentRightDrawable();

        // The left icon is picked from the given URL; the right drawable is kept.
        this.setCompoundDrawablesWithIntrinsicBounds(SearchEngineHandler.getSearchEngineIconBasedOnUrl(url), null, current,
                null);
    }

    public void showClear() {
        // The left drawable is kept and the clear icon goes on the right.
        Drawable clearicon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close_circle);

        final Drawable current = getCurrentLeftDrawable();

        this.setCompoundDrawablesWithIntrinsicBounds(current, null, clearicon, null);

        this.setCompoundDrawablePadding(this.defaultCompoundDrawablePadding);
    }

    public void hideRightDrawable() {
        final Drawable current = getCurrentLeftDrawable();
        this.setCompoundDrawablesWithIntrinsicBounds(current, null, null, null);
    }

    public void hideLeftDrawable() {
        final Drawable current = getCurrentRightDrawable();
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, current, null);
        this.setCompoundDrawablePadding(this.defaultCompoundDrawablePadding);
    }

    private Drawable getCurrentRightDrawable() {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable
        // and index 0 the left.
        return getCompoundDrawables()[2];
    }

    private Drawable getCurrentLeftDrawable() {
        return getCompoundDrawables()[0];
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
        // Restored text is discarded so the field comes back empty with the default hint.
        setText("");
    }

    public void setSuggestionsController(final SuggestionsController suggestionsController) {
        this.suggestionsController = suggestionsController;
    }

    public void setTextWithoutTriggerSuggestions(final CharSequence url) {
        // The flag makes the onTextChanged fired by this setText skip icon and suggestion updates.
        suggestionsDisabled = true;
        setText(url);
    }

    public void setSuggestions(final boolean enable) {
        if (enable) {
            this.suggestionsController.canSuggestionsStartAsyncTasks(true);
        } else {
            this.suggestionsController.canSuggestionsStartAsyncTasks(false);
        }
    }

    public void hideSuggestions() {
        this.suggestionsController.hideSuggestions();
    }

    public void setOnReloadStopIconPressedListener(final OnReloadStopIconPressedListener onReloadStopIconPressedListener) {
    }

    /**
     * Receives true when the field gains focus or its text is tapped, false on focus loss or the
     * back key.
     */
    public interface TextfieldOnFocusListener {
        void onTextFieldFocus(boolean hasFocus);
    }

    public interface OnReloadStopIconPressedListener {
    }
}
