/*
 * Lists futures contracts with a fast-scroll letter index and a text filter. The constructor's
 * list is shown until filtering. The filter searches AppState.contractList instead, matching each
 * record's toString case-insensitively, and publishResults swaps the shown list. Section data is
 * built once from the constructor's list and is not rebuilt when the filter changes what is shown.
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
import com.rensatra.tick.holder.SummaryHolder;
import com.rensatra.tick.model.TickRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContractAdapter extends BaseAdapter implements Filterable, SectionIndexer {

    List<TickRecord> contracts = new ArrayList<>();
    /**
     * Starts as the same list object as contracts; after filtering it holds the filter's result
     * list.
     */
    List<TickRecord> filteredContracts = new ArrayList<>();
    Context context;
    LayoutInflater inflater = null;
    /**
     * For each section number, the first position whose letter falls in that section.
     */
    ArrayList<Integer>
            positionForSections = new ArrayList<>();
    /**
     * Section number for each position of the constructor's list, in order.
     */
    ArrayList<Integer> sectionForPositions = new ArrayList<>();
    /**
     * Maps an upper-cased first letter to its section number, in order of first appearance.
     */
    HashMap<String, Integer> letterIndexes = new HashMap<>();
    ArrayList<String> sectionLetters = new ArrayList<>();
    String sectionTitle = "Contract";

    // Builds the alphabetical section index from the first letter of each contract.
    private void buildSectionIndex(List<TickRecord> m) {
        // Example: records ABC, AXY and BCD give A as section 0 and B as 1, sectionForPositions
        // [0, 0, 1] and positionForSections [0, 2]. Letters aren't sorted, and a record whose
        // toString is empty goes to section 0.
        String s = "";
        for (int i = 0; i < m.size(); i++) {
            s = m.get(i).toString();
            if (s.length() > 0) {
                String letter = s.substring(0, 1).toUpperCase();

                if (!letterIndexes.containsKey(letter)) {
                    letterIndexes.put(letter, letterIndexes.size());
                    sectionLetters.add(letter);
                }

            }
        }


        for (int i = 0; i < m.size(); i++) {
            s = m.get(i).toString();
            if (s.length() > 0) {
                String letter = s.substring(0, 1).toUpperCase();
                if (letterIndexes.containsKey(letter)) {
                    sectionForPositions.add(letterIndexes.get(letter));
                } else {
                    sectionForPositions.add(0);
                }

            } else {
                sectionForPositions.add(0);
            }

        }

        // Each section's first position is found by a linear scan, starting from 0 as the default.
        for (int i = 0; i < letterIndexes.size(); i++) {
            positionForSections.add(0);
            for (int j = 0; j < m.size(); j++) {
                if (sectionForPositions.get(j) == i) {
                    positionForSections.set(i, j);
                    break;
                }
            }

        }

    }

    public ContractAdapter(Context context, List<TickRecord> m, String sectionTitle) {
        this.context = context;
        this.sectionTitle = sectionTitle;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null list, both lists stay empty and there are no sections.
        if (m != null) {
            this.contracts = m;
            this.filteredContracts = contracts;
            buildSectionIndex(contracts);
        }

    }

    @Override
    public int getCount() {
        return filteredContracts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults oReturn = new FilterResults();
                List<TickRecord> results = new ArrayList<>();
                // performFiltering runs on a worker thread. A record matches when its upper-cased
                // toString contains the upper-cased text, so an empty constraint returns the whole
                // AppState.contractList.
                String constraintUpperCase = charSequence.toString().toUpperCase();
                for (int j = 0; j < AppState.contractList.size(); j++) {

                    Utilities.log("Logs.contractListAll.get(j).toString() = " + AppState.contractList.get(j).toString());
                    if (AppState.contractList.get(j).toString().toUpperCase().contains(constraintUpperCase.toString()))
                        results.add(AppState.contractList.get(j));

                }
                oReturn.count = results.size();
                oReturn.values = results;
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                for (int j = 0; j < ((List<TickRecord>) filterResults.values).size(); j++) {

                    Utilities.log("publishResults = " + ((List<TickRecord>) filterResults.values).get(j).toString());
                }

                // publishResults runs on the main thread, so the shown list is replaced there
                // before the view refreshes.
                filteredContracts = (List<TickRecord>) filterResults.values;

                notifyDataSetChanged();

            }
        };
    }

    @Override
    public Object getItem(int position) {
        return filteredContracts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        int index = 0;
        try {
            // A section outside the table is logged and maps to position 0.
            index = positionForSections.get(section);
        } catch (Exception e) {
            Utilities.logException(e);
        }
        return index;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Indexes the constructor-list table directly, so the position must be below that list's
        // size.
        return sectionForPositions.get(position);
    }

    @Override
    public Object[] getSections() {
        return sectionLetters.toArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SummaryHolder holder = null;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.listitem_contract, null);

            holder = new SummaryHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.txtContract);
            holder.priceText = (TextView) convertView.findViewById(R.id.txtContractName);
            holder.changeText = (TextView) convertView.findViewById(R.id.txtDate);
            holder.volumeText = (TextView) convertView.findViewById(R.id.txtExchange);

            convertView.setTag(holder);
        } else {
            holder = (SummaryHolder) convertView.getTag();
        }
        TickRecord rowItem = (TickRecord) getItem(position);
        Utilities.log("Contract rowItem  = " + rowItem);

        holder.nameText.setText(rowItem.getContract());
        holder.changeText.setText(rowItem.getFormattedDate());
        // The holder names don't follow the layout: priceText sits on txtContractName and always
        // shows FUT, changeText on txtDate shows the formatted date, and volumeText on txtExchange
        // shows the exchange.
        holder.priceText.setText("FUT");
        holder.volumeText.setText(rowItem.getExchange());
        return convertView;
    }
}
