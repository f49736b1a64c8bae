/*
 * Shows the top-level keys of a three-level ordered region map as wheel items and ignores the
 * nested maps beneath them.
 */
package com.selbeno.mall.view.wheel.adapter;

import android.content.Context;

import com.selbeno.mall.entity.Region;
import com.selbeno.mall.widget.time.WheelAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProvinceWheelAdapter implements WheelAdapter {
	LinkedHashMap<Region, LinkedHashMap<Region, ArrayList<Region>>> mRegionMap;
	private int mMax;

	public ProvinceWheelAdapter(
			Context context,
			LinkedHashMap<Region, LinkedHashMap<Region, ArrayList<Region>>> regions,
			int max) {
		this.mRegionMap = regions;
		this.mMax = max;
	}

	@Override
	public int getItemsCount() {
		// The map must not be null, because size is called on it directly.
		return mRegionMap.size();
	}

	@Override
	public String getItem(int index) {
		// Counts through the entries in insertion order. An index at or past the size returns
		// null.
		if (mRegionMap.size() > index) {
			int i = 0;
			for (Map.Entry<Region, LinkedHashMap<Region, ArrayList<Region>>> entry : mRegionMap
					.entrySet()) {
				if (index == i) {
					return entry.getKey().getName();
				}
				i++;
			}
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Raises the stored maximum to at least 5 and keeps the new value, so a max of 3 gives 10
		// and a max of 6 gives 12.
		if (mMax < 5) {
			mMax = 5;
		}
		return mMax * 2;
	}
}
