/*
 * A vertical bookmarks list. Construction sets a linear layout manager and, on API 23 and later, a
 * bottom scroll indicator. setViewModel copies the view model's bookmarks into the attached
 * BookmarksAdapter and rebinds every row.
 */
package com.sylemex.main.view.bookmarks

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sylemex.main.viewmodel.bookmarks.BookmarksAdapter
import com.sylemex.main.viewmodel.bookmarks.BookmarksViewModel

/**
 * The recycle bookmarks view
 */
class BookmarksView(context: Context, attributesSet: AttributeSet) :
    RecyclerView(context, attributesSet) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollIndicators = View.SCROLL_INDICATOR_BOTTOM
        }
        layoutManager = LinearLayoutManager(context)
    }

    fun setViewModel(viewModel: BookmarksViewModel) {
        // The cast throws unless a BookmarksAdapter is already set, so the adapter must be
        // attached first.
        val adapter = adapter as BookmarksAdapter

        adapter.bookmarks = viewModel.getBookmarks()
        adapter.notifyDataSetChanged()
    }
}
