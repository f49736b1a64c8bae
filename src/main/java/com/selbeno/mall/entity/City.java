/*
 * Province or city node with its child list, sent through a Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order (id, name, children), because the Parcel
 * stores values without names.
 */
package com.selbeno.mall.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 省或城市：id、名称和下一级城市列表，放在 Bundle 里传给 LocationFragment。
 */
public class City implements Parcelable {

	private String id;
	private String name;
	private ArrayList<City> children;

	public City() {
	}

	private City(Parcel in) {
		id = in.readString();
		name = in.readString();
		// Reads the children recursively with the same CREATOR, so a nested tree round-trips; a
		// null list written by writeTypedList comes back as null.
		children = in.createTypedArrayList(CREATOR);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<City> getChildren() {
		return children;
	}
	public void setChildren(ArrayList<City> children) {
		this.children = children;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeTypedList(children);
	}

	public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
		@Override
		public City createFromParcel(Parcel in) {
			return new City(in);
		}

		@Override
		public City[] newArray(int size) {
			return new City[size];
		}
	};
}
