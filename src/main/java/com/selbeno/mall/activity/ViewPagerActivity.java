/*
 * Shows a full-screen, swipeable gallery of images given by URL, opened at a chosen page. Callers
 * use the static startActivity, which packs the URL array and start index into extras. onCreate
 * reads these back and hands them, with a one-second fade-in animation, to ImagePagerAdapter.
 */
package com.selbeno.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.selbeno.mall.adapter.ImagePagerAdapter;
import com.selbeno.mall.view.HackyViewPager;

public class ViewPagerActivity extends Activity {
 
    private ViewPager mViewPager;
 
    
    public static void startActivity(Context context,String[] urls, int pos) {
        Intent intent = new Intent();
        intent.setClass(context, ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("urls", urls);
        bundle.putInt("tab_pos", pos);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        mViewPager = new HackyViewPager(this);
        // The pager itself is the whole content view; no layout file is inflated.
        setContentView(mViewPager);
      
        mViewPager.setBackgroundColor(getResources().getColor(android.R.color.black));
        
        // Relies on the extras that startActivity sets; if the activity is started with no extras,
        // getExtras returns null and this line throws.
        String[] urls = getIntent().getExtras().getStringArray("urls");
        int pos = getIntent().getExtras().getInt("tab_pos");
 
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        // Alpha runs from 0 to 1 over 1000 ms, slowing toward the end.
        fadeIn.setDuration(1000);
 
        // Set the pager with an adapter
        mViewPager.setAdapter(new ImagePagerAdapter(urls, getLayoutInflater(), fadeIn, this,pos));
 
        // Set the current item based on the extra passed in to this activity
        mViewPager.setCurrentItem(pos);
 
        
    }
 
}
