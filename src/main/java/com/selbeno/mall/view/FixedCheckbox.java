/*
 * CheckBox that widens its left compound padding on older platform versions so the text starts
 * after the check image.
 */
package com.selbeno.mall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import cn.com.selbeno.app.R;

public class FixedCheckbox extends CheckBox {

    public FixedCheckbox(android.content.Context context,AttributeSet attrs)
    {
    	super(context, attrs);
    }
    public FixedCheckbox(Context context) {
		super(context);
	}
    public FixedCheckbox(android.content.Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
 
    /**
     * Below API 17 the intrinsic width of addr_check_bg is added to the padding CheckBox reports,
     * so 10 plus a 40-pixel image gives 50. From 17 on, the inherited value is returned unchanged.
     */
    public int getCompoundPaddingLeft(){
        int autoImageWidth = super.getCompoundPaddingLeft();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	Drawable leftDrawable = getResources().getDrawable(R.drawable.addr_check_bg);
	     	autoImageWidth += leftDrawable != null ? leftDrawable.getIntrinsicWidth():0;
        }
    	return autoImageWidth;
    }
    
}
