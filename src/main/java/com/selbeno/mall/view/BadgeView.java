package com.selbeno.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：显示在目标控件角上的小红圈数字。构造时把目标包进一个FrameLayout，角标叠在目标上。
 */
public class BadgeView extends TextView {

	private int mPosition = 2;

	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xFFE5004F);
		bg.setCornerRadius(9 * density);
		setBackgroundDrawable(bg);
		setHeight((int) (18 * density));
		setVisibility(View.GONE);

		// 用FrameLayout替换目标在父控件中的位置
		if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this);
		}
		applyPosition();
	}

	/**
	 * 角标位置：1 左上，2 右上，3 左下，4 右下，其他 居中
	 */
	public void setBadgePosition(int position) {
		mPosition = position;
		applyPosition();
	}

	private void applyPosition() {
		int gravity;
		switch (mPosition) {
		case 1:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 2:
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case 3:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		default:
			gravity = Gravity.CENTER;
			break;
		}
		int margin = (int) (4 * getResources().getDisplayMetrics().density);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
