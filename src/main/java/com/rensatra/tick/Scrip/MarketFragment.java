/*
 * Shows the market names held in the shared AppState.codeList and downloads them once when that
 * list is empty. onStart either binds the cached list at once or runs MarketNamesTask. That task
 * fetches a ';'-separated list, turns known codes into "CODE - Label" text, sorts it and refills
 * codeList in place. Its onPostExecute then binds a MarketAdapter on the UI thread. While the task
 * runs, a progress dialog is shown and the shared tab widget of ScripTabsFragmentActivity is
 * hidden.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.MarketAdapter;

import java.util.Arrays;
import java.util.Collections;

/**
 * Lists the market names. Choosing an entry that contains "-" opens MarketScripFragment for the code
 * before the dash.
 */
public class MarketFragment extends ListFragment{
	private Utilities util = new Utilities();
	ProgressDialog progressDialog;
	private ListView listView;
	private MarketAdapter adapter ;
	private Toast toast;
	/**
	 * Kept from onCreateView so that onStart can pass it to getLayoutInflater when it builds the
	 * toast view.
	 */
	private Bundle savedState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedState) {
		//Inflate the layout for this fragment
		this.savedState = savedState;
		
		View rootView = inflater.inflate(R.layout.activity_market,container, false);

		// The keyboard state is only written to the log; nothing else depends on it.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Utilities.log(inputManager.isAcceptingText());
		
		
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Found through the activity rather than rootView, which works because onStart runs after
		// the fragment's view is attached.
		listView = (ListView) getActivity().findViewById(android.R.id.list);
		
		listView.setFastScrollEnabled(true);
		
		// A non-empty codeList is reused as it is, so coming back to this tab does not call the
		// server again.
		if(AppState.codeList.size() <= 0){
			MarketNamesTask task = new MarketNamesTask();
	        task.execute();
		}
		else
		{
			adapter = new MarketAdapter(getActivity(),AppState.codeList);
		    setListAdapter(adapter);
			
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view,int position, long id) 
	            {
	          
	            		String selectedItem =(String) parent.getItemAtPosition(position);
	            	
	            		// After expansion "REG" reads "REG - Regular", and splitting on "-" and
	            		// trimming sends "REG" as the market argument. Entries without a dash do
	            		// nothing.
	            		if(selectedItem.indexOf("-") >= 0){
	            			
	            			FragmentTransaction ft = getFragmentManager().beginTransaction();
	            			
	            			ft.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
	            			
	            			MarketScripFragment fragment = new MarketScripFragment();
	            			Bundle bundle = new Bundle();
	            			bundle.putString("market", selectedItem.split("-")[0].trim());
	            			fragment.setArguments(bundle);
	            			
	            			// Uses add, not replace, so the new fragment sits over the current
	            			// content under the tag "MarketSub", and no back-stack entry is
	            			// recorded.
	            			ft.add(R.id.realtabcontent, fragment, "MarketSub");
	            			ft.commit();
	            			
	            		}
	            }
	        });
		
		// Builds a long, vertically centred warning toast from the toast_warning layout.
		View layout = getLayoutInflater(savedState).inflate(R.layout.toast_warning,(ViewGroup) getActivity().findViewById(R.id.toast_layout_root));
		TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
		toastTextView.setText("Your Session has been expired!");
		
		toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
    }
	
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume records this fragment's activity as the shared app context.
		AppState.appContext = getActivity() ;
		
	}



	private class MarketNamesTask extends AsyncTask<Void, Void, Void>  
	{
	    @Override
	    protected Void doInBackground(Void... params)  
	    {
		    	Thread.currentThread().setName("MarketNames");
		    	new HttpSender();
			 
				try 
							 {
								 // The server is asked only while the list still shows no rows.
								 if(listView.getCount() <= 0)
								 { 
									 String detailUrl = AppConfig.baseUrl + "Util?type=MarketNames";
								     String result = HttpSender.sendRequest(detailUrl);
							         // A response containing "ENDUP" leaves codeList as it was,
							         // and onPostExecute binds whatever it holds.
							         if(result.contains("ENDUP") )
							         {

									 }
									 else
									 {
										 // For example, "REG;ODL;FUT" gives three names.
										 String names[] = result.split(";") ;
										 
										 if(names.length > 0)
										 {
											 // expand market codes into readable labels
											 for (int i=0; i <  names.length ; i++)
											 {
												 // Only the first matching code in this chain is
												 // expanded, so the order matters. "ODL" becomes "ODL
												 // - Odd Lot", while an entry that also contains an
												 // earlier code never gets the "LB" label.
												 if(names[i].contains("REG"))
												 {
													 names[i] = names[i].replace("REG", "REG - Regular") ;
												 }
												 else
													 if(names[i].contains("FUT"))
													 {
														 names[i] = names[i].replace("FUT", "FUT - Future") ;
													 }
													 else
														 if(names[i].contains("IPO"))
														 {
															 names[i] = names[i].replace("IPO", "IPO - Initial Public Offering") ;
														 }
														 else
															 if(names[i].contains("ODL"))
															 {
																 names[i] = names[i].replace("ODL", "ODL - Odd Lot") ;
															 }
															 else
																 if(names[i].contains("CSF"))
																 {
																	 names[i] = names[i].replace("CSF", "CSF - Cash Settled Future") ;
																 }
																 else
																	 if(names[i].contains("SIF"))
																	 {
																		 names[i] = names[i].replace("SIF", "SIF - Stock Index Future") ;
																	 }
																	 else
																		 if(names[i].contains("LB"))
																		 {
																			 names[i] = names[i].replace("LB", "LB - Leverage Buy") ;
																		 }
												 					 
												 					   
											  }
										 }
										 else
										 {
											 Toast.makeText(getActivity(), "Unable to Load the Markets Names!", Toast.LENGTH_LONG).show();
										 }
										 
										
										 // Sorting happens after expansion, so the order follows
										 // the full labels. codeList is cleared and refilled
										 // rather than replaced, so any holder of the same list
										 // sees the new names.
										 Arrays.sort(names);
										 AppState.codeList.clear();
										 Collections.addAll(AppState.codeList, names);	
										 
										 Arrays.sort(names);
										 ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.GONE);
									 }//else ENDUP
									
					}//if count ends
									
								}
								catch (Exception ex)
								{
									Utilities.logException(ex);
								}
								
      return null;
    }  

	@Override
    protected void onPostExecute(Void result)
    {  
        super.onPostExecute(result);
        // The dialog was created in onPreExecute, which always runs before this method.
        if(progressDialog.isShowing()){
       	 progressDialog.dismiss();
       	}
        
        adapter = new MarketAdapter(getActivity(),AppState.codeList);
	    setListAdapter(adapter);
        
        
    }


    @Override
    protected void onPreExecute()
    {  
        super.onPreExecute();
        if(progressDialog != null)
      	  progressDialog = null;
        
        progressDialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);            
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Retrieving Market Names!");
        progressDialog.show();
       
        // Hides the tabs while the names load. The successful path hides them again at the end of
        // doInBackground.
        ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.GONE);
       
    }

    }//MarketNamesTask close
	
	
}
