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
	private ArrayList<CollateralItem> items = new ArrayList<>();

	public CollateralAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	private LayoutInflater inflater = null;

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CollateralViewHolder temp = new CollateralViewHolder();

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.collateral_cell, null);
			temp.scripText = (TextView) convertView.findViewById(R.id.txtScrip);
			temp.netQtyText = (TextView) convertView.findViewById(R.id.txtNetQty);
			temp.buyTotalText = (TextView) convertView.findViewById(R.id.txtBuyTotal);
			temp.buyAverageText = (TextView) convertView.findViewById(R.id.txtBuyAverage);
			temp.sellAverageText = (TextView) convertView.findViewById(R.id.txtSellAverage);
			temp.sellTotalText = (TextView) convertView.findViewById(R.id.txtSellTotal);
			temp.mtmPriceText = (TextView) convertView.findViewById(R.id.txtMTMPrice);
			temp.mtmAmountText = (TextView) convertView.findViewById(R.id.txtMTMAmount);
			temp.transactionAmountText = (TextView) convertView.findViewById(R.id.txtTransactionAmount);
			temp.mtmAmountTotalText = (TextView) convertView.findViewById(R.id.txtMTM_Amount);
			temp.settledProfitLossText = (TextView) convertView.findViewById(R.id.txtSettledProfitLoss);
			temp.unsettledProfitLossText = (TextView) convertView.findViewById(R.id.txtUnsettledProfitLoss);

			convertView.setTag(temp);
		} else {
			temp = (CollateralViewHolder) convertView.getTag();
		}

		CollateralItem item = items.get(position);
		temp.scripText.setText(item.scrip);
		temp.netQtyText.setText(item.netQty);
		temp.buyTotalText.setText(item.buyTotal);
		temp.buyAverageText.setText(item.buyAverage);
		temp.sellAverageText.setText(item.sellAverage);
		temp.sellTotalText.setText(item.sellTotal);
		temp.mtmPriceText.setText(item.mtmPrice);
		temp.mtmAmountText.setText(item.mtmAmount);
		temp.transactionAmountText.setText(item.transactionAmount);
		temp.mtmAmountTotalText.setText(item.mtmAmountTotal);
		temp.settledProfitLossText.setText(item.settledProfitLoss);
		temp.unsettledProfitLossText.setText(item.unsettledProfitLoss);

		return convertView;
	}
}
