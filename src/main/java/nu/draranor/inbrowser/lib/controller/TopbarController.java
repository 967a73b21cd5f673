/*
 * Drives the browser's address bar for whichever tab is current. It shows that tab's URL as
 * coloured text, or the keywords pulled from a search URL, and shows load progress. It hides or
 * shows the toolbar for fullscreen and for text editing, and turns typed text into a URL or search
 * request for the current webview. setRootView must run before any method that touches the field,
 * progress bar or toolbar. The constructor's event listener, onPageStarted and onPageFinished
 * share the progress bar and the pageIsLoading flag. Focus changes on the field feed
 * setToolbarImmersive, which swaps the bar between browsing and editing layouts.
 */
package nu.draranor.inbrowser.lib.controller;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.DimOverlay;
import nu.draranor.inbrowser.util.DomainUtils;
import nu.draranor.inbrowser.util.SearchKeywordsExtractor;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

public class TopbarController implements TextView.OnEditorActionListener, UrlInputField.OnReloadStopIconPressedListener, UrlInputField.TextfieldOnFocusListener {
    private UrlInputField input;
    private ProgressBar progressBar;
    private InputMethodManager inputManager;
    private ActionBar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    private AppCompatActivity mainActivity;
    private RelativeLayout webviewHolder;
    private InbrowserWebview currentWebview;
    private RelativeLayout tabsButtonHolder;
    private ImageView ivTabsButton;
    private View root;
    /**
     * URLs of this length or longer are not rendered by displayUrlOrSearch, and a longer stripped
     * path aborts rendering as well.
     */
    private int urlMaxLen = 2000;
    /**
     * True from onPageStarted until onPageFinished; while set, toolbarVisible and setHttpsIcon
     * return without doing anything.
     */
    private boolean pageIsLoading;
    /**
     * Selects the error colour instead of the normal colour for the "https" prefix in
     * displayUrlOrSearch.
     */
    private boolean isHttpsError;

    public TopbarController(AppCompatActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
        // Progress events from every tab arrive here; only those whose id equals the current
        // webview's tab id move the bar, so background tabs loading do not change it.
        EventHandler.getInstance().registerListener(EventHandler.ProgressUpdateEvent.class, new EventHandler.EventListener<EventHandler.ProgressUpdateEvent>() {
            @Override
            public void onEvent(EventHandler.ProgressUpdateEvent event) {
                if(getCurrentWebview() != null && getCurrentWebview().getTabId() != null && event.getId().equals(getCurrentWebview().getTabId())){
                    setProgress(event.getProgress());
                }
            }
        });
    }

    /**
     * Wires the views this controller draws into and registers itself as the field's
     * editor-action, reload/stop and focus listener; must run before anything that uses input,
     * progressBar or toolbar.
     */
    public void setRootView(View rootView, RelativeLayout webviewHolder, UrlInputField urlTextfield, RelativeLayout tabsButtonHolder, ProgressBar progressBar, ActionBar toolbar, ActionBarDrawerToggle mDrawerToggle) {
        this.root = rootView;
        this.webviewHolder = webviewHolder;
        this.input = urlTextfield;
        this.tabsButtonHolder = tabsButtonHolder;
        this.progressBar = progressBar;
        this.toolbar = toolbar;
        this.mDrawerToggle = mDrawerToggle;
        ivTabsButton = (ImageView) tabsButtonHolder.findViewById(R.id.opentabsbutton);
        input.setOnEditorActionListener(this);
        input.setOnReloadStopIconPressedListener(this);
        input.setTextfieldOnFocusListener(this);
        inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Fullscreen is honoured only when the auto-hide preference is on: margins drop to zero and
     * the toolbar is hidden; otherwise the webview gets a top margin equal to the toolbar height
     * so the page starts below the bar.
     */
    public void pageFullscreen(boolean enter, InbrowserWebview webview) {
        if (enter && PreferencesHandler.getInstance().getPrefAutohideAddressbar()) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.alignWithParent = true;
            relativeParams.setMargins(0, 0, 0, 0);
            webview.setLayoutParams(relativeParams);
            toolbarVisible(false);
            // During a load toolbarVisible(false) has already returned early, so the progress bar
            // is left showing.
            if (!pageIsLoading) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            int toolbarsize = Inbrowser.getToolbarHeight();
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeParams.setMargins(0, toolbarsize, 0, 0);
            webview.setLayoutParams(relativeParams);
            toolbarVisible(true);
        }
    }

