package nu.draranor.inbrowser.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This is a class to create a black layer over the site whenever a dialog is open.
 *
 */
public abstract class DimOverlay {

    public abstract void dim(final RelativeLayout layout, boolean enable);

    /**
     * Below API 11 the returned overlay does nothing, since setAlpha used by the other one needs
     * API 11.
     */
    public static DimOverlay getInstance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombDimOverlay();
        } else {
            return new PreHoneycombDimOverlay();
        }
    }

    /**
     * This is the class that adds the dim layer to support versions before Honeycomb (3.0)
     *
     */
    @SuppressWarnings("deprecation")
    public static class PreHoneycombDimOverlay extends DimOverlay {
        @Override
        public void dim(final RelativeLayout layout, boolean enable) {

        }
    }

    /**
     * This set the Honeycomb dialog dim layer and handles the touch on it.
     *
     *
     */
    public static class HoneycombDimOverlay extends DimOverlay {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void dim(final RelativeLayout layout, boolean enable) {
            //Use try and catch incase not all dims are used to be removed
            try {
                // The child at index 1, just above the content at index 0, is taken to be the dim
                // view. It is removed first so that repeated calls never stack layers, and so that
                // a call with enable false clears the dim.
                layout.removeViewAt(1);
            } catch (NullPointerException e) {
            }

            if (!enable) {
                return;
            }

            View dim = new View(layout.getContext());
            dim.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            dim.setBackgroundColor(layout.getResources().getColor(android.R.color.black));
            dim.setAlpha(0.70f);
            // The first touch on the dim removes it and gives focus back to the child at index 0.
            dim.setClickable(true);
            dim.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (layout != null) {
                        v.clearFocus();
                        layout.removeView(v);
                        layout.getChildAt(0).requestFocus();
                    }
                    return false;
                }
            });
            // Inserted at index 1 so the next call removes exactly this view.
            layout.addView(dim, 1);
        }
    }
}
