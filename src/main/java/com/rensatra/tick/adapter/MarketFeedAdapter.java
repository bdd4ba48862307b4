/*
 * Renders one market-watch cell per symbol code and looks up the latest quote for each code in the
 * shared AppState.quotesByCode map at bind time. setSymbols replaces the code list and asks for a
 * redraw. getView then either fills the cell from the quote, colouring values by direction and by
 * each price state, or, when no quote exists yet, shows the code's parts with zero placeholders.
 * Cells are recycled through a ViewHolder kept in each view's tag, so child views are looked up
 * once per inflated cell. Number text comes from the shared AppState price and quantity formats.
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
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PriceChange;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.TickData;

import java.util.ArrayList;

public class MarketFeedAdapter extends BaseAdapter
{
	private Context context;
	
	/**
	 * The list of codes that should be displayed on the table
	 */
	private ArrayList<String> symbols = new ArrayList<String>();
	
	private LayoutInflater inflater = null;
	/**
	 * Reassigned in each getView to the holder of the cell being bound; it carries nothing from
	 * one call to the next.
	 */
	private ViewHolder holder;
	
	public MarketFeedAdapter(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Copies the given codes into the adapter's own list, so later changes to the caller's list
	 * are not seen until the next call. Clear and copy are synchronized so two callers cannot
	 * interleave them. An empty list leaves no rows, and notifyDataSetChanged makes the list
	 * rebind its visible cells.
	 */
	public synchronized void setSymbols(ArrayList<String> data)
	{
			this.symbols.clear();
			symbols.addAll(data);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		return symbols.size();
	}
	
	@Override
	public Object getItem(int i)
	{
		return symbols.get(i);
	}
	
	@Override
	public long getItemId(int i)
	{
		return i;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.market_watch_cell, null);
			Utilities.log("Making Market Feed View Holder");
			holder = new ViewHolder();
			holder.marketName = (TextView)convertView.findViewById(R.id.homeMarketName);
			holder.scrip = (AutoResizeTextView)convertView.findViewById(R.id.homeScrip);
			holder.scripName = (AutoResizeTextView)convertView.findViewById(R.id.homeScripName);
			holder.lastTradePrice = (AutoResizeTextView)convertView.findViewById(R.id.homeLastTradePrice);
			holder.change = (TextView)convertView.findViewById(R.id.homeChange);
			holder.changePercentage = (TextView)convertView.findViewById(R.id.homeChangePercentage);
			holder.totalTradeVol = (TextView)convertView.findViewById(R.id.homeTotalTradeVol);
			holder.lastTradeVolValue = (TextView)convertView.findViewById(R.id.homeLastTradeVolValue);
			holder.averageValue = (TextView)convertView.findViewById(R.id.homeAverageValue);
			holder.buy = (AutoResizeTextView)convertView.findViewById(R.id.homeBuy);
			holder.sell = (AutoResizeTextView)convertView.findViewById(R.id.homeSell);
			holder.buyVolume = (AutoResizeTextView)convertView.findViewById(R.id.homeBuyVolume);
			holder.sellVolume = (AutoResizeTextView)convertView.findViewById(R.id.homeSellVolume);
			holder.lowValue = (TextView)convertView.findViewById(R.id.homeLowValue);
			holder.highValue = (TextView)convertView.findViewById(R.id.homeHighValue);
			holder.arrow = (ImageView)convertView.findViewById(R.id.homeArrow);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Quotes are read at bind time, so a row shows whatever the map holds when it is drawn. A
		// code with no entry goes to the placeholder branch below.
		TickData data = AppState.quotesByCode.get(symbols.get(position));
		
		if (data != null)
		{//real data available
			holder.scrip.setText(data.getName());
			holder.scrip.resizeText();
			holder.marketName.setText(data.getExchange());
			holder.scripName.setText(data.getSymbol());
			holder.scripName.resizeText();
			// Direction comes from a minus sign in getLow(): negative values get the downward
			// arrow and pink, others the upward arrow and green. The shown getLow() value loses
			// its sign in both branches, while getClose() has a minus removed only in the negative
			// branch.
			if(String.valueOf(data.getLow()).contains("-")){
				holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
				holder.lastTradePrice.setTextColor(context.getResources().getColor(R.color.pink));
				holder.change.setTextColor(context.getResources().getColor(R.color.pink));
				holder.lastTradePrice.setText(AppState.priceFormat.format(data.getClose()).replace("-", ""));
				holder.change.setText(AppState.priceFormat.format(data.getLow()).replace("-", ""));
			}
			else
			{
				holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
				holder.lastTradePrice.setTextColor(context.getResources().getColor(R.color.green));
				holder.change.setTextColor(context.getResources().getColor(R.color.green));
				holder.lastTradePrice.setText(AppState.priceFormat.format(data.getClose()));
				holder.change.setText(AppState.priceFormat.format(data.getLow()).replace("-", ""));
			}			
			
			if(data.getLow() != 0)
			{
				// Percentage is getLow() divided by getClose() minus getLow(), times 100: close
				// 105 and low 5 give 5 / 100 * 100 = 5. Its colour follows the sign of the
				// formatted result, and the sign is stripped before display.
				Double changePercentage =( data.getLow() / (data.getClose() - data.getLow()) ) * 100;
				
				if(AppState.priceFormat.format(changePercentage).contains("-")){
					holder.changePercentage.setTextColor(context.getResources().getColor(R.color.pink));
					holder.changePercentage.setText("("+AppState.priceFormat.format(changePercentage).replace("-", "")+"%)");
				}
				else{
					holder.changePercentage.setTextColor(context.getResources().getColor(R.color.green));
					holder.changePercentage.setText("("+AppState.priceFormat.format(changePercentage).replace("-", "")+"%)");
				}
			}
			else
			{
				// A zero getLow() skips the division and shows a green zero percentage.
				holder.changePercentage.setTextColor(context.getResources().getColor(R.color.green));
				holder.changePercentage.setText("(0.00%)");
			}
			
			holder.totalTradeVol.setText(AppState.quantityFormat.format(data.getBatch()));
			holder.lastTradeVolValue.setText(AppState.quantityFormat.format(data.getTotal()));
			holder.averageValue.setText(AppState.priceFormat.format(data.getLast()));
			
			// Each of the four state fields colours its own cell: HIGH gives green, LOW gives
			// yellow, and anything else gives light blue for buy and buyVolume or indigo for sell
			// and sellVolume. Within each group the text is the same in all three branches; only
			// the colour differs.
			if(data.openState.equals(PriceChange.HIGH)){
				holder.buy.setTextColor(context.getResources().getColor(R.color.green));
				holder.buy.setText(AppState.priceFormat.format(data.getOpen()));
			}
			else if(data.openState.equals(PriceChange.LOW)){
				holder.buy.setTextColor(context.getResources().getColor(R.color.yellow));
				holder.buy.setText(AppState.priceFormat.format(data.getOpen()));
			}
			else{
				holder.buy.setTextColor(context.getResources().getColor(R.color.light_blue));
				holder.buy.setText(AppState.priceFormat.format(data.getOpen()));
			}
			
			if(data.highState.equals(PriceChange.HIGH)){
				holder.sell.setTextColor(context.getResources().getColor(R.color.green));
				holder.sell.setText(AppState.priceFormat.format(data.getHigh()));
			}
			else if(data.highState.equals(PriceChange.LOW)){
				holder.sell.setTextColor(context.getResources().getColor(R.color.yellow));
				holder.sell.setText(AppState.priceFormat.format(data.getHigh()));
			}
			else{
				holder.sell.setTextColor(context.getResources().getColor(R.color.indigo));
				holder.sell.setText(AppState.priceFormat.format(data.getHigh()));
			}
			
			if(data.lowState.equals(PriceChange.HIGH)){
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.green));
				holder.buyVolume.setText(AppState.quantityFormat.format(data.getTimestamp()));
			}
			else if(data.lowState.equals(PriceChange.LOW)){
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.yellow));
				holder.buyVolume.setText(AppState.quantityFormat.format(data.getTimestamp()));
			}
			else{
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.light_blue));
				holder.buyVolume.setText(AppState.quantityFormat.format(data.getTimestamp()));
			}
			
			if(data.closeState.equals(PriceChange.HIGH)){
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.green));
				holder.sellVolume.setText(AppState.quantityFormat.format(data.getVolume()));
			}
			else if(data.closeState.equals(PriceChange.LOW)){
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.yellow));
				holder.sellVolume.setText(AppState.quantityFormat.format(data.getVolume()));
			}
			else{
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.indigo));
				holder.sellVolume.setText(AppState.quantityFormat.format(data.getVolume()));
			}
			
			holder.lowValue.setText(AppState.priceFormat.format(data.getAsk()));
			holder.highValue.setText(AppState.priceFormat.format(data.getBid()));
		}
		else
		{//not real data
			// With no quote, the code itself supplies the names: "ABC:XYZ" puts "ABC" in scrip and
			// "XYZ" in marketName. The limit of -1 keeps a trailing empty part, so "ABC:" still
			// has a second element. Codes without a colon leave both blank.
			String marketName = symbols.get(position);
			if (marketName.indexOf(":") >= 0){
				holder.scrip.setText(marketName.split("\\:", -1)[0]);
				holder.marketName.setText(marketName.split("\\:", -1)[1]);
			}
			else{
				holder.scrip.setText("");
				holder.marketName.setText("");
			}
			// Only text is set here; colours and the arrow keep whatever the recycled cell last
			// showed.
			holder.scripName.setText("");
			holder.lastTradePrice.setText("0.00");
			holder.change.setText("0.00");
			holder.changePercentage.setText("(0.00%)");
			holder.totalTradeVol.setText("0.00");
			holder.lastTradeVolValue.setText("0.00");
			holder.averageValue.setText("0.00");
			holder.buy.setText("0");
			holder.sell.setText("0");
			holder.buyVolume.setText("0");
			holder.sellVolume.setText("0");
			holder.lowValue.setText("0.00");
			holder.highValue.setText("0.00");
		}
		
		//Sets the tag again. Not needed, however
		convertView.setTag(holder);

		return convertView;
	}
	
	/**
	 * Caches the cell's child views so findViewById runs once per inflated cell instead of on
	 * every bind.
	 */
	private static class ViewHolder
	{
		public TextView marketName;
		public AutoResizeTextView scrip, scripName;  
		public AutoResizeTextView lastTradePrice;
		public TextView change;
		public TextView changePercentage;
		public TextView totalTradeVol;
		public TextView lastTradeVolValue;
		public TextView averageValue;
		public AutoResizeTextView buy, sell;
		public AutoResizeTextView buyVolume, sellVolume;
		public TextView lowValue;
		public TextView highValue;
		public ImageView arrow;
	}
}
