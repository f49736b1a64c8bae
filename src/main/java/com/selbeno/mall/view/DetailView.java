package com.selbeno.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 商品详情的上下两屏：第一个子控件是上屏（header），第二个是下屏（footer）。
 * 上屏滚到底再上拉显示下屏，下屏在顶部再下拉回到上屏。
 */
public class DetailView extends ViewGroup {

	public static final int SCREEN_HEADER = 11;
	public static final int SCREEN_FOOTER = 12;

	private int mScreen = SCREEN_HEADER;
	private OnPullListener mPullListener;
	private OnPageChangedListener mPageListener;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private float mDownY;
	private float mLastY;

	public DetailView(Context context) {
		this(context, null);
	}

	public DetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPullListener(OnPullListener listener) {
		mPullListener = listener;
	}

	public void setOnContentChangeListener(OnPageChangedListener listener) {
		mPageListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// 每屏与本控件一样大
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, i * height, r - l, (i + 1) * height);
		}
		if (mScroller.isFinished()) {
			scrollTo(0, mScreen == SCREEN_FOOTER ? height : 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mLastY = mDownY;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (mPullListener == null || Math.abs(dy) < mTouchSlop) {
				break;
			}
			// 上屏到底后上拉，或下屏在顶部时下拉，由本控件接管
			if ((mScreen == SCREEN_HEADER && dy < 0 && mPullListener.headerFootReached(ev))
					|| (mScreen == SCREEN_FOOTER && dy > 0 && mPullListener.footerHeadReached(ev))) {
				mLastY = ev.getY();
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mLastY = mDownY;
			break;
		case MotionEvent.ACTION_MOVE:
			int y = (int) (getScrollY() - (event.getY() - mLastY));
			mLastY = event.getY();
			scrollTo(0, Math.max(0, Math.min(height, y)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 拖过五分之一屏就翻屏，否则回弹
			int base = mScreen == SCREEN_FOOTER ? height : 0;
			if (Math.abs(getScrollY() - base) > height / 5) {
				scrollToScreen(mScreen == SCREEN_HEADER ? SCREEN_FOOTER : SCREEN_HEADER);
			} else {
				scrollToScreen(mScreen);
			}
			break;
		}
		return true;
	}

	/**
	 * 切换到下屏（true）或上屏（false）；已在该屏、无处可滚时返回true（如返回键时可直接关闭页面）。
	 */
	public boolean startScroll(boolean toFooter) {
		int screen = toFooter ? SCREEN_FOOTER : SCREEN_HEADER;
		if (mScreen == screen) {
			return true;
		}
		scrollToScreen(screen);
		return false;
	}

	private void scrollToScreen(int screen) {
		int target = screen == SCREEN_FOOTER ? getHeight() : 0;
		mScroller.abortAnimation();
		mScroller.startScroll(0, getScrollY(), 0, target - getScrollY(), 400);
		invalidate();
		if (screen != mScreen) {
			mScreen = screen;
			if (mPageListener != null) {
				mPageListener.onPageChanged(screen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public interface OnPullListener {
		/** 上屏是否已滚到底 */
		boolean headerFootReached(MotionEvent event);

		/** 下屏是否在顶部 */
		boolean footerHeadReached(MotionEvent event);
	}

	public interface OnPageChangedListener {
		/** 11 上屏，12 下屏 */
		void onPageChanged(int page);
	}
}
