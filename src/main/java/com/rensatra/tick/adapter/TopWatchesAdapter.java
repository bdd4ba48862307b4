/*
 * Lists the given label strings, one activity_top_watches row each, and getItem returns the label
 * itself. Rows are recycled through a ViewHolder kept as the view's tag, and the holder field
 * points at the holder of the row bound last.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.fairtrade.R;

public class TopWatchesAdapter extends BaseAdapter {
	Context context;
	String[] labels;
	LayoutInflater inflater = null;
	ViewHolder holder;
	/**
	 * The labels array is stored as a reference, so later changes to it show up on the next
	 * redraw. A null array makes getCount throw.
	 */
	public TopWatchesAdapter(Context context, String[] labels) {
		this.context = context;
		this.labels = labels;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null ){
			convertView = inflater.inflate(R.layout.activity_top_watches, null);
			holder = new ViewHolder();
			holder.marketNameView = (TextView) convertView.findViewById(R.id.marketName);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.marketNameView.setText(labels[position]);
		return convertView;
	}
	private class ViewHolder{
		TextView marketNameView;
	}
}
