package com.sylemex.main.view.downloads;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

/**
 * <p>Downloads list view.</p>
 */
public final class DownloadsView extends RecyclerView {

    public DownloadsView(Context context, AttributeSet attributesSet) {
        super(context, attributesSet);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(attributesSet, "attributesSet");

        // setScrollIndicators exists only from API 23, so older devices show no end scroll
        // indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setScrollIndicators(View.SCROLL_INDICATOR_END);
        }

        // Without a layout manager RecyclerView lays out no children. This one gives a vertical
        // list.
        setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
