/*
 * Feeds a list view with open-position rows: setItems replaces the adapter's own list and asks the
 * view to refresh, and getView binds the thirteen fields of each OpenPosition to the matching text
 * views of an open_position_cell row. Row views are recycled. When a row is first built, its text
 * views are looked up once and kept in a holder stored as the view's tag, and a reused view reads
 * them back from that tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.OpenPositionHolder;
import com.rensatra.tick.model.OpenPosition;

import java.util.ArrayList;

public class OpenPositionAdapter extends BaseAdapter{

	/**
	 * Owned by the adapter. setItems copies references into it rather than keeping the caller's
	 * list, so later changes to that list are not seen until setItems is called again.
	 */
	private ArrayList<OpenPosition> items = new ArrayList<OpenPosition>();
	private LayoutInflater inflater = null;
	private Context context;
	public OpenPositionAdapter(Context context){
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}	
	/**
	 * Clears and then refills in one synchronized call, and notifies observers last so the list
	 * redraws with the new contents. A null array makes addAll throw after the old rows have
	 * already been cleared.
	 */
	public synchronized void setItems(ArrayList<OpenPosition> array) {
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
		// Ids are only positions, so an id does not follow its item when setItems reorders the
		// list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OpenPositionHolder holder = new OpenPositionHolder();
		// A fresh view is inflated without a parent and its lookups are cached. A recycled view is
		// expected to carry the holder set here as its tag, because the list hands back views that
		// this method created.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.open_position_cell, null);
			holder.scripText = (TextView) convertView.findViewById(R.id.txtScrip);
			holder.netQtyText = (TextView) convertView.findViewById(R.id.txtNetQty);
			holder.buyTotalText = (TextView) convertView.findViewById(R.id.txtBuyTotal);
			holder.buyAverageText = (TextView) convertView.findViewById(R.id.txtBuyAverage);
			holder.buyPendingText = (TextView) convertView.findViewById(R.id.txtBuyPending);
			holder.sellTotalText = (TextView) convertView.findViewById(R.id.txtSellTotal);
			holder.sellAverageText = (TextView) convertView.findViewById(R.id.txtSellAverage);
			holder.sellPendingText = (TextView) convertView.findViewById(R.id.txtSellPending);
			holder.transactionAmountText = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
			holder.mtmPriceText = (TextView) convertView.findViewById(R.id.txtMTMPrice);
			holder.mtmAmountText = (TextView) convertView.findViewById(R.id.txtMTMAmount);
			holder.settledProfitLossText = (TextView) convertView.findViewById(R.id.txtSettledProfitLoss);
			holder.unsettledProfitLossText = (TextView) convertView.findViewById(R.id.txtUnsettledProfitLoss);
			convertView.setTag(holder);
		} else {
			holder = (OpenPositionHolder) convertView.getTag();
		}

		OpenPosition op = items.get(position);
		holder.scripText.setText(op.scrip);
		holder.netQtyText.setText(op.netQty);
		holder.buyTotalText.setText(op.buyTotal);
		holder.buyAverageText.setText(op.buyAverage);
		holder.buyPendingText.setText(op.buyPending);
		holder.sellTotalText.setText(op.sellTotal);
		holder.sellAverageText.setText(op.sellAverage);
		holder.sellPendingText.setText(op.sellPending);
		holder.transactionAmountText.setText(op.transactionAmount);
		holder.mtmPriceText.setText(op.mtmPrice);
		holder.mtmAmountText.setText(op.mtmAmount);
		holder.settledProfitLossText.setText(op.settledProfitLoss);
		holder.unsettledProfitLossText.setText(op.unsettledProfitLoss);

		return convertView;
	}

}
