/*
 * Shows outstanding orders in a list and opens a cancel screen for a tapped order. getView
 * inflates a new outstanding_log_cell for every row, fills it from the OrderRecord at that
 * position and colours the scrip area by buy or sell side. The cancel button and the sell-average
 * text both carry their row position as a tag and share this adapter as their click listener.
 * onClick turns that tag back into the order number it passes to CancelActivity.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Order.CancelActivity;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.holder.OutstandingLogHolder;
import com.rensatra.tick.model.OrderRecord;

import java.util.ArrayList;

public class OutstandingLogOrderAdapter extends BaseAdapter implements View.OnClickListener{

	private ArrayList<OrderRecord> items = new ArrayList<OrderRecord>();
	private LayoutInflater inflater = null;
	private Context context;
	/**
	 * One holder shared by all rows. getView overwrites its fields on each call, so it only points
	 * at the row built most recently.
	 */
	private OutstandingLogHolder holder = new OutstandingLogHolder();

	public OutstandingLogOrderAdapter(Context context){
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	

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
		convertView = inflater.inflate(R.layout.outstanding_log_cell, null);
		
		holder.scripText = (AutoResizeTextView) convertView.findViewById(R.id.txtScrip);
		holder.marketText = (TextView) convertView.findViewById(R.id.txtMarket);
		holder.orderNoText = (TextView) convertView.findViewById(R.id.txtOrderNo);
		holder.timeText = (TextView) convertView.findViewById(R.id.txtTime);
		holder.buyTotalText = (TextView) convertView.findViewById(R.id.txtBuyTotal);
		holder.sellAverageText = (TextView) convertView.findViewById(R.id.txtSellAverage);
		holder.cancelButton = (ImageButton) convertView.findViewById(R.id.btnCancel);
		holder.layoutScrip = (RelativeLayout) convertView.findViewById(R.id.layoutScrip);
		
		// Tagging with the position is what lets the single onClick below tell rows apart, because
		// the same position indexes items there.
		holder.cancelButton.setOnClickListener(this);
		holder.cancelButton.setTag(position);
		
		holder.sellAverageText.setOnClickListener(this);
		holder.sellAverageText.setTag(position);
		
		OrderRecord ol = items.get(position);
		
		Utilities.log(position + "" + "  OL view  = " + ol);
		
		holder.scripText.setText(ol.scrip);
		holder.marketText.setText(ol.market);
		
		// Resizing runs after the scrip text is set, so the fit is measured against the new text.
		holder.scripText.resizeText();
		
		holder.orderNoText.setText(ol.orderNo);
		holder.timeText.setText(ol.time);
		holder.buyTotalText.setText(ol.buyTotal);
		holder.sellAverageText.setText(ol.sellAverage);
		
		// Any value other than Buy, in any letter case, gets the sell border and colour. A null
		// buySell throws here.
		if (ol.buySell.equalsIgnoreCase("Buy")){
			holder.layoutScrip.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.border_buy));
			holder.scripText.setTextColor(convertView.getResources().getColor(R.color.buy));
		} else {
			holder.layoutScrip.setBackgroundDrawable(convertView.getResources().getDrawable(R.drawable.border_sell));
			holder.scripText.setTextColor(convertView.getResources().getColor(R.color.sell));
		}
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The Integer tag set in getView is read back and used as the row index into the current
		// items list.
		int position = (Integer)view.getTag();
		Intent intent = new Intent(context, CancelActivity.class);
		intent.putExtra("OrderNumber", items.get(position).orderNo);
		context.startActivity(intent);
	}

}
