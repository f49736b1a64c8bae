/*
 * Builds bottom-anchored or centred dialogs in the LocationDialog style, picking one of four
 * layouts by a string flag. Each factory call stores its new dialog in a static field shared by
 * all instances and replaces the one stored before. The focus callback reads that field, but in
 * both cases it only passes the event on to Dialog.
 */
package com.selbeno.mall.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import cn.com.selbeno.app.R;

public class CustomDialog extends Dialog {

	private static CustomDialog dialog = null;

	public CustomDialog(Context context, int theme) {
		super(context, theme);

	}

	public CustomDialog(Context context) {
		super(context);

	}
	
	/**
	 * Each recognised flag sets its layout and then writes gravity into the window's attribute
	 * object before setLayout sizes the window. A null flag throws NullPointerException at the
	 * first equals. An unrecognised flag returns a dialog with no content view.
	 */
	public static CustomDialog createLocationDialog(Context context, String flag) {
		dialog = new CustomDialog(context, R.style.LocationDialog);
		if (flag.equals("take_pic")) {
			dialog.setContentView(R.layout.dialog_takepic);  
			Window dialogWindow = dialog.getWindow();  
			WindowManager.LayoutParams lp = dialogWindow .getAttributes();  
			 lp.gravity = Gravity.BOTTOM;  
			 dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		} 
		
		if (flag.equals("dialog_logout")) {
			dialog.setContentView(R.layout.dialog_logout); 
			Window dialogWindow = dialog.getWindow();  
			WindowManager.LayoutParams lp = dialogWindow .getAttributes();  
			 lp.gravity = Gravity.BOTTOM;  
			 dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		} 
		if (flag.equals("dialog_call")) {
			dialog.setContentView(R.layout.dialog_call);
			Window dialogWindow = dialog.getWindow();  
			WindowManager.LayoutParams lp = dialogWindow .getAttributes();  
			 lp.gravity = Gravity.BOTTOM;  
			 dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		} 
		// Only the bonus layout is centred and wraps its content; the other three fill the screen
		// width at the bottom.
		if (flag.equals("dialog_bonus")) {
			dialog.setContentView(R.layout.dialog_bonus);
			Window dialogWindow = dialog.getWindow();  
			WindowManager.LayoutParams lp = dialogWindow .getAttributes();  
			 lp.gravity = Gravity.CENTER;  
			 dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		} 

		
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	
	
	  @Override  
	    public void onWindowFocusChanged(boolean hasFocus) {  
	      
	        super.onWindowFocusChanged(hasFocus);  
	          
	        if(dialog == null){  
	            return;  
	        }  
	  
	    }  


}
