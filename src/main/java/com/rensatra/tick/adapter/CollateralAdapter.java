/*
 * Binds collateral rows. updateItems replaces the adapter's list with the given items and
 * refreshes the view. getView fills the twelve text fields of a collateral_cell row from one
 * CollateralItem, reusing recycled rows through the holder kept in the view's tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.CollateralViewHolder;
import com.rensatra.tick.model.CollateralItem;

import java.util.ArrayList;

public class CollateralAdapter extends BaseAdapter {

	Context context;
	/**
	 * Owned by the adapter: updateItems copies into it instead of keeping the caller's list.
	 */
	private ArrayList<CollateralItem> items = new ArrayList<>();

	public CollateralAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Field initializers run before the constructor body, so this null doesn't overwrite the
	 * inflater set in the constructor.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Clears, then adds; a null argument throws after the clear and leaves the list empty.
	 */
	public synchronized void updateItems(ArrayList<CollateralItem> items) {
		this.items.clear();
		this.items.addAll(items);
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
		// Ids are positions, so they change whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The new holder is used only when a row is inflated; a recycled row brings its own holder
		// from its tag.
		CollateralViewHolder holder = new CollateralViewHolder();

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.collateral_cell, null);
			holder.scripText = (TextView) convertView.findViewById(R.id.txtScrip);
			holder.netQtyText = (TextView) convertView.findViewById(R.id.txtNetQty);
			holder.buyTotalText = (TextView) convertView.findViewById(R.id.txtBuyTotal);
			holder.buyAverageText = (TextView) convertView.findViewById(R.id.txtBuyAverage);
			holder.sellAverageText = (TextView) convertView.findViewById(R.id.txtSellAverage);
			holder.sellTotalText = (TextView) convertView.findViewById(R.id.txtSellTotal);
			holder.mtmPriceText = (TextView) convertView.findViewById(R.id.txtMTMPrice);
			holder.mtmAmountText = (TextView) convertView.findViewById(R.id.txtMTMAmount);
			holder.transactionAmountText = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
			holder.mtmAmountTotalText = (TextView) convertView.findViewById(R.id.txtMTM_Amount);
			holder.settledProfitLossText = (TextView) convertView.findViewById(R.id.txtSettledProfitLoss);
			holder.unsettledProfitLossText = (TextView) convertView.findViewById(R.id.txtUnsettledProfitLoss);

			convertView.setTag(holder);
		} else {
			holder = (CollateralViewHolder) convertView.getTag();
		}

		// Every field is set on each call because a recycled row still shows the previous item's
		// text.
		CollateralItem item = items.get(position);
		holder.scripText.setText(item.scrip);
		holder.netQtyText.setText(item.netQty);
		holder.buyTotalText.setText(item.buyTotal);
		holder.buyAverageText.setText(item.buyAverage);
		holder.sellAverageText.setText(item.sellAverage);
		holder.sellTotalText.setText(item.sellTotal);
		holder.mtmPriceText.setText(item.mtmPrice);
		holder.mtmAmountText.setText(item.mtmAmount);
		holder.transactionAmountText.setText(item.transactionAmount);
		holder.mtmAmountTotalText.setText(item.mtmAmountTotal);
		holder.settledProfitLossText.setText(item.settledProfitLoss);
		holder.unsettledProfitLossText.setText(item.unsettledProfitLoss);

		return convertView;
	}
}
