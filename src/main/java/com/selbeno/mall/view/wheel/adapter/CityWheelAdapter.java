/*
 * Shows the keys of an ordered map as wheel items; each key is a city mapped to its region list,
 * and only the key names are displayed.
 */
package com.selbeno.mall.view.wheel.adapter;

import android.content.Context;

import com.selbeno.mall.entity.Region;
import com.selbeno.mall.widget.time.WheelAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CityWheelAdapter implements WheelAdapter {
	private int mMax;
	private LinkedHashMap<Region, ArrayList<Region>> mCities;

	public CityWheelAdapter(Context context,
			LinkedHashMap<Region, ArrayList<Region>> cities, int max) {
		mCities = cities;
		mMax = max;
	}

	@Override
	public String getItem(int index) {
		// Walks the entries in insertion order, counting up to index, so a lookup takes index
		// steps. An index at or past the size yields null.
		if (mCities.size() > index) {
			int j = 0;
			for (Map.Entry<Region, ArrayList<Region>> entryC : mCities.entrySet()) {
				if (index == j) {
					return entryC.getKey().getName();
				}
				j++;
			}
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return mCities != null ? mCities.size() : 0;
	}

	@Override
	public int getMaximumLength() {
		// There is no clamp here, so a max of 4 returns 8.
		return mMax * 2;
	}

}
