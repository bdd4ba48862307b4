/*
 * Lists the sector names found in AppState.scripListsBySector, sorted, and opens a
 * SectorScripFragment for the tapped sector. While this list is shown the tab bar is hidden, and
 * SectorScripFragment shows it again. Rows are drawn by the inner SectorAdapter, which reuses row
 * views through a ViewHolder kept in each view's tag.
 */
package com.rensatra.tick.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;

import java.util.Arrays;
import java.util.Set;

public class SectorFragment extends ListFragment {
	ListView listView;
	String[] sectors;

	public SectorFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_sector, container, false);
		// Hides the tab bar for the sector picker.
		ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		listView = (ListView) getActivity().findViewById(android.R.id.list);
		listView.setFastScrollEnabled(true);
		// The blank sector key is removed so no empty row is listed.
		Set<String> sectorSet = AppState.scripListsBySector.keySet();
		sectorSet.remove("");
		Object[] sectorObj = sectorSet.toArray();
		sectors = new String[sectorObj.length];
		// Turns the Object[] from toArray into a String[] for the adapter, and a non-String key
		// would throw ArrayStoreException.
		sectors = Arrays.copyOf(sectorObj, sectorObj.length, String[].class);
		// Natural String order, which is case-sensitive, so "Zinc" sorts before "auto".
		Arrays.sort(sectors);
		sectorAdapter = new SectorAdapter(getActivity(), sectors);
		setListAdapter(sectorAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String sector = (String) parent.getItemAtPosition(position);
				// Rows with an empty name do nothing when tapped.
				if (sector.length() != 0) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// The new fragment slides in from the right on entry and slides out to the
					// left when the back stack pops.
					ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
					SectorScripFragment fragment = new SectorScripFragment();
					Bundle b = new Bundle();
					b.putString("sector", sector);
					fragment.setArguments(b);
					// Added on top of realtabcontent rather than replacing it, and put on the back
					// stack so Back returns to this list.
					ft.add(R.id.realtabcontent, fragment, "SectorSub");
					ft.addToBackStack("SectorSub");
					ft.commit();
				}
			}
		});
	}

	SectorAdapter sectorAdapter;

	/**
	 * Adapter over a fixed array of sector names, where each item is the name string itself.
	 */
	private class SectorAdapter extends BaseAdapter {
		Context context;
		String[] sectorNames;

		public SectorAdapter(Context context, String[] sectorNames) {
			this.context = context;
			this.sectorNames = sectorNames;
		}

		@Override
		public int getCount() {
			return sectorNames.length;
		}

		@Override
		public Object getItem(int pos) {
			return sectorNames[pos];
		}

		@Override
		public long getItemId(int position) {
			return sectorNames[position].indexOf(position);
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated only when no recycled view is passed in, and a reused row gets
			// its holder back from the tag.
			if (v == null) {
				v = inflator.inflate(R.layout.listitem_sector, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) v.findViewById(R.id.sectorName);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.nameView.setText(sectorNames[pos]);
			return v;
		}
	}

	ViewHolder holder;

	private class ViewHolder {
		TextView nameView;

	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.appContext = getActivity();
	}
}
