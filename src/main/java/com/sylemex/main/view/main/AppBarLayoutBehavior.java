package com.sylemex.main.view.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import kotlin.jvm.internal.Intrinsics;

/**
 * <p>Behavior for the {@link AppBarLayout}.</p>
 * <p>
 * This {@link AppBarLayout.Behavior} variant is used to control the scroll ability of the
 * {@link AppBarLayout}. Nested scrolling only starts while {@link #nestedScrollEnabled} is set.
 * </p>
 */
public final class AppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Enable/Disable nested scroll.
     */
    public boolean nestedScrollEnabled;

    /**
     * CoordinatorLayout uses this constructor when the behavior is named in a layout attribute.
     * nestedScrollEnabled starts false, so scrolling stays off until a caller sets it.
     */
    public AppBarLayoutBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AppBarLayoutBehavior() {
        super();
    }

    /**
     * Returning false keeps the app bar from reacting to this gesture. The flag is checked only
     * when a nested scroll starts, so changing it mid-gesture has no effect until the next one.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
            View directTargetChild, View target, int nestedScrollAxes, int type) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(child, "child");
        Intrinsics.checkNotNullParameter(directTargetChild, "directTargetChild");
        Intrinsics.checkNotNullParameter(target, "target");

        return nestedScrollEnabled &&
                super.onStartNestedScroll(parent, child, directTargetChild, target,
                        nestedScrollAxes, type);
    }

}
