package com.selbeno.mall.view.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单(behind)在下层，内容(above)在上层。打开时把内容移到一边露出菜单，
 * 内容留出 behindOffset 的宽度，点它关闭菜单。只由 toggle/showMenu/showContent 开关，不支持拖动。
 */
public class SlidingMenu extends FrameLayout {

	/** 菜单在左边 */
	public static final int LEFT = 0;
	/** 菜单在右边 */
	public static final int RIGHT = 1;
	/** 内容上不能拖动打开菜单 */
	public static final int TOUCHMODE_NONE = 2;

	private static final int DURATION = 250;

	private FrameLayout mBehind;
	private FrameLayout mContent;
	private View mShadow;
	private int mMode = LEFT;
	private int mBehindOffset;
	private int mShadowWidth;
	private float mBehindScrollScale;
	private boolean mMenuShowing;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mShadow = new View(context);
		mContent = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setMode(LEFT);
	}

	public void setContent(View view) {
		mContent.removeAllViews();
		mContent.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setMode(int mode) {
		mMode = mode;
		int gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
		((LayoutParams) mBehind.getLayoutParams()).gravity = gravity;
		((LayoutParams) mShadow.getLayoutParams()).gravity = gravity;
		requestLayout();
		setOpenAmount(mMenuShowing ? getMenuWidth() : 0);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		mShadow.setBackgroundResource(resId);
	}

	/**
	 * 菜单打开时内容露出的宽度
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/**
	 * 菜单随内容移动的比例，0 表示菜单不动
	 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		setOpenAmount(mMenuShowing ? getMenuWidth() : 0);
	}

	/**
	 * 不支持拖动，各种模式都只能由代码开关菜单
	 */
	public void setTouchModeAbove(int mode) {
	}

	public void toggle(boolean animate) {
		show(!mMenuShowing, animate);
	}

	public void showMenu() {
		show(true, true);
	}

	public void showContent() {
		show(false, true);
	}

	private void show(boolean showMenu, boolean animate) {
		mMenuShowing = showMenu;
		if (mAnimator != null) {
			mAnimator.removeAllListeners();
			mAnimator.cancel();
		}
		if (showMenu) {
			mBehind.setVisibility(View.VISIBLE);
		}
		float to = showMenu ? getMenuWidth() : 0;
		if (!animate) {
			setOpenAmount(to);
			mBehind.setVisibility(showMenu ? View.VISIBLE : View.INVISIBLE);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(Math.abs(mContent.getTranslationX()), to).setDuration(DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenAmount((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				// 关闭后隐藏菜单，免得透过内容显示
				mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
			}
		});
		mAnimator.start();
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	/**
	 * 按打开的宽度移动内容、阴影和菜单
	 */
	private void setOpenAmount(float open) {
		float sign = mMode == RIGHT ? -1 : 1;
		mContent.setTranslationX(sign * open);
		mShadow.setTranslationX(sign * (open - mShadowWidth));
		mBehind.setTranslationX(-sign * (getMenuWidth() - open) * mBehindScrollScale);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mBehind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		mShadow.getLayoutParams().width = mShadowWidth;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOpenAmount(mMenuShowing ? getMenuWidth() : 0);
	}

	/**
	 * 菜单打开时，露出的内容只用来关闭菜单：在它上面按下的手势由这里处理
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && ev.getAction() == MotionEvent.ACTION_DOWN && isOnContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing || !isOnContent(ev)) {
			return super.onTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}

	private boolean isOnContent(MotionEvent ev) {
		float left = mContent.getLeft() + mContent.getTranslationX();
		return ev.getX() >= left && ev.getX() < left + mContent.getWidth();
	}
}