    public void toolbarVisible(boolean visible) {
        // A fragment on the back stack is covering the browser, so the toolbar is left as it is.
        if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
            return;
        }
        if (pageIsLoading) {
            return;
        }
        if (visible) {
            toolbar.show();
            // The bar is re-shown only mid-load; progress 0 or 100 keeps it hidden.
            if (progressBar.getProgress() > 0 && progressBar.getProgress() < 100) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            toolbar.hide();
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Switching tabs resyncs progress, field text and https icon from the new webview; the
     * argument must not be null.
     */
    public void setCurrentWebview(InbrowserWebview currentWebview) {
        this.currentWebview = currentWebview;
        this.setProgress(currentWebview.getProgress());
        this.displayUrlOrSearch(currentWebview.getUrl());
        setHttpsIcon(currentWebview);
    }

    public void setHttpsIcon(InbrowserWebview webview) {
        if(pageIsLoading){
            return;
        }
    }

    public InbrowserWebview getCurrentWebview() {
        return currentWebview;
    }

    /**
     * Resetting the https error already re-renders the field's current text; progress 5 makes the
     * bar visible at once, and the new URL then replaces the text, all before pageIsLoading is
     * set.
     */
    public void onPageStarted(String url) {
        setHttpsError(false);
        setProgress(5);
        displayUrlOrSearch(url);
        pageIsLoading = true;
    }

    /**
     * Progress 100 makes setProgress hide the bar.
     */
    public void onPageFinished() {
        setProgress(100);
        pageIsLoading = false;
    }

    /**
     * The guard checks the current webview's own URL, not the argument, so a null page URL clears
     * the field whatever url is passed; a non-search URL is rebuilt as HTML with separately
     * coloured scheme, host and path.
     */
    private void displayUrlOrSearch(String url) {
        if(currentWebview != null && currentWebview.getUrl() != null) {
            if(UrlUtils.findDomainInList(url, Inbrowser.SEARCH_DOMAINS)) {
                String results = SearchKeywordsExtractor.extractSearchKeywords(url);
                input.setTextWithoutTriggerSuggestions(results);
                // The search icon appears only when keywords were extracted from the URL.
                if(!results.equals("")){
                    input.showSearchIconBasedOnUrl(url);
                }
            }else{
                input.hideRightDrawable();
                // Invalid or overlong URLs leave the field text unchanged, with the right icon
                // already hidden.
                if (URLUtil.isValidUrl(url) && url.length() < urlMaxLen) {
                    try {
                        URL parsedUrl = new URL(url);

                        // Colour ints are printed as hex ARGB and the first two characters (alpha)
                        // dropped, e.g. 0xFF1A73E8 gives "FF1A73E8" and then "1A73E8" for a font
                        // tag.
                        String tempPrefixColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_https)).substring(2);
                        String tempDomainColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_domain)).substring(2);
                        String tempPathColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.urltext_path)).substring(2);
                        String tempErrorColor = String.format("%X", ContextCompat.getColor(root.getContext(), R.color.red_error)).substring(2);

                        String colorprotocol = "";

                        String prefix = "";
                        String domain = "";
                        String path = "";

                        /*
                        ---------      Domain      ------------
                         */
                        if (!Strings.isNullOrEmpty(parsedUrl.getHost())) {
                            domain = DomainUtils.punycodeAndIdnConverter(parsedUrl.getHost());
                        }

