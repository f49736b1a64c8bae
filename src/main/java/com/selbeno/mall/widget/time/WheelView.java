/*
 * Draws a vertical wheel of adapter strings, with the current item centred on a tinted band, and
 * changes that item as the finger drags up or down. setAdapter and setVisibleItems trigger a new
 * layout because onMeasure sizes the view from TEXT_SIZE, the row count and the adapter's longest
 * text. onDraw places rows at whole multiples of the item height around the centre, shifted by the
 * drag offset. onTouchEvent adds each move's delta to that offset, and scrollByOffset turns any
 * offset past half a row into steps through setCurrentItem, which notifies the listeners.
 * Releasing the finger zeroes the offset, so rows snap back to their slots.
 */
package com.selbeno.mall.widget.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：可见的几项以文字画出，当前项居中高亮；手指上下拖动切换当前项。
 */
public class WheelView extends View {

	/** 文字大小（像素） */
	public int TEXT_SIZE = 24;

	private static final int COLOR_TEXT = 0xFF999999;
	private static final int COLOR_CURRENT = 0xFF333333;
	private static final int COLOR_BAND = 0x22E0407A;

	/**
	 * Stays null until setAdapter is called; while it is null, onDraw paints only the band and
	 * onTouchEvent refuses every touch.
	 */
	private WheelAdapter mAdapter;
	/**
	 * setCurrentItem only accepts indexes from 0 to the adapter's count minus one.
	 */
	private int mCurrentItem = 0;
	/**
	 * Rows that share the inner height in getItemHeight, and the number of rows onMeasure asks
	 * room for.
	 */
	private int mVisibleItems = 5;
	private boolean mBold = false;
	/**
	 * Listeners are called synchronously, in the order they were added, from setCurrentItem.
	 */
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 拖动中的偏移（像素）
	private float mOffset = 0;
	/**
	 * The Y of the previous touch event, so each ACTION_MOVE adds only the distance moved since
	 * then.
	 */
	private float mLastY;

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Clears any half-finished drag, and asks for a new layout because the measured width depends
	 * on the adapter's maximum length.
	 */
	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * count must be greater than zero, because getItemHeight divides the view height by it.
	 */
	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * Only a redraw is needed: the bold flag does not affect measuring.
	 */
	public void setBold(boolean bold) {
		mBold = bold;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * 设置当前项；索引超出范围时不变。变化时通知监听者（旧索引，新索引）。
	 */
	public void setCurrentItem(int index) {
		if (mAdapter == null || index < 0 || index >= mAdapter.getItemsCount()) {
			return;
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, old, index);
			}
		}
		invalidate();
	}

	/**
	 * Integer share of the padded height per row, for example 250 px with 5 rows gives 50. Before
	 * layout the height is 0, so it falls back to two text sizes, the same per-row height that
	 * onMeasure requests.
	 */
	private int getItemHeight() {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (height > 0) {
			return height / mVisibleItems;
		}
		return TEXT_SIZE * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a maximum length of 10 with TEXT_SIZE 24 gives a width of 10*24/2 + 24 = 144
		// plus padding, and 5 rows give a height of 5*24*2 = 240 plus padding; resolveSize lets
		// the parent's measure spec override either value.
		int maxLength = mAdapter != null ? mAdapter.getMaximumLength() : 0;
		// getMaximumLength按半角计，每个约半个字宽
		int width = maxLength * TEXT_SIZE / 2 + TEXT_SIZE + getPaddingLeft() + getPaddingRight();
		int height = mVisibleItems * TEXT_SIZE * 2 + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		// Centre of the padded area; the current row and the band are centred on it.
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getWidth() / 2f;

		// 当前项的高亮条
		mPaint.setColor(COLOR_BAND);
		// Drawn before the adapter check, so an empty wheel still shows the band.
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mPaint);

		if (mAdapter == null) {
			return;
		}
		mPaint.setTextSize(TEXT_SIZE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// The ascent is negative and the descent positive, so this moves the baseline down to
		// centre the glyphs on the row's centre line; for example, an ascent of -22 and a descent
		// of 6 give +8.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		int count = mAdapter.getItemsCount();
		// Draws one extra row past each edge so rows sliding in during a drag are visible; with 5
		// visible rows half is 3, so up to 7 rows are drawn, for i from -3 to 3.
		int half = mVisibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			// Rows before the first item or after the last are left blank rather than wrapped
			// around.
			if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			boolean current = i == 0;
			mPaint.setColor(current ? COLOR_CURRENT : COLOR_TEXT);
			mPaint.setFakeBoldText(current && mBold);
			canvas.drawText(text, centerX, centerY + i * itemHeight + mOffset + baseline, mPaint);
		}
		mPaint.setFakeBoldText(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed, so other views can handle it.
		if (!isEnabled() || mAdapter == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			// Keeps a scrolling parent from taking over the vertical drag once it has started on
			// the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive while dragging down, which pulls earlier items toward the centre.
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			scrollByOffset();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 松手后回到当前项的位置
			mOffset = 0;
			invalidate();
			break;
		}
		// Every action is consumed, including unhandled ones, so the wheel keeps receiving the
		// rest of the gesture.
		return true;
	}

	/** 拖过半项即换到相邻项 */
	private void scrollByOffset() {
		int itemHeight = getItemHeight();
		int count = mAdapter.getItemsCount();
		int index = mCurrentItem;
		// Worked trace with a row height of 50 and item 3 current: an offset of +80 steps to item
		// 2 (offset 30), then to item 1 (offset -20), which rounds 1.6 rows to 2. At item 0 the
		// loop cannot run.
		while (mOffset > itemHeight / 2f && index > 0) {
			index--;
			mOffset -= itemHeight;
		}
		while (mOffset < -itemHeight / 2f && index < count - 1) {
			index++;
			mOffset += itemHeight;
		}
		// 两端不再移动
		mOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, mOffset));
		// Listeners are called only if the index actually changed.
		setCurrentItem(index);
		invalidate();
	}
}
