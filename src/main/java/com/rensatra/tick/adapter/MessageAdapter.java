/*
 * Shows log messages as coloured text rows. setMessages copies a new list in and asks for a
 * redraw. getView binds one message, prefixes its time when present and picks background and text
 * colours from its type. Cells are recycled through a ValueHolder kept in the view's tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.holder.ValueHolder;
import com.rensatra.tick.model.LogMessage;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The adapter's own list; only setMessages changes it, and always by clearing it and copying
	 * in.
	 */
	private ArrayList<LogMessage> messages = new ArrayList<LogMessage>();
	private LayoutInflater inflater = null;

	public MessageAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Synchronized so two callers cannot interleave clear and copy. An empty list leaves no rows,
	 * and notifyDataSetChanged makes the list rebind its visible cells.
	 */
	public synchronized void setMessages(ArrayList<LogMessage> data) {
		this.messages.clear();
		messages.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int i) {
		return messages.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Held locally, unlike the shared holder field of the other adapters, so nothing of it
		// outlives this call.
		ValueHolder holder;
		if (convertView == null) {
			holder = new ValueHolder();
			convertView = inflater.inflate(R.layout.message_cell, null);
			holder.valueText = (TextView) convertView
					.findViewById(R.id.txtMessage);
			convertView.setTag(holder);
		} else {
			holder = (ValueHolder) convertView.getTag();
		}
		System.out.println("rows to print: " + messages);
		
		LogMessage message = messages.get(position);
		// A non-empty time adds a leading space and a dash: time "10:15" with message "Filled"
		// shows " 10:15 - Filled". An empty time shows the message alone, and a null time or type
		// throws.
		if(message.getTime().length() > 0)
			holder.valueText.setText(" " +message.getTime()+ " - " + message.getMessage());
		else
			holder.valueText.setText(message.getMessage());
		//Colouring
		
		if(message.getType().equalsIgnoreCase("WELCOME"))
		{
			//WELCOME
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.WELCOME_background));
			// Types match whole strings regardless of case, so "welcome" takes this branch while
			// "WELCOME2" falls through to the default. Every branch sets both background and text
			// colour, so a recycled row never keeps the colours of the message it showed before.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.WELCOME_foreground));
		}
		else if(message.getType().equalsIgnoreCase("BOUGHTOE"))
		{
			//BOUGHTOE			
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.BOUGHTOE_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.BOUGHTOE_foreground));
		}
		else if(message.getType().equalsIgnoreCase("SOLDOE"))
		{
			//SOLDOE
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.SOLDOE_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.SOLDOE_foreground));
		}
		else if(message.getType().equalsIgnoreCase("BUYCP"))
		{
			//BUYCP
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.BUYCP_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.BUYCP_foreground));
		}
		else if(message.getType().equalsIgnoreCase("SELCP"))
		{
			//SELCP
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.SELCP_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.SELCP_foreground));
		}
		else if(message.getType().equalsIgnoreCase("BUYP"))
		{
			//BUYP
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.BUYP_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.BUYP_foreground));
		}
		else if(message.getType().equalsIgnoreCase("SELL"))
		{
			//SELL
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.SELL_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.SELL_foreground));
		}
		else if(message.getType().equalsIgnoreCase("BUYC"))
		{
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.BUYC_background));
			// BUYC uses its own pair of colour resources, named after the type like every other
			// branch.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.BUYC_foreground));
		}
		else if(message.getType().equalsIgnoreCase("SELC"))
		{
			//SELC
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.SELC_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.SELC_foreground));
		}
		else if(message.getType().equalsIgnoreCase("BUYQ"))
		{
			//BUYQ
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.BUYQ_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.BUYQ_foreground));
		}
		else if(message.getType().equalsIgnoreCase("SELLQ"))
		{
			//SELLQ
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.SELLQ_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.SELLQ_foreground));
		}
		else if(message.getType().equalsIgnoreCase("EIL"))
		{
			//EIL			
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.EIL_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.EIL_foreground));
		}
		else if(message.getType().equalsIgnoreCase("OS"))
		{
			//OS
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.OS_background));
			// OS and OSTM are separate whole-string matches; OSTM never falls into the OS branch.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.OS_foreground));
		}
		else if(message.getType().equalsIgnoreCase("OSTM"))
		{
			//OSTM
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.OSTM_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.OSTM_foreground));
		}
		else if(message.getType().equalsIgnoreCase("MST"))
		{
			//MST
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.MST_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.MST_foreground));
		}
		else if(message.getType().equalsIgnoreCase("REJECTED"))
		{
			//REJECTED
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.REJECTED_background));
			// REJECTED and REJ are separate types too. Matching is exact, so neither catches the
			// other and the order of the branches does not change the outcome.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.REJECTED_foreground));
		}
		else if(message.getType().equalsIgnoreCase("PNOR"))
		{
			//PNOR
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.PNOR_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.PNOR_foreground));
		}
		else if(message.getType().equalsIgnoreCase("NOR"))
		{
			//NOR
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.NOR_background));
			// NOR and PNOR, like CHG and PCHG or CXL and PCXL, each have their own colours;
			// sharing a suffix does not put two types in one branch.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.NOR_foreground));
		}
		else if(message.getType().equalsIgnoreCase("FIL"))
		{
			//FIL
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.FIL_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.FIL_foreground));
		}
		else if(message.getType().equalsIgnoreCase("CXLREJ"))
		{
			//CXLREJ
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.CXLREJ_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.CXLREJ_foreground));
		}
		else if(message.getType().equalsIgnoreCase("REJ"))
		{
			//REJ
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.REJ_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.REJ_foreground));
		}
		else if(message.getType().equalsIgnoreCase("PCHG"))
		{
			//PCHG
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.PCHG_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.PCHG_foreground));
		}
		else if(message.getType().equalsIgnoreCase("CHG"))
		{
			//CHG
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.CHG_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.CHG_foreground));
		}
		else if(message.getType().equalsIgnoreCase("PCXL"))
		{
			//PCXL
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.PCXL_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.PCXL_foreground));
		}
		else if(message.getType().equalsIgnoreCase("CXL"))
		{
			//CXL
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.CXL_background));
			holder.valueText.setTextColor(context.getResources().getColor(R.color.CXL_foreground));
		}
		else
		{
			//default			
			holder.valueText.setBackgroundColor(context.getResources().getColor(R.color.white));
			// Any other type, including an empty one, gets a white background and black text.
			holder.valueText.setTextColor(context.getResources().getColor(R.color.black));
		}
		
		// A recycled view is returned as the same object that was passed in, now carrying this
		// message's text and colours.
		return convertView;
	}

}
