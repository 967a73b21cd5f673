/*
 * Refresh layout that stops intercepting a gesture once it drifts sideways past the system touch
 * slop, so horizontally scrolling children keep it, while vertical pulls still reach the normal
 * refresh handling.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout
{
	private int mTouchSlop;
	private float mPrevX;

	public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The down position is the baseline for every later move of this gesture.
				mPrevX = ev.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				float eventX = ev.getX();
				float xDiff = Math.abs(eventX - mPrevX);

				// Horizontal movements are left to the children
				if (xDiff > mTouchSlop)
				{
					return false;
				}
		}

		return super.onInterceptTouchEvent(ev);
	}

}
