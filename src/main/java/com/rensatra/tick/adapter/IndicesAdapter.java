/*
 * Binds a list of IndexData rows to list cells, each showing an index with its change and
 * percentage, plus volume, value, high and low with their own changes and percentages. getView
 * inflates the row layout only for new cells and keeps the looked-up views in an IndicesViewHolder
 * stored as the view's tag, so recycled cells skip the lookups. All numbers arrive as strings and
 * are parsed on every bind, so each must be numeric text or parseDouble throws
 * NumberFormatException.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.IndicesViewHolder;
import com.rensatra.tick.model.IndexData;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class IndicesAdapter extends BaseAdapter
{
	Context context;
	/**
	 * Shared across calls: every getView replaces it with the holder of the cell being bound, so
	 * its value only has meaning inside one call.
	 */
	IndicesViewHolder holder = new IndicesViewHolder();
	ArrayList<IndexData> indices;
	
	public IndicesAdapter(Context context, ArrayList<IndexData> indices) {
		this.context = context;
		this.indices = indices;
	}
	
	@Override
	public int getCount() {
		return indices.size();
	}

	@Override
	public Object getItem(int position) {
		return indices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(convertView==null)
		{
			convertView = layoutInflater.inflate(R.layout.listitem_indices, null);
			holder = new IndicesViewHolder();
			holder.indexName = (TextView)convertView.findViewById(R.id.mainIndexName);
			holder.index = (TextView)convertView.findViewById(R.id.mainIndex);
			holder.indexChange = (TextView)convertView.findViewById(R.id.mainIndexChange);
			holder.indexChangePercentage = (TextView)convertView.findViewById(R.id.mainIndexChangePercentage);
			holder.volume = (TextView)convertView.findViewById(R.id.mainVolume);
			holder.value = (TextView)convertView.findViewById(R.id.mainValue);
			holder.high = (TextView)convertView.findViewById(R.id.mainHigh);
			holder.highChange = (TextView)convertView.findViewById(R.id.mainHighChange);
			holder.highChangePercentage = (TextView)convertView.findViewById(R.id.mainHighChangePercentage);
			holder.low = (TextView)convertView.findViewById(R.id.mainLow);
			holder.lowChange = (TextView)convertView.findViewById(R.id.mainLowChange);
			holder.lowChangePercentage = (TextView)convertView.findViewById(R.id.mainLowChangePercentage);
			holder.arrow = (ImageView)convertView.findViewById(R.id.highLowArrow);
			convertView.setTag(holder);
		}
		else{
			holder = (IndicesViewHolder)convertView.getTag();
		}
		holder.indexName.setText(indices.get(position).getName());
		holder.index.setText(indices.get(position).getIndex());
		DecimalFormat priceFormat = new DecimalFormat("##0.00");
		// priceFormat has no grouping, while df groups by thousands, so 12345.6 shows as
		// "12,345.60" instead of "12345.60".
		DecimalFormat df = new DecimalFormat("##,##0.00");
		// Percent change is change divided by index, times 100, with commas stripped from the
		// index only: change "-12.5" on index "1,250.00" gives -1.0. The change string is parsed
		// as is, so it must not carry thousands separators.
		Double changePercentage = (Double.parseDouble(indices.get(position).getChange())/ Double.parseDouble(indices.get(position).getIndex().replace(",", ""))) * 100; 
		// Direction is read from a minus sign in the raw change text. Down rows get the downward
		// arrow, pink and the sign removed; all others get the upward arrow and green. The
		// percentage loses its sign in both branches, so -1.0 shows as "(1.00%)".
		if(indices.get(position).getChange().contains("-")){
			holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
			holder.indexChange.setTextColor(context.getResources().getColor(R.color.pink));
			holder.indexChange.setText(indices.get(position).getChange().replace("-", ""));
			holder.indexChangePercentage.setTextColor(context.getResources().getColor(R.color.pink));
			holder.indexChangePercentage.setText("("+priceFormat.format(changePercentage).replace("-", "")+"%)");
		}else{
			holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
			holder.indexChange.setTextColor(context.getResources().getColor(R.color.green));
			holder.indexChange.setText(indices.get(position).getChange());
			holder.indexChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
			holder.indexChangePercentage.setText("("+priceFormat.format(changePercentage).replace("-", "")+"%)");
		}
		holder.volume.setText(indices.get(position).getVolume());
		holder.value.setText(indices.get(position).getValue());
		// High and low are parsed with thousands separators removed, as the divisors below are.
		holder.high.setText(df.format(Double.parseDouble(indices.get(position).getHigh().replace(",", ""))));
		// The high change keeps its sign when shown, while its percentage on the next lines drops
		// it.
		holder.highChange.setText(priceFormat.format(Double.parseDouble(indices.get(position).getHighChange())));
		Double highChangePercentage = (Double.parseDouble(indices.get(position).getHighChange())/ Double.parseDouble(indices.get(position).getHigh().replace(",", ""))) * 100;
		holder.highChangePercentage.setText("("+priceFormat.format(highChangePercentage).replace("-", "")+"%)");
		holder.low.setText(df.format(Double.parseDouble(indices.get(position).getLow().replace(",", ""))));
		// Every minus is removed before parsing, so the low change always shows unsigned. Its
		// percentage below divides the signed value and strips the sign only after formatting.
		holder.lowChange.setText(priceFormat.format(Double.parseDouble(indices.get(position).getLowChange().replace("-", ""))));
		Double lowChangePercentage = (Double.parseDouble(indices.get(position).getLowChange())/ Double.parseDouble(indices.get(position).getLow().replace(",", ""))) * 100;
		holder.lowChangePercentage.setText("("+priceFormat.format(lowChangePercentage).replace("-", "")+"%)");
		return convertView;
	}
	
	

}
