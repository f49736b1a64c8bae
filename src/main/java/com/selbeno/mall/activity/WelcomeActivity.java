/*
 * Shows the first-run welcome pager, then hands off to PortalActivity. Until the server responds,
 * the pager shows three bundled images. When the welcome-page request returns, the adapter is
 * replaced by one built from the returned image URLs. Each page then loads its image
 * asynchronously with Ion and falls back to the bundled image at the same position. The last page
 * carries a button that opens PortalActivity and finishes this screen.
 */
package com.selbeno.mall.activity;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.selbeno.app.R;

import com.selbeno.mall.activity.base.BaseActivity;
import com.selbeno.mall.api.AbstractApiCallBack;
import com.selbeno.mall.entity.JsonModel;
import com.selbeno.mall.preferences.Preferences;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	/**
	 * Bundled pages are used before the server answers, when it returns no URLs, and as per-page
	 * fallbacks.
	 */
	private static final int[] DEFAULT_IMAGE_IDS = { R.drawable.andwel1,
			R.drawable.andwel2, R.drawable.andwel3 };
	private ViewPager welcomePager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		Preferences prefs = Preferences.getPreferences(this);
		// A missing flag counts as a first launch, because the default passed here is true.
		boolean firstTime = prefs.getPreferences().getBoolean("first_time",
				true);
		if (!firstTime) {
			openActivity(PortalActivity.class);
			finish();
		}

		welcomePager = (ViewPager) findViewById(R.id.welcome_pager);
		welcomePager.setAdapter(new WelcomePagerAdapter(DEFAULT_IMAGE_IDS));

		MobclickAgent.updateOnlineConfig(this);

		getApiService().getWelcomePage(new AbstractApiCallBack<JSONObject>() {

			@Override
			public void failed(int code, String message) {

			}

			@Override
			public void loadDataCompleted(JsonModel<JSONObject> result) {
				try {
					JSONArray array = result.getT().optJSONArray("data");
					// One slot is made per returned item. An absent data array makes
					// array.length() throw, which the catch handles, and the bundled pages stay.
					String[] imgpaths = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						if (!jsonObject.optString("img_url").equals("")) {

							imgpaths[i] = jsonObject.optString("img_url");
						}
					}
					// Replacing the adapter rebuilds every page; a zero-length array makes
					// getCount fall back to the bundled images.
					welcomePager
							.setAdapter(new WelcomePagerAdapter(imgpaths));

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	private class WelcomePagerAdapter extends PagerAdapter {
		private String[] imgpaths;
		private int[] defaultImageIds;

		public WelcomePagerAdapter(int[] defaultImageIds) {
			this.defaultImageIds = defaultImageIds;
		}

		public WelcomePagerAdapter(String[] imgpaths) {
			this(DEFAULT_IMAGE_IDS);
			this.imgpaths = imgpaths;
		}

		@Override
		public int getCount() {
			// For example, five URLs give five pages, while a null or empty array gives three.
			return imgpaths != null && imgpaths.length > 0 ? imgpaths.length
					: defaultImageIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object for each page is the layout that instantiateItem returns, so a page
			// matches only its own view.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same layout that instantiateItem added.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = new RelativeLayout(WelcomeActivity.this);
			try {
				layout.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

				// URL pages start with no background and get one only when the Ion callback runs.
				if (imgpaths != null && imgpaths.length > 0) {
					Builders.Any.B loadBuilder = Ion.with(WelcomeActivity.this).load(
							imgpaths[position]);
					if (loadBuilder != null) {
						// Ion delivers bitmaps on the main thread, so waiting here with get() never ends.
						Ion.with(WelcomeActivity.this)
								.load(imgpaths[position]).withBitmap()
								.asBitmap().setCallback(new FutureCallback<Bitmap>() {
							@Override
							public void onCompleted(Exception e, Bitmap bitmap) {
						if (bitmap != null) {
							BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
							layout.setBackgroundDrawable(bitmapDrawable);
						} else if (position < defaultImageIds.length) {
							// A failed load or a null slot shows the bundled image of that page.
							layout.setBackgroundResource(defaultImageIds[position]);
						}
							}
						});
					} else {
						layout.setBackgroundResource(defaultImageIds[position]);
					}
				} else {
					// Reached only when there are no URLs, so getCount equals the number of
					// bundled images and position is in range.
					layout.setBackgroundResource(defaultImageIds[position]);
				}

				// Only the last page by the current count gets the button; with three bundled
				// pages that is position 2.
				if (position == (getCount() - 1)) {
					Button button = new Button(WelcomeActivity.this);
					button.setText("立即体验");
					button.setTextSize(22);
					button.setPadding(48, 20, 48, 20);
					ColorStateList csl = getResources().getColorStateList(
							R.color.experience_color);
					button.setTextColor(csl);
					button.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.experience));
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.bottomMargin = 50;
					layout.addView(button, layoutParams);

					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openActivity(PortalActivity.class);
							finish();
						}
					});
				}

				// The layout is both added to the container and returned as the page's key object.
				container.addView(layout);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return layout;
		}

	}
}