                        /*
                        ---------      https      ------------
                        */
                        if (parsedUrl.getProtocol().equals("https")) {
                            // Only the https scheme gets a visible prefix; for http and other
                            // schemes the prefix stays empty and just host and path are shown.
                            colorprotocol = tempPrefixColor;
                            // Set through setHttpsError(true); swaps in the error colour for the
                            // word https only.
                            if(isHttpsError){
                               colorprotocol = tempErrorColor;
                            }
                            prefix = "<font color=\"#" + colorprotocol + "\">https</font>" +
                                    "<font color=\"#" + tempPathColor + "\">://</font>";
                        }

                        /*
                        ---------      Path      ------------
                        */
                        try {
                            path = url.replaceFirst(Pattern.quote(parsedUrl.getProtocol() + "://" + parsedUrl.getHost()), "");

                            if (path.length() > urlMaxLen) {
                                // Returning here keeps whatever text the field already had.
                                return;
                            }
                            // The path is HTML-encoded because it goes through Html.fromHtml; a
                            // query containing "&" or "<" would otherwise be read as markup.
                            path = "<font color=\"#" + tempPathColor + "\">" + TextUtils.htmlEncode(path) + "</font>";
                        } catch (Exception e) {
                        }

                        if (!Strings.isNullOrEmpty(domain)) {
                            domain = "<font color=\"#" + tempDomainColor + "\">" + domain + "</font>";
                        }
                        String html = prefix + domain + path;
                        // Html.fromHtml turns the font tags into coloured spans, so the field
                        // holds styled plain text.
                        input.setTextWithoutTriggerSuggestions(Html.fromHtml(html));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // No current webview, or a webview without a URL, leaves the field empty.
            input.setTextWithoutTriggerSuggestions("");
        }
    }

    //Overide OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Runs for any editor action; actionId and event are not inspected, which lets search()
        // call this directly.
        if (!Strings.isNullOrEmpty(v.getText()) && this.currentWebview != null) {
            CharSequence url = v.getText();
            if (Strings.isNullOrEmpty(url)) {
                input.setTextWithoutTriggerSuggestions("");
                return false;
            }
            setToolbarImmersive(false);
            String finalUrl = "";
            input.hideSuggestions();
            if(UrlUtils.isSearch(url)){
                //Perform search
                finalUrl = buildHomeUrl(url.toString());
            }else {
                if (!url.toString().startsWith("http")) {
                    finalUrl = "http://" + url.toString();
                } else {
                    finalUrl = url.toString();
                }
            }

            // The field loses focus, the old page is cleared, and the webview is scaled, loaded
            // and focused before the keyboard is hidden; returning true consumes the action.
            v.clearFocus();
            this.currentWebview.clearView();
            this.currentWebview.scaleBrowser(finalUrl);
            this.currentWebview.loadUrl(finalUrl);
            this.currentWebview.requestFocus();
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * The bar is visible only for progress strictly between 0 and 100, so 5 shows it and 100 hides
     * it.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        if (progress > 0 && progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public void setText(String url) {
        input.setText(url);
    }

    /* Textfields dimm and remove toolbar on focus listener*/
    @Override
    public void onTextFieldFocus(boolean focus) {
        // Without a current webview nothing changes; otherwise the webview area is dimmed while
        // the field is focused and the bar enters or leaves editing mode.
        if (this.currentWebview == null) {
            return;
        }
        DimOverlay.getInstance().dim(webviewHolder, focus);

        setToolbarImmersive(focus);
        if (focus) {
            currentWebview.clearFocus();
            input.showClear();
        }

        if (!focus) {
            this.currentWebview.requestFocus();
            input.hideRightDrawable();
        }
    }

    /**
     * Editing mode closes menus, picks the search or browse icon from the field's text and hides
     * the tabs button; the inset padding and the hidden home button are applied through a posted
     * Runnable, so they run after this call returns rather than immediately.
     */
    public void setToolbarImmersive(Boolean immersive) {
        if(input == null){
            return;
        }
        if (immersive) {
            Inbrowser.closeMenus();
            if(UrlUtils.isSearch(input.getText())) {
                input.showSearch();
            }else{
                input.showBrowse();
            }
            tabsButtonHolder.setVisibility(View.GONE);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.findViewById(R.id.urltext).setPadding(mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_left), 0, mainActivity.getResources().getDimensionPixelSize(R.dimen.urlbar_immersive_inset_right), 0);
                    toolbar.setDisplayHomeAsUpEnabled(false);
                }
            });
        } else {
            // Leaving editing mode restores the tabs button and drawer indicator, clears the
            // padding and hides the keyboard; a field left empty is refilled with the current
            // page's URL.
            tabsButtonHolder.setVisibility(View.VISIBLE);
            toolbar.setDisplayHomeAsUpEnabled(true);
            mDrawerToggle.syncState();
            input.setPadding(0, 0, 0, 0);
            inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            if (input.getText() != null && input.getText().toString().equals("")) {
                displayUrlOrSearch(currentWebview.getUrl());
            }
        }
    }

    public void focusInput() {
        input.requestFocus();
    }

    /**
     * When the background preference is off, the address text is cleared on pause.
     */
    public void onPause() {
        if(!PreferencesHandler.getInstance().getprefBackground()){
            input.setTextWithoutTriggerSuggestions("");
        }
    }

    /**
     * Builds the home URL with engine, optional js=0, optional q, gl and optional safesearch=1;
     * e.g. "cats" with JS off and safe search on appends engine, js=0, q=cats, gl and safesearch=1
     * in that order, and an empty string leaves out q.
     */
    public String buildHomeUrl(String searchString) {
        Uri.Builder uriBuilder = Uri.parse(Inbrowser.HOME_URL_BASE).buildUpon();
        uriBuilder.appendQueryParameter("engine", PreferencesHandler.getInstance().getPrefSearchEngine());
        if (!PreferencesHandler.getInstance().getprefJS()) {
            uriBuilder.appendQueryParameter("js", "0");
        }
        if (!"".equals(searchString)) {
            uriBuilder.appendQueryParameter("q", searchString);
        }
        uriBuilder.appendQueryParameter("gl", Utils.getCountryFromCustomLocale(PreferencesHandler.getInstance().getCustomUserLocale()));
        if (PreferencesHandler.getInstance().getprefSafesearch()) {
            uriBuilder.appendQueryParameter("safesearch", "1");
        }
        return uriBuilder.build().toString();
    }

    /**
     * Compares with equals against the current webview; null is never current.
     */
    public boolean isCurrentWebview(WebView webView) {
        if (webView == null) {
            return false;
        }
        if (webView != null && webView.equals(currentWebview)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the auto-complete flag to URI text input so the keyboard may offer suggestions.
     */
    public void allowUrlInputSuggestions() {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

    /**
     * Besides setting the text, both the search and clear icons are shown.
     */
    public void setTextWithoutTriggerSuggestions(String url) {
        input.setTextWithoutTriggerSuggestions(url);
        input.showSearch();
        input.showClear();
    }

    public void updateTabCounter(Integer nrTabs) {
        ((TextView)mainActivity.findViewById(R.id.opentabsbuttonCounter)).setText(String.valueOf(nrTabs));
    }

    /**
     * Runs the same path as losing focus (undim, leave editing mode) without clearing focus
     * itself.
     */
    public void cancelInput() {
        input.hideSuggestions();
        onTextFieldFocus(false);
    }

    /**
     * Submits the field's text through the same path as the keyboard action.
     */
    public void search(){
        this.onEditorAction(input,0,null);
    }

    /**
     * Stores the flag and re-renders the field's current plain text so the https colour updates at
     * once; the result is always false.
     */
    public boolean setHttpsError(boolean httpsError) {
        isHttpsError = false;
        if(httpsError){
            isHttpsError = true;
        }
        this.displayUrlOrSearch(String.valueOf(input.getText()));
        return false;
    }

    public boolean isSuggestionsShowing() {
        return input.isSuggestionsShowing();
    }

    /**
     * Looked up in setRootView, so this is null before that call.
     */
    public ImageView getIvTabsButton() {
        return ivTabsButton;
    }
}
