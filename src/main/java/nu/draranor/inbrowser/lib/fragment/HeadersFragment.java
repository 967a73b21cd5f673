/*
 * Lists the custom request headers kept by PreferencesHandler and lets the user add, edit, rename
 * and delete them through a create area that fades in over the list. onResume rebuilds the
 * HeaderAdapter from the stored headers each time and wires the floating button, the Save and
 * Delete/Cancel buttons and the keyboard Done handler. editHeader loads a stored header into the
 * form, and etKey's tag carries that header's key to the Save and Delete handlers; a null tag
 * means a new entry is being typed. Each successful save or delete is written back to preferences
 * at once.
 */
package nu.draranor.inbrowser.lib.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.draranor.inbrowser.R;
import nu.draranor.inbrowser.lib.adapter.HeaderAdapter;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.HeaderItem;
import nu.draranor.inbrowser.util.Utils;

public class HeadersFragment extends Fragment {

    RecyclerView listview;
    TextInputEditText etKey;
    TextInputEditText etValue;
    View saveButton;
    View createArea;
    Toolbar toolbar;
    TextView tvTitle;
    NestedScrollView scrollView;
    Button deleteButton;
    /**
     * The header most recently removed by delete, kept so the snackbar's Undo, which runs later,
     * can put it back in preferences and in the adapter.
     */
    HeaderItem itemUndo;
    FloatingActionButton fab;
    /**
     * Replaced on every onResume, so Save, delete and Undo always act on the adapter built at the
     * last resume.
     */
    HeaderAdapter mHeaderAdapter;

