/*
 * Shows the change list for a newer version and starts a forced update through the Umeng update
 * agent. It expects the version and updateContent extras that SettingInfoActivity puts in its
 * bundle. It splits updateContent on commas and inflates one update_item row per piece into the
 * updateinfo container.
 */
package com.selbeno.mall.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class UpdateActivity extends BaseActivity implements OnClickListener {
	
	private LinearLayout updateinfo;
	private TextView versiontv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		((TextView)findViewById(R.id.topbar_title)).setText("系统更新");
		updateinfo = (LinearLayout)findViewById(R.id.updateinfo);
		versiontv = (TextView)findViewById(R.id.version);
		UmengUpdateAgent.setDefault();
		Bundle bundle  = getIntent().getExtras();
		
		versiontv.setText(bundle.getString("version") + "版本更新动态");
		
		// For example, "a,b" gives two rows. An empty string still gives one empty row, because
		// split returns a single empty element.
		String[] contents = bundle.getString("updateContent").split(",");
		for(int i = 0 ;i < contents.length;i++) {
			TextView view = (TextView)getLayoutInflater().inflate(R.layout.update_item, null);
			view.setText(contents[i]);
			updateinfo.addView(view);
		}
		
		
	    
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
	    {
	    case R.id.topbar_back:
	      finish();
	      break;

	    case R.id.update:
	    	UmengUpdateAgent.setDefault();
	    	UmengUpdateAgent.forceUpdate(this);
	      MobclickAgent.onEvent(this, "Update_click");
	      break;
	    
	    default:
	      break;
	    }

	}
}
