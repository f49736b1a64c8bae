/*
 * Small replacement for the wishlist library's list adapter, in the form this app calls: one row
 * layout for every item; a subclass names the row's child views in getChildViewIds() and fills
 * them in update(position, item) by their index in that array.
 */
package com.github.kevinsawicki.wishlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class SingleTypeAdapter<V> extends BaseAdapter {

	/**
	 * The child views of the row being updated, by their index in getChildViewIds().
	 */
	public static class ViewUpdater {
		private View[] views;

		public <T extends View> T getView(int index, Class<T> type) {
			return type.cast(views[index]);
		}
	}

	private final LayoutInflater inflater;
	private final int layoutId;

	/** The items shown, in order. */
	protected Object[] items = new Object[0];

	/** Bound to the row being filled while update(position, item) runs. */
	protected final ViewUpdater updater = new ViewUpdater();

	public SingleTypeAdapter(Activity activity, int layoutResourceId) {
		inflater = activity.getLayoutInflater();
		layoutId = layoutResourceId;
	}

	/** The ids of the row's child views that update uses; their order gives the indexes. */
	protected abstract int[] getChildViewIds();

	/** Fills the current row's child views (see updater) for the item at position. */
	protected abstract void update(int position, V item);

	/** A new array of first's items followed by second's. */
	protected static Object[] join(Object[] first, Object[] second) {
		Object[] joined = new Object[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	public void setItems(Collection<?> items) {
		this.items = items != null ? items.toArray() : new Object[0];
		notifyDataSetChanged();
	}

	public void setItems(Object[] items) {
		this.items = items != null ? items.clone() : new Object[0];
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public List<V> getItems() {
		return (List<V>) Arrays.asList(items);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V getItem(int position) {
		return (V) items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected TextView textView(int index) {
		return updater.getView(index, TextView.class);
	}

	protected ImageView imageView(int index) {
		return updater.getView(index, ImageView.class);
	}

	protected TextView setText(int index, CharSequence text) {
		TextView textView = textView(index);
		textView.setText(text);
		return textView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null || !(view.getTag() instanceof View[])) {
			view = inflater.inflate(layoutId, parent, false);
			int[] ids = getChildViewIds();
			View[] children = new View[ids.length];
			for (int i = 0; i < ids.length; i++) {
				children[i] = view.findViewById(ids[i]);
			}
			view.setTag(children);
		}
		updater.views = (View[]) view.getTag();
		update(position, getItem(position));
		return view;
	}
}