    public HeadersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_headers, container, false);

        bindView(view);
        return view;
    }

    private void bindView(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        Drawable navicon = ContextCompat.getDrawable(getActivity(), R.drawable.md_nav_back);
        // Tints the back arrow with the primary color, and a tap on it behaves like the system
        // back button.
        navicon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(navicon);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        tvTitle = (TextView) view.findViewById(R.id.fragment_headers_title);
            tvTitle.setText(R.string.headers_title);

        listview = (RecyclerView) view.findViewById(R.id.list);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        createArea = view.findViewById(R.id.fragment_headers_save_area);
        etKey = (TextInputEditText) view.findViewById(R.id.fragment_headers_key);
        etValue = (TextInputEditText) view.findViewById(R.id.fragment_headers_value);
        saveButton = view.findViewById(R.id.fragment_headers_save);
        deleteButton = (Button) view.findViewById(R.id.fragment_headers_delete);
        scrollView = (NestedScrollView) view.findViewById(R.id.fragment_headers_nested);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                Log.d("onScrollChange", "sy = "+scrollY+" osy = "+oldScrollY);
                // Scrolling down (scrollY growing) hides the add button and scrolling up brings it
                // back; the visibility checks stop an animation from being restarted when the
                // button is already in that state.
                if ((scrollY > oldScrollY) && (fab.getVisibility()==View.VISIBLE)) {
                    fab.hide();
                }
                else if ((scrollY < oldScrollY) && (fab.getVisibility()!=View.VISIBLE)){
                    fab.show();
                }
            }
        });

        // The create area starts hidden. On API 12 and up its alpha is also set to 0, so the first
        // fade-in in showHideCreate starts fully transparent and initView can read an alpha of 1
        // as open.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            createArea.setAlpha(0.0f);
            createArea.setVisibility(View.GONE);
        }
        else {
            createArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        initView();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    private void initView() {
        Log.d("Headers Fragment","items = "+PreferencesHandler.getInstance().getPrefCustomHeaders().toString());
        // A fresh adapter built from the stored headers on each resume, so the list matches what
        // preferences hold; it is given this fragment as well.
        mHeaderAdapter = new HeaderAdapter(PreferencesHandler.getInstance().getPrefCustomHeaders(), this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(listview.getContext());
        listview.setLayoutManager(layoutManager);

        listview.setAdapter(mHeaderAdapter);

        // Opens the form for a new header: the tag is cleared so Save treats the input as an add,
        // and the second button reads Cancel.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteButton.setText(R.string.cancel);
                etKey.setTag(null);
                showHideCreate(true);
                etKey.requestFocus();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The form is hidden before delete runs, so the area fades out while the Undo
                    // snackbar appears.
                    showHideCreate(false);
                String key;
                // Only the header editHeader loaded is deleted; a new entry has no tag, so Cancel
                // removes nothing from the list.
                key = (String) etKey.getTag();
                HeadersFragment.this.delete(key);
                    // The fields are blanked so the next open of the form starts empty.
                    etKey.setText("");
                    etValue.setText("");
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key;
                key = etKey.getText().toString();
                if (!TextUtils.isEmpty(key)) {
                    // Keys may hold only ASCII letters and hyphens, and matches() needs the whole
                    // key to fit: "X-Client-Id" passes, while "X_Id" or "X1" gets the invalid-key
                    // snackbar.
                    Pattern keyPattern = Pattern.compile("[a-zA-Z-]+");
                    Matcher m = keyPattern.matcher(key);
                    if (m.matches()) {
                        // The tag holds the key editHeader loaded. If the user changed the key to
                        // one that is saved below, the old entry is removed so the rename doesn't
                        // leave both.
                        final String tag = (String) etKey.getTag();
                        if (!TextUtils.isEmpty(tag)) {
                            // Rename example: editing "X-Old" to "X-New" removes "X-Old" here
                            // before "X-New" is added below; if "X-New" is protected nothing is
                            // removed and the save is refused.
                            if (!key.equals(tag) && !Utils.protectedHeaders().contains(key)){
                                // key was edited
                                mHeaderAdapter.removeHeader(tag);
                                etKey.setTag(null);
                            }
                        }
                        if (!Utils.protectedHeaders().contains(key)) {
                            // saveCustomHeaders is given the adapter's whole list, so the adapter
                            // must already hold the new entry when the save runs.
                            mHeaderAdapter.addHeader(key, etValue.getText().toString());
                            showHideCreate(false);
                            // save this in preferences
                            PreferencesHandler.getInstance().saveCustomHeaders(
                                    mHeaderAdapter.getList()
                            );
                            // blank our fields
                            etKey.setText("");
                            etValue.setText("");
                            // Close Soft keyboard if opened
                            View focused = getActivity().getCurrentFocus();
                            // getCurrentFocus is null when no view has focus, and then there is no
                            // window token to hide the keyboard with.
                            if (focused != null) {
                                InputMethodManager inputManager = (InputMethodManager) getActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                            }
                        } else { // the header key is a protected header
                            Utils.showSnackBar(getString(R.string.pref_headers_error_text), Snackbar.LENGTH_SHORT, null);
                        }
                    } else {
                        Utils.showSnackBar(getString(R.string.header_key_is_invalid), Snackbar.LENGTH_SHORT, null);
                    }
                } else { // empty key field
                    Utils.showSnackBar(getString(R.string.headers_key_cannot_be_null), Snackbar.LENGTH_SHORT, null);
                }
            }
        });
        etValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the value field runs the same checks as tapping Save; returning false
                // leaves the action unconsumed, so the IME can still apply its own handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveButton.performClick();
                }
                return false;
            }
        });

        // Keeps the add button in step with the form after a resume: hidden while the create area
        // is open, shown otherwise. Below API 12 the view's visibility is used in place of its
        // alpha.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (createArea.getAlpha() == 1) {
                fab.hide();
            } else {
                fab.show();
            }
        } else {
            if (createArea.getVisibility() == View.GONE){
                fab.show();
            }
            else
                fab.hide();
        }

    }

    /**
     * Removes a stored header by key and offers Undo; a key with no stored entry changes nothing
     * and shows no snackbar.
     */
    public void delete(String key) {
        HeaderItem storedItem = PreferencesHandler.getInstance().getPrefCustomHeaders().get(key);
        if (storedItem!=null) {
            // Unlike Save, which passes the adapter's list, this path edits the map
            // PreferencesHandler returns and then calls saveCustomHeaders(null); the adapter is
            // updated afterwards.
            PreferencesHandler.getInstance().getPrefCustomHeaders().remove(key);
            // save this in preferences
            PreferencesHandler.getInstance().saveCustomHeaders(null);
            //update the list
            mHeaderAdapter.removeHeader(storedItem);
            itemUndo = storedItem;
            Utils.showSnackBar(
                    String.format(getString(R.string.settings_headers_was_deleted), storedItem.getKey()),
                    Snackbar.LENGTH_LONG,
                    null,
                    getString(R.string.undo), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // save this in preferences
                            PreferencesHandler.getInstance().getPrefCustomHeaders()
                                    .put(itemUndo.getKey(), itemUndo);
                            PreferencesHandler.getInstance().saveCustomHeaders(null);
                            //update the list
                            mHeaderAdapter.addHeader(itemUndo.getKey(), itemUndo.getValue());
                        }
                    });
        }
    }

    /**
     * Precondition: key must be a stored header, or storedItem is null and getKey() throws. The
     * tag lets Save detect a rename.
     */
    public void editHeader(String key){
        HeaderItem storedItem = PreferencesHandler.getInstance().getPrefCustomHeaders().get(key);

        // storedItem is read from preferences, so the form shows the saved key and value rather
        // than what the list row displays.
        etKey.setText(storedItem.getKey());
        etKey.setTag(storedItem.getKey());
        etValue.setText(storedItem.getValue());
        // The button reads Delete because an existing entry is loaded; when the form is opened
        // from the floating button it reads Cancel.
        deleteButton.setText(R.string.file_delete);
        showHideCreate(true);
    }

    @SuppressLint("NewApi")
    public void showHideCreate(boolean show){

        // Property animations (View.animate and alpha) need API 12, so older devices only switch
        // visibility.
        boolean animate;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            animate = true;
        }
        else {
            animate = false;
        }

        if (show) {
                if (animate) {
                    // The area is made VISIBLE before the fade so the alpha change can be seen.
                    // Each animate() call returns the same animator, so these lines set up a
                    // single 750 ms fade to alpha 1.
                    createArea.setVisibility(View.VISIBLE);
                    // Fade the createArea in
                    createArea.animate()
                            .setDuration(750);
                    createArea.animate().setInterpolator(new AccelerateDecelerateInterpolator());
                createArea.animate().alpha(1.0f);
                    // Clears the listener a hide leaves behind; its onAnimationEnd would otherwise
                    // set the area GONE when this fade-in finishes.
                    createArea.animate().setListener(null);
                } else {
                    createArea.setVisibility(View.VISIBLE);
                }
                fab.hide();
        } else {
            if (animate) {
                // A 500 ms fade to alpha 0. The area is set GONE only when the fade ends, so it
                // stays laid out and visible while it fades.
                createArea.animate()
                        .setDuration(500);
                createArea.animate().setInterpolator(new AccelerateDecelerateInterpolator());
                createArea.animate().alpha(0.0f);
                createArea.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        createArea.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
            else {
                createArea.setVisibility(View.GONE);
            }
            fab.show();
        }
    }
}
