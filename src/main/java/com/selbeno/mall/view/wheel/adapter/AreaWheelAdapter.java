/*
 * Supplies a flat list of regions to a wheel as their display names.
 */
package com.selbeno.mall.view.wheel.adapter;

import android.content.Context;

import com.selbeno.mall.entity.Region;
import com.selbeno.mall.widget.time.WheelAdapter;

import java.util.ArrayList;

public class AreaWheelAdapter implements WheelAdapter {
	private int mMax;
	private ArrayList<Region> mAreas;

	public AreaWheelAdapter(Context context, ArrayList<Region> areas, int max) {
		this.mAreas = areas;
		this.mMax = max;
	}

	@Override
	public String getItem(int index) {
		// Returns null when the list is null or index is past its end. Names longer than six
		// characters become their first six plus "...".
		String str = null;
		if (mAreas != null && mAreas.size() > index) {
			str = mAreas.get(index).getName();
			if (str != null && str.length() > 6) {
				str = str.substring(0, 6) + "...";
			}
		}
		return str;
	}

	@Override
	public int getItemsCount() {
		return mAreas != null ? mAreas.size() : 0;
	}

	@Override
	public int getMaximumLength() {
		// The stored maximum is capped at 7 permanently, so a max of 10 gives 14 and a max of 4
		// gives 8.
		if (mMax > 7) {
			mMax = 7;
		}
		return mMax * 2;
	}

}
