/*
 * Feeds a ViewPager with banner slides, building one ImageView per page. Each view loads the slide
 * image and, when tapped, opens a screen chosen from the slide's target fields. Pages are added to
 * and removed from the container directly. The inflater's context must be a PortalActivity,
 * because it is used to open the target.
 */
package com.selbeno.mall.adapter;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.DetailActivity;
import com.selbeno.mall.activity.GoodsListActivity;
import com.selbeno.mall.activity.PortalActivity;
import com.selbeno.mall.activity.WebViewActivity;
import com.selbeno.mall.entity.SlideModel;
import com.selbeno.mall.entity.TopicModel;
import com.github.kevinsawicki.wishlist.ViewUtils;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {

	private ArrayList<SlideModel> mSlideModels;

	private LayoutInflater mInflater;

	public BannerPagerAdapter(ArrayList<SlideModel> slideModels,
			LayoutInflater inflater) {
		this.mSlideModels = slideModels;
		this.mInflater = inflater;
	}

	/**
	 * Only swaps the list reference; the pager sees a new count after notifyDataSetChanged is
	 * called.
	 */
	public void updateItem(ArrayList<SlideModel> slideModels) {
		this.mSlideModels = slideModels;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView imageView = new ImageView(mInflater.getContext());
		
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		// Images are scaled to the full screen width and 150 dp high and center-cropped, with the
		// placeholder shown until loading ends.
		Ion.with(imageView).placeholder(R.drawable.default_banner)
		.resize(container.getResources().getDisplayMetrics().widthPixels, ViewUtils.dip2px(container
				.getContext(), 150))
		.centerCrop()
		.crossfade(true)
		.load(mSlideModels.get(position).getImageUrl());

		container.addView(imageView, 0);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					MobclickAgent.onEvent(mInflater.getContext(), "HomePage_Banner_click_id");
					String url = mSlideModels.get(position).getTargetUrl();
					String title = mSlideModels.get(position).getTitle();
					Bundle bundle = new Bundle();
					// An empty targetUrl means an in-app target: if either targetId or targetGid
					// is empty, a goods list for the topic opens; if both are set, the goods
					// detail opens. A non-empty url opens in a web view, and any exception, such
					// as from a null field, is caught and printed.
					if(url.equals("")){
						String targetId = mSlideModels.get(position).getTargetId();
						String gId = mSlideModels.get(position).getTargetGid();
						if(targetId.equals("") || gId.equals("")) {
							TopicModel topicModel = new TopicModel();
							topicModel.setTopicId(targetId);
							topicModel.setTitle(title);
							bundle.putParcelable("topic_key", topicModel);
							((PortalActivity)mInflater.getContext()).openActivity(GoodsListActivity.class, bundle);
						} else {
							bundle.putString("topic_id",targetId);
							bundle.putString("goods_id", gId);
							bundle.putString("title", title);
							((PortalActivity)mInflater.getContext()).openActivity(DetailActivity.class, bundle);
						}
					}else {
						bundle.putString("title", title);
						bundle.putString("web_url", url);
						((PortalActivity)mInflater.getContext()).openActivity(WebViewActivity.class, bundle);
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return mSlideModels.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is its own ImageView, since instantiateItem returns the view itself.
		return view.equals(object);
	}
}
