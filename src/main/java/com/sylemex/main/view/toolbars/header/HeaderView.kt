/*
 * A toolbar that swaps between a focused search-editing layout and an unfocused one. Focus changes
 * and cancel clicks go through setMode, which sets child visibility, margins, icons, the
 * background, the text watcher, the view model's searchVisible flag and navigation visibility
 * through fragmentsEvents. When focus is lost, applySearchQuery writes either the typed text or
 * the current search result's text into the field. mainViewModel, fragmentsEvents and
 * headerSelectedGradientView are lateinit, so they must be assigned before any focus or mode call,
 * or Kotlin throws UninitializedPropertyAccessException.
 */
package com.sylemex.main.view.toolbars.header

import android.content.Context
import android.text.Spanned
import android.text.SpannedString
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.sylemex.main.databinding.ViewHeaderBinding
import com.sylemex.main.view.events.FragmentsEvents
import com.sylemex.main.view.search.watcher.SearchTextWatcher
import com.sylemex.main.ui.viewmodel.MainViewModel
import nu.draranor.inbrowser.R

class HeaderView(
    context: Context,
    attributesSet: AttributeSet
) : Toolbar(context, attributesSet) {
    //view that displays the background gradient when selected
    internal lateinit var headerSelectedGradientView: View
    internal lateinit var fragmentsEvents: FragmentsEvents
    /**
     * Inflates view_header into this toolbar during construction, so every child view below is
     * reached through this binding.
     */
    private var binding: ViewHeaderBinding = ViewHeaderBinding.bind(inflate(context, R.layout.view_header, this))
    private val analytics = FirebaseAnalytics.getInstance(context)
    lateinit var mainViewModel: MainViewModel
    /**
     * Lazy, so one watcher instance is created on first use and the remove-then-add in setMode
     * always acts on that same object.
     */
    private val searchTextWatcher by lazy { SearchTextWatcher(this) }
    var useRightIcon: Boolean = false

    interface Listener

    private var mode: Mode = Mode.NON_FOCUSED

    enum class Mode {
        NON_FOCUSED,
        FOCUSED
    }

    var listener: Listener? = null

    /**
     * Gaining focus selects all text so typing replaces it. Losing focus applies the field's text
     * as a query before the unfocused layout hides it.
     */
    fun onFocusChange(view: View, hasFocus: Boolean) {
        mode = if (hasFocus) {
            fragmentsEvents.onSearchFocused()
            binding.searchEditText.selectAll()
            Mode.FOCUSED
        } else {
            applySearchQuery(
                query = binding.searchEditText.text.toString()
            )
            Mode.NON_FOCUSED
        }
        // setMode stores the mode again itself, so the field holds the same value either way.
        setMode(mode)
    }

    /**
     * Unlike focus loss, cancelling only switches the layout and does not run applySearchQuery.
     */
    fun onCancelClick(view: View) {
        mode = Mode.NON_FOCUSED
        setMode(mode)
    }

    /**
     * Every visual difference between the two modes lives here. updateLayoutForMode and
     * setShieldLayout repeat parts of it, so margin or icon changes must be kept in step across
     * all three.
     */
    private fun setMode(mode: Mode) {
        this.mode = mode

        when (this.mode) {
            Mode.FOCUSED -> {
                Log.d("Mode:","Focused")
                binding.searchEditText.visibility = View.VISIBLE
                mainViewModel.searchVisible.value = true

                fragmentsEvents.setNavigationVisible(false)
                headerSelectedGradientView.visibility = View.VISIBLE

                binding.leftIconImageView.visibility = View.VISIBLE
                // Removing before adding leaves exactly one registration when FOCUSED is entered
                // again without leaving it.
                binding.searchEditText.removeTextChangedListener(searchTextWatcher)
                binding.searchEditText.addTextChangedListener(searchTextWatcher)
                // MarginLayoutParams values are pixels. Focused uses left margins of 50 and 70,
                // and unfocused uses -45 and -35, which shift both views left.
                binding.searchEditText.setMargins(50, 0, 0, 0)
                binding.leftIconImageView.setMargins(70, 0, 0, 0)
                binding.clearSearchImageButton.visibility = View.VISIBLE
                binding.rightIconContainer.visibility = View.GONE
                binding.searchText.visibility = View.GONE

                binding.tornadoImageButton.visibility = View.GONE
                // useRightIcon picks which arrow drawable is shown while the field is focused.
                val arrowImage = if (useRightIcon) R.drawable.right_enabled else R.drawable.left_enabled
                binding.leftIconImageView.setImageResource(arrowImage)
                binding.leftIconImageView.setEnabled(true)
                binding.toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                binding.searchEditText.hint = ""
            }
            Mode.NON_FOCUSED -> {
                Log.d("Mode:","Non Focused")
                val text = mainViewModel.currentText()
                // When the current text contains "tpinbrowser", the field and left icon are hidden
                // and the bar turns transparent. Any other text, or null, shows the shield icon on
                // the primary color.
                if(text !=  null && text.contains("tpinbrowser")){
                    binding.searchEditText.visibility = View.GONE
                    mainViewModel.searchVisible.value = false
                    binding.leftIconImageView.visibility = View.GONE
                    binding.toolbar.setBackgroundColor(resources.getColor(android.R.color.transparent))
                }else{
                    binding.leftIconImageView.visibility = View.VISIBLE
                    binding.leftIconImageView.setImageResource(R.drawable.shield_green)
                    binding.toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
                }
                // searchVisible ends up false whichever branch ran above.
                mainViewModel.searchVisible.value = false
                fragmentsEvents.setNavigationVisible(true)

                headerSelectedGradientView.visibility = View.GONE

                binding.reloadImageButton.visibility = View.GONE
                binding.rightIconContainer.visibility = View.VISIBLE
                binding.tornadoImageButton.visibility = View.VISIBLE
                binding.searchEditText.hint = ""
                // hideKeyboard also clears focus from the edit text.
                hideKeyboard()
                binding.searchEditText.setMargins(-45, 0, 0, 0)
                binding.leftIconImageView.setMargins(-35, 0, 0, 0)
            }
        }
    }

    fun hideSearchField(){
        mainViewModel.searchVisible.value = false
        binding.searchEditText.visibility = View.GONE
    }
    /**
     * The field becomes VISIBLE whatever the argument is. Only the view model flag follows
     * isVisible.
     */
    fun setEditTextVisible(isVisible: Boolean) {
        mainViewModel.searchVisible.value = isVisible
        binding.searchEditText.visibility = View.VISIBLE
    }

    fun clearText() {
        binding.searchEditText.text?.clear()
    }

    fun hideKeyboard(){
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flags of 0 hide the keyboard with no extra conditions, using the window token of the
        // edit text.
        imm.hideSoftInputFromWindow(binding.searchEditText.getApplicationWindowToken(), 0)
        binding.searchEditText.clearFocus()
    }
    fun isEditTextFocused() : Boolean {
        return  binding.searchEditText.isFocused
    }

    fun showSearchField(){
        binding.searchEditText.visibility = View.VISIBLE
    }

    /**
     * Casts the existing params, so it throws ClassCastException when the parent does not supply
     * MarginLayoutParams. Assigning layoutParams back makes the view lay itself out again.
     */
    fun View.setMargins(l: Int, t: Int, r: Int, b: Int) {
        val params = (layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(l, t, r, b)
        }
        layoutParams = params
    }

    /**
     * Loads the shield image and the focused margins but leaves the icon hidden.
     */
    fun setShieldLayout(){
        binding.leftIconImageView.visibility = View.GONE
        binding.leftIconImageView.setImageResource(R.drawable.shield_green)
        binding.searchEditText.setMargins(50, 0, 0, 0)
        binding.leftIconImageView.setMargins(70, 0, 0, 0)
    }
    /**
     * Shows the left icon again and reapplies icon, margins and reload button for the stored mode.
     * It does not touch field visibility, the watcher or the view model.
     */
    fun updateLayoutForMode(){
        binding.leftIconImageView.visibility = View.VISIBLE
        if(mode == Mode.NON_FOCUSED){
            binding.leftIconImageView.setImageResource(R.drawable.shield_green)
            binding.searchEditText.setMargins(-45, 0, 0, 0)
            binding.leftIconImageView.setMargins(-35, 0, 0, 0)
            binding.reloadImageButton.visibility = View.GONE
        }else{
            binding.reloadImageButton.visibility = View.VISIBLE
            val arrowImage = if (useRightIcon) R.drawable.right_enabled else R.drawable.left_enabled
            binding.leftIconImageView.setImageResource(arrowImage)
            binding.searchEditText.setMargins(50, 0, 0, 0)
            binding.leftIconImageView.setMargins(70, 0, 0, 0)

        }
    }

    /**
     *  If {@param query} is not empty it is taken as the value for
     *  {@param binding.searchEditText}.
     *
     *  Otherwise the current text of the latest {@param mainViewModel.searchResult()}
     *  is taken. In both cases the field is cleared instead when the value is the
     *  same as the current one. Nothing happens when there is no search result.
     *
     *  @param query The given query.
     */
    fun applySearchQuery(query: String?) {
        // For example, query "abc" becomes SpannedString("abc"), while a null or empty query takes
        // the result's text value. A null value is passed on to isSameAsCurrent and setText as it
        // is.
        mainViewModel.searchResult()?.let { searchResult ->
            val urlToSet = when {
                query.isNullOrEmpty() -> {
                    searchResult.text().value as Spanned?
                }
                else -> SpannedString(query)
            }

            if (mainViewModel.isSameAsCurrent(urlToSet)) {
                binding.searchEditText.setText("")
            } else {
                binding.searchEditText.setText(urlToSet)
            }
        }
    }

    fun setHint(text : String) {
        binding.searchEditText.hint = text
    }

    fun setText(text: String) {
        binding.searchEditText.setText(text)
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
