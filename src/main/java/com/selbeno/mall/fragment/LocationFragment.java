/*
 * Runs a two-level pick whose result comes back as province and city extras to the calling
 * activity. Each instance lists the City objects passed as DATAS; the level is judged by the
 * fragment manager's back stack, not by the arguments. With an empty back stack, a tap pushes a
 * new instance holding the tapped item's children and a PARENT pair of its id and name; with any
 * entry on the stack, a tap ends the activity with the saved parent and the tapped item.
 */
package com.selbeno.mall.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.selbeno.app.R;

import com.selbeno.mall.entity.City;
import com.github.kevinsawicki.wishlist.SingleTypeAdapter;

import java.util.List;

public class LocationFragment extends Fragment {
	private ListView mCitiesListView;
	/**
	 * Parent id and name from PARENT, or null when the argument is absent; read for the result
	 * extras and to strip row icons.
	 */
	private String[] mParent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRootView = inflater.inflate(R.layout.fragment_location,
				container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCitiesListView = (ListView) view.findViewById(R.id.list_view);
		initListView();
	}

	private void initListView() {

		List<City> cities = getArguments().getParcelableArrayList(
				"DATAS");
		mParent = getArguments().getStringArray("PARENT");

		final CityAdapter cityAdapter = new CityAdapter(getActivity(),
				R.layout.list_item_city);
		cityAdapter.setItems(cities);
		mCitiesListView.setAdapter(cityAdapter);

		mCitiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {

						FragmentManager fm = getFragmentManager();
						// Back stack depth stands in for the level: zero means the first list.
						int backStackCount = fm.getBackStackEntryCount();

						if (backStackCount < 1) {
							Bundle arguments = new Bundle();
							arguments
									.putParcelableArrayList(
											"DATAS",
											cityAdapter
													.getItem(position)
													.getChildren());
							// Order matters: the child reads index 0 as the id and 1 as the name.
							String[] parent={cityAdapter.getItem(position).getId(),cityAdapter.getItem(position).getName()};
							arguments
									.putStringArray(
											"PARENT",parent);

							Fragment mLocationFragment = new LocationFragment();
							mLocationFragment.setArguments(arguments);

							FragmentTransaction transaction = getActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							transaction.setCustomAnimations(R.anim.enter,
									R.anim.exit, R.anim.pop_enter,
									R.anim.pop_exit);
							// Added to the back stack so Back returns to the first list, and so
							// the new fragment's taps see a depth of one and finish.
							transaction
									.replace(R.id.frame_layout,
											mLocationFragment, "children")
									.addToBackStack(null).commit();

						} else {
							Intent intent = new Intent();
							intent.putExtra("province_id", mParent[0]);
							intent.putExtra("province_name", mParent[1]);
							intent.putExtra("city_id", cityAdapter.getItem(position).getId());
							intent.putExtra("city_name", cityAdapter.getItem(position).getName());
							
							// Result code 2000 carries province_id, province_name, city_id and
							// city_name; the caller must check for that code.
							getActivity().setResult(2000, intent);
							getActivity().finish();
						}
					}
				});

	}

	class CityAdapter extends SingleTypeAdapter<City> {

		public CityAdapter(Activity activity, int layoutResourceId) {
			super(activity, layoutResourceId);
		}

		@Override
		protected int[] getChildViewIds() {
			return new int[] { R.id.name };
		}

		@Override
		protected void update(int position, City item) {
			setText(0, item.getName());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view= super.getView(position, convertView, parent);
			
			// Rows lose their side icons only when a parent is set, that is in the second list;
			// without PARENT the layout's icons stay.
			if (LocationFragment.this.mParent!=null) {
				TextView nameView= (TextView) view.findViewById(R.id.name);
				nameView.setCompoundDrawables(null, null, null, null);
			}
			
			return view;
		}

	}

}
