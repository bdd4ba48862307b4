/*
 * Shows trade records in a list. setItems copies in a new list and refreshes the view. getView
 * builds a fresh trade_log_cell for each row, fills its text views from the OrderRecord at that
 * position, and paints the header and separator in the buy or sell colour.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.TradeLogHolder;
import com.rensatra.tick.model.OrderRecord;

import java.util.ArrayList;

public class TradeLogOrderAdapter extends BaseAdapter{

	private ArrayList<OrderRecord> items = new ArrayList<OrderRecord>();
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * Shared by all rows and refilled on each getView call, so it only refers to the row built
	 * last.
	 */
	private TradeLogHolder holder = new TradeLogHolder();
	
	public TradeLogOrderAdapter(Context context){
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	

	/**
	 * The caller's list is copied, so later changes to it are not seen until setItems runs again.
	 * A null array throws after the old rows are cleared.
	 */
	public synchronized void setItems(ArrayList<OrderRecord> array) {
		this.items.clear();
		this.items.addAll(array);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Everything after inflation runs inside the try, so a failure while binding, such as a
		// null buySell, is printed and the row is still returned, partly filled. If inflation
		// itself fails, convertView keeps whatever view the list passed in.
		try {
			convertView= inflater.inflate(R.layout.trade_log_cell, null);
		

			
		holder.scripText = (TextView) convertView.findViewById(R.id.txtScrip);
		holder.marketText = (TextView) convertView.findViewById(R.id.txtMarket);
		holder.orderNoText = (TextView) convertView.findViewById(R.id.txtOrderNo);
		holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
		holder.volumeText = (TextView) convertView.findViewById(R.id.txtVolume);
		holder.buyTotalText = (TextView) convertView.findViewById(R.id.txtBuyTotal);
		holder.buyAverageText = (TextView) convertView.findViewById(R.id.txtBuyAverage);
		holder.sellTotalText = (TextView) convertView.findViewById(R.id.txtSellTotal);
		holder.sellAverageText = (TextView) convertView.findViewById(R.id.txtSellAverage);
		holder.headerLayout = (TableRow) convertView.findViewById(R.id.layoutHeader);
		holder.separatorLayout = (RelativeLayout) convertView.findViewById(R.id.layoutSeparator);

		OrderRecord tl = items.get(position);
		holder.scripText.setText(tl.scrip);
		holder.marketText.setText(tl.market);
		holder.orderNoText.setText(tl.orderNo);
		holder.timeText.setText(tl.time);
		holder.volumeText.setText(tl.volume);
		holder.buyTotalText.setText(tl.buyTotal);
		holder.buyAverageText.setText(tl.buyAverage);
		holder.sellTotalText.setText(tl.sellTotal);
		holder.sellAverageText.setText(tl.sellAverage);

		// Only Buy, in any letter case, selects the buy colour. Every other value, including an
		// empty one, is treated as sell.
		if (tl.buySell.equalsIgnoreCase("Buy")){
			int color = convertView.getResources().getColor(R.color.buy);
			holder.headerLayout.setBackgroundColor(color);
			holder.separatorLayout.setBackgroundColor(color);
		}
		else {
			holder.headerLayout.setBackgroundColor(convertView.getResources().getColor(R.color.sell));
			holder.separatorLayout.setBackgroundColor(convertView.getResources().getColor(R.color.sell));
		}
		}catch (Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
