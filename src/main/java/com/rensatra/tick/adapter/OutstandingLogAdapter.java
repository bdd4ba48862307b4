/*
 * Binds outstanding-order log rows. updateItems replaces the adapter's own list and refreshes.
 * getView builds a consolidate_outstanding_log_cell row showing market, scrip, average, total
 * volume and total value, tinted with the buy color when side is Buy and with the sell color
 * otherwise.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.holder.ItemRowHolder;
import com.rensatra.tick.model.LogItem;

import java.util.ArrayList;

public class OutstandingLogAdapter extends BaseAdapter {

	Context context;
	private ArrayList<LogItem> items = new ArrayList<>();

	public OutstandingLogAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	private LayoutInflater inflater = null;
	/**
	 * One holder shared across calls and re-pointed at the new row's views each time, so its
	 * fields are valid only inside a single getView call.
	 */
	private ItemRowHolder holder = new ItemRowHolder();

	public synchronized void updateItems(ArrayList<LogItem> items) {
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
		View vi = convertView;
		try {

			// A new row is inflated on every call; convertView is returned only if inflation
			// itself throws.
			vi = inflater.inflate(R.layout.consolidate_outstanding_log_cell, null);

			holder.nameText = (TextView) vi.findViewById(R.id.txtMarket);
			holder.priceText = (AutoResizeTextView) vi.findViewById(R.id.txtScrip);
			holder.changeText = (AutoResizeTextView) vi.findViewById(R.id.txtAverage);
			holder.volumeText = (AutoResizeTextView) vi.findViewById(R.id.txtTotalVolume);
			holder.timeText = (AutoResizeTextView) vi.findViewById(R.id.txtTotalValue);
			holder.row = (TableRow) vi.findViewById(R.id.layoutHeader);

			LogItem item = items.get(position);
			holder.priceText.setText(item.scrip);
			holder.nameText.setText(item.market);
			holder.changeText.setText(item.average);
			holder.volumeText.setText(item.totalVolume);
			holder.timeText.setText(item.totalValue);

			// Case-insensitive: any other side, including Sell, gets the sell color. A null side
			// throws, the catch prints it, and the partly filled row is still returned.
			if (item.side.equalsIgnoreCase("Buy")) {
				int color = vi.getResources().getColor(R.color.buy);

				holder.row.setBackgroundColor(color);
			} else {
				holder.row.setBackgroundColor(vi.getResources().getColor(R.color.sell));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return vi;
	}
}
