/*
 * Shows a list of market names, one TextView per row, and reuses recycled cells through a
 * TitleHolder kept in each view's tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.TitleHolder;

import java.util.ArrayList;

public class MarketAdapter extends BaseAdapter
{
	Context context;
	/**
	 * Reassigned in every getView to the holder of the cell being bound.
	 */
	TitleHolder holder = new TitleHolder();
	ArrayList<String> names;
	LayoutInflater inflater = null;
	
	public MarketAdapter(Context context, ArrayList<String> names) {
		this.context = context;
		this.names = names;
		// The inflater is looked up once here instead of on every bind.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listitem_market, null);
			holder = new TitleHolder();
			holder.titleText = (TextView)convertView.findViewById(R.id.marketName);
			convertView.setTag(holder);
		}else{
			holder = (TitleHolder)convertView.getTag();
		}
		holder.titleText.setText(names.get(position));
		return convertView;
	}

}
