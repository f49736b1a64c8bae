/*
 * Shows one pager page per URL. Each page is inflated from item_pager_image, and Ion loads the
 * image into it asynchronously. When loading ends, the page's progress indicator is hidden. mPos
 * marks the page opened first, the only one that gets the passed fade-in animation.
 */
package com.selbeno.mall.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.com.selbeno.app.R;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * 看大图：每个地址一页，用Ion加载原图，加载完隐藏进度圈。
 */
public class ImagePagerAdapter extends PagerAdapter {

	private String[] mUrls;
	private LayoutInflater mInflater;
	private Animation mFadeIn;
	private Context mContext;
	/**
	 * Index of the page that gets mFadeIn.
	 */
	private int mPos;

	public ImagePagerAdapter(String[] urls, LayoutInflater inflater, Animation fadeIn, Context context, int pos) {
		this.mUrls = urls;
		this.mInflater = inflater;
		this.mFadeIn = fadeIn;
		this.mContext = context;
		this.mPos = pos;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View page = mInflater.inflate(R.layout.item_pager_image, container, false);
		ImageView imageView = (ImageView) page.findViewById(R.id.image);
		// 打开的那一页用传入的动画淡入，其余用Ion默认的淡入
		Ion.with(mContext).load(mUrls[position]).withBitmap()
				.animateIn(position == mPos ? mFadeIn : null)
				.intoImageView(imageView).setCallback(new FutureCallback<ImageView>() {
					@Override
					public void onCompleted(Exception e, ImageView result) {
						// This runs on success and on failure (then e is non-null), so the
						// indicator never stays visible once loading ends.
						page.findViewById(R.id.loading).setVisibility(View.GONE);
					}
				});
		// The page itself is returned, and isViewFromObject relies on that identity.
		container.addView(page, 0);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		// A null URL array gives zero pages.
		return mUrls == null ? 0 : mUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object from instantiateItem is the page view itself, so a direct comparison is
		// enough.
		return view.equals(object);
	}
}
