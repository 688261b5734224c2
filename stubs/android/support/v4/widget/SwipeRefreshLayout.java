/*
 * Stand-in for the support library's SwipeRefreshLayout, which no registry here serves and which
 * has no platform twin: a FrameLayout that calls onRefresh when its list, already at its top, is
 * pulled down, and counts as refreshing until setRefreshing(false). It draws no spinner.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float startY = -1;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * Colors are ignored here; the support library's SwipeRefreshLayout tints its spinner with
	 * them.
	 */
	public void setColorSchemeColors(int... colors) {
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startY >= 0 && !refreshing
				&& ev.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& !getChildAt(0).canScrollVertically(-1)) {
			startY = -1;
			refreshing = true;
			if (listener != null) {
				listener.onRefresh();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		onInterceptTouchEvent(ev);
		return true;
	}
}
