/*
 * A vertical list of custom headers. Construction sets a linear layout manager and, on API 23 and
 * later, a bottom scroll indicator. setViewModel hands the view model's customHeaders to the
 * attached CustomHeadersAdapter and rebinds every row.
 */
package com.sylemex.main.view.headers

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylemex.main.viewmodel.customheaders.CustomHeadersViewModel
import com.sylemex.main.viewmodel.headers.CustomHeadersAdapter

class CustomHeadersView(context: Context, attributesSet: AttributeSet) :
    RecyclerView(context, attributesSet) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollIndicators = View.SCROLL_INDICATOR_BOTTOM
        }
        layoutManager = LinearLayoutManager(context)
    }

    fun setViewModel(viewModel: CustomHeadersViewModel) {
        // The cast throws unless a CustomHeadersAdapter is already set, so the adapter must be
        // attached first.
        val adapter = adapter as CustomHeadersAdapter
        adapter.customHeaders = viewModel.customHeaders
        adapter.notifyDataSetChanged()
    }
}
