/*
 * A vertical LinearLayout created from a context and layout attributes, which also declares the
 * callback contract for removing or selecting a suggestion string.
 */
package com.sylemex.main.view.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Intrinsics;

public final class SuggestionsView extends LinearLayout {
  public static final int DEFAULT_INDEX = 0;

  public SuggestionsView(Context context, AttributeSet attributesSet) {
    super(context, attributesSet);
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(attributesSet, "attributesSet");

    // Set after the superclass constructor, so this vertical orientation replaces any orientation
    // given in the layout attributes.
    this.setOrientation(LinearLayout.VERTICAL);
  }

  public interface SuggestionListener {
    void onSuggestionRemoved(String suggestion);

    void onSuggestionSelected(String suggestion);
  }
}
