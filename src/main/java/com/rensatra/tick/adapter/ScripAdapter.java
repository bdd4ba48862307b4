/*
 * Serves a searchable quote list with a letter index for fast scrolling. The constructor keeps the
 * given list as both the full set and the displayed set, and builds the index from it. The filter
 * matches against the full set, and on publish it swaps in the matches, clears and rebuilds all
 * four index structures from them, then notifies the list. getView shows the code, name, market
 * and sector of each displayed quote.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.holder.DetailHolder;
import com.rensatra.tick.model.Quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists quotes with a fast-scroll index keyed by the first letter of each quote's toString, and
 * filters the quotes it was given.
 */
public class ScripAdapter extends BaseAdapter implements Filterable, SectionIndexer{

	/**
	 * The full set that every filter pass searches. It is only assigned in the constructor.
	 */
	List<Quote> 	items = new ArrayList<Quote>();
	/**
	 * What the list shows. It is the same list object as items until a filter result replaces it
	 * with a new list of matches.
	 */
	List<Quote> 	displayedItems = new ArrayList<Quote>();

	LayoutInflater inflater = null;

	/**
	 * positionSections maps a displayed position to its section number, and sectionPositions maps
	 * a section number to the first position in it. sectionIndexByLetter gives each first letter a
	 * section number in order of first appearance.
	 */
	ArrayList<Integer> positionSections = new ArrayList<Integer>();
	ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
	HashMap<String, Integer> sectionIndexByLetter = new HashMap<String, Integer>();

	ArrayList<String> sectionLetters = new ArrayList<String>();

	String label = "Scrip";

	Context context;
	private String primaryText = "";
	private String secondaryText = "";
	public ScripAdapter(Context context, List<Quote> items, String label) {
		this.context	=	context;
		this.label		=	label;
		inflater		=	(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(items!=null){
			this.items 			= 	items;
			this.displayedItems = 	items;
			buildSectionIndex(items);
		}
	}
	/**
	 * Example: for Apple, beta, Avocado and an empty name, A gets section 0 and B gets section 1,
	 * positionSections becomes 0, 1, 0, 0 and sectionPositions becomes 0, 1. Letters are
	 * upper-cased, so case does not split sections, and an item whose toString is empty falls into
	 * section 0.
	 */
	private void buildSectionIndex(List<Quote> items) {

		for(int i=0; i<items.size(); i++) {

			String itemName = items.get(i).toString();

			if ( itemName.length() > 0 ) {

				String section = itemName.substring(0,1).toUpperCase();

				if ( !sectionIndexByLetter.containsKey(section) ) {
					sectionIndexByLetter.put(section, sectionIndexByLetter.size());
					sectionLetters.add(section);
				}
			}
		}

		// -- Build a index from position to specific section
		for(int i=0; i<items.size(); i++) {
			String itemName = items.get(i).toString();

			if ( itemName.length() > 0 ) {

				String section = itemName.substring(0,1).toUpperCase();

				if ( sectionIndexByLetter.containsKey(section) ) {
					positionSections.add( sectionIndexByLetter.get(section) );
				} 
				else {
					positionSections.add( 0 );
				}
			}
			else{
				positionSections.add(0);
			}
		}

		// -- Build an index from specific section to first list item in that section
		for ( int i=0; i<sectionIndexByLetter.size(); i++ ) {
			sectionPositions.add(0);
			for ( int j = 0; j<items.size(); j++ ) {
				if ( positionSections.get(j) == i ) {
					sectionPositions.set(i,j);
					break;
				}
			}
		}
	}

	public void setPrimaryText(String primaryText){
		this.primaryText = primaryText;
	}
	public void setSecondaryText(String secondaryText){
		this.secondaryText = secondaryText;
	}

	public int getCount() {
		return displayedItems.size();
	}

	public Filter getFilter() {

		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence filterText, FilterResults results) {
				displayedItems = (List<Quote>) results.values;
				// buildSectionIndex only appends to these structures, so they are cleared first;
				// otherwise stale entries would sit ahead of the new ones.
				sectionIndexByLetter.clear();
				sectionLetters.clear();
				positionSections.clear();
				sectionPositions.clear();
				buildSectionIndex(displayedItems);
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence filterText) {
				FilterResults results = new FilterResults();
				ArrayList<Quote> arrayContaining = new ArrayList<Quote>();
				// Matching is a case-insensitive substring test on each quote's toString, so the
				// text ba keeps both Cobalt and BASE.
				String textUpperCase = filterText.toString().toUpperCase();

				for(int i=0; i<items.size(); i++) {
					if((items.get(i).toString().toUpperCase()).contains(textUpperCase))
						arrayContaining.add(items.get(i));
				}
				results.count  = arrayContaining.size();
				results.values = arrayContaining;

				return results;
			}

		};
	}

	public Object getItem(int i) {
		return displayedItems.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public int getPositionForSection(int section) {
		// An out-of-range section is logged and answered with position 0 instead of throwing.
		int pos = 0;
		try { 
			pos = sectionPositions.get(section);
		}
		catch (Exception e) { 
			Utilities.logException(e);
		}
		return pos;
	}

	public int getSectionForPosition(int position) {
		// The index is rebuilt from the displayed items on each filter result, so it matches the
		// displayed positions.
		return positionSections.get(position);
	}

	public Object[] getSections() {
		return sectionLetters.toArray();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		DetailHolder holder = new DetailHolder();

		if ( convertView == null ) {
			convertView = inflater.inflate(R.layout.listitem_scrip, null);
			holder.nameText = (TextView) convertView.findViewById(R.id.symbol);

			holder.priceText = (TextView) convertView.findViewById(R.id.symbol_name);
			holder.changeText = (TextView) convertView.findViewById(R.id.market);
			holder.volumeText = (TextView) convertView.findViewById(R.id.sector_name);
			convertView.setTag(holder);
		}
		Quote item = (Quote) getItem(position);

		holder = (DetailHolder) convertView.getTag();

		holder.nameText.setText(item.getCode());

		holder.priceText.setText(item.getName());
		holder.changeText.setText(item.getMarket());
		holder.volumeText.setText(item.getSector());

		return convertView;
	}
}
