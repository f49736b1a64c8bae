/*
 * Moves a body view along Y, always clamped between hidePosition and 0. Two inputs drive it:
 * finger drags reported by a GestureDetector shift the body by the drag distance, and list scroll
 * callbacks snap it fully hidden or fully shown whenever the first visible item changes.
 * mLastFirstItem carries the previous first visible item from one scroll callback to the next.
 */
package com.selbeno.mall.fragment.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 首页列表的快速返回：列表向上滚动时把主体(body)上移，最多到 hidePosition(负数)；向下滚动时移回。
 * 既是列表触摸的手势监听，也是列表的 OnScrollListener。
 */
public class QuickReturnOnGestureListener extends GestureDetector.SimpleOnGestureListener
		implements AbsListView.OnScrollListener {

	private View mBody;
	private PullToRefreshListView mList;
	private int mHidePosition;
	private int mLastFirstItem;

	public QuickReturnOnGestureListener(View body, PullToRefreshListView list, int hidePosition) {
		mBody = body;
		mList = list;
		mHidePosition = hidePosition;
	}

	/**
	 * 手指拖动：主体跟着移动(手指上移 distanceY 为正)，刷新中不动
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mList.isRefreshing()) {
			// Example: with a translation of -20 and a 15 px upward drag (distanceY 15), the
			// target is -35, which moveTo then clamps.
			moveTo(mBody.getTranslationY() - distanceY);
		}
		// Returning false reports the event as not handled to whatever passed it to the
		// GestureDetector.
		return false;
	}

	/**
	 * 列表滚动：第一项往后走是向上滚动，收起主体；往前走是向下滚动，放回主体
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The body moves only when the first visible item changes; scrolling within the same item
		// leaves it where the drag put it.
		if (firstVisibleItem > mLastFirstItem) {
			moveTo(mHidePosition);
		} else if (firstVisibleItem < mLastFirstItem) {
			moveTo(0);
		}
		// Saved for the next callback; it starts at 0.
		mLastFirstItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void moveTo(float y) {
		// Clamp example: with hidePosition -120, y = -150 becomes -120 and y = 30 becomes 0.
		mBody.setTranslationY(Math.max(mHidePosition, Math.min(0, y)));
	}
}
