/*
 * Hosts the scrip screen as tabs on a static TabHost and keeps exactly one tab fragment attached
 * in realtabcontent. It always has All, Market and Sector tabs, and a Contract tab as well when
 * AppConfig.isPMEXAllowed is set. The refresh button runs ScripReloadTask, which fetches scrip
 * JSON and rebuilds the AppState scrip lists, maps and database table. In contract mode its
 * onPostExecute then starts an HttpCallTask, whose result reaches ServerMessageListener and then
 * ContractLoadTask, which rebuilds the contract lists and table. The single progressDialog field
 * is created by ScripReloadTask and dismissed by whichever step ends this chain.
 */
package com.rensatra.tick.Scrip;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpCallTask;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Component.TabContentFactory;
import com.rensatra.tick.Component.TabInfo;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.PingResultHandler;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.ScripAdapter;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.TickRecord;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScripTabsFragmentActivity extends FragmentActivity implements TabHost.OnTabChangeListener{
	
	/**
	 * Static so that fragments such as MarketFragment can hide its tab widget; it holds the host
	 * of the most recently created activity.
	 */
	public static  TabHost tabHost;
	/**
	 * Maps a tab tag such as "Tab1" to its TabInfo. It is filled in setupTabs and read in
	 * onTabChanged.
	 */
	HashMap tabInfos=new HashMap();
	/**
	 * The tab whose fragment is attached now; it is null until the first onTabChanged.
	 */
	TabInfo currentTab=null;
	ScripAdapter scripAdapter;
	ProgressDialog progressDialog;
	Toast sessionExpiredToast ;
    
	@Override
	public void onBackPressed() {
		// the back key is ignored; the header back button closes this screen
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_scrip_tabs_fragment);

		// The tabs must exist before a saved tag can be selected below.
		this.setupTabs(bundle);
		
		if(bundle!=null){
			// Selecting the saved tag calls onTabChanged through the listener that setupTabs
			// registered.
			tabHost.setCurrentTabByTag(bundle.getString("tab")); 
			//set the tab as per the saved state
                       
		}
		
		ImageButton btnScripBack = (ImageButton) findViewById(R.id.back);
		ImageButton btnScripRefresh= (ImageButton) findViewById(R.id.refresh);
		btnScripBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				ScripTabsFragmentActivity.this.finish();				
			}
		});
		
		btnScripRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
			    new ScripReloadTask().execute();
			    
			}
		});
		
		sessionExpiredToast = Toast.makeText(this, "Your Session has been expired!", Toast.LENGTH_LONG);
		sessionExpiredToast.setGravity(Gravity.CENTER, 0, 0);		
	}
	
	
	
	/**
	 * Builds the tab set for the current mode, attaches Tab1 and then starts listening for tab
	 * changes.
	 */
	private void setupTabs(Bundle bundle) {
		
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		TabInfo tabInfo = null;
		if(AppConfig.isPMEXAllowed){
			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab1").setIndicator("All"), ( tabInfo = new TabInfo("Tab1", AllScripFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);

			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab2").setIndicator("Market"), ( tabInfo = new TabInfo("Tab2", MarketFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);
			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab3").setIndicator("Sector"), ( tabInfo = new TabInfo("Tab3", SectorFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);
			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab4").setIndicator("Contract"), ( tabInfo = new TabInfo("Tab4", ContractFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);
			// Only the four-tab layout gets its titles shrunk to size 9.
			for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			{   
			    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			    tv.setTextSize(9.0f);
			}		 		 
		}
		else{
			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab1").setIndicator("All"), ( tabInfo = new TabInfo("Tab1", AllScripFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);

			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab2").setIndicator("Market"), ( tabInfo = new TabInfo("Tab2", MarketFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);
			ScripTabsFragmentActivity.addTab(this, tabHost, tabHost.newTabSpec("Tab3").setIndicator("Sector"), ( tabInfo = new TabInfo("Tab3", SectorFragment.class, bundle) ));
			this.tabInfos.put(tabInfo.tag, tabInfo);		
		}
		
		// Called directly, before the listener is set, so that Tab1's fragment is added at
		// startup. Because currentTab is still null, AllScripFragment is instantiated and added
		// here.
		onTabChanged("Tab1");
		tabHost.setOnTabChangedListener(this);
		
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View tv = tabHost.getTabWidget().getChildAt(i);
	        if ((TextView) tv.findViewById(android.R.id.title) != null)
	        {
	            tv.setBackgroundResource(R.drawable.tab_selector);
	        }
	    }
	}
	
	/**
	 * Each tab's content view comes from a TabContentFactory; the real fragment is swapped in by
	 * onTabChanged.
	 */
	private static void addTab(ScripTabsFragmentActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		tabSpec.setContent(new TabContentFactory(activity));
	    String tag = tabSpec.getTag();

	    // detach a fragment restored from saved state so only the selected tab is shown
	    tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
	    if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
	        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	        ft.detach(tabInfo.fragment);
	        ft.commit();
	        // Runs the detach now, so that a restored fragment is already detached when the tab is
	        // added.
	        activity.getSupportFragmentManager().executePendingTransactions();
	    }

	    tabHost.addTab(tabSpec);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // onCreate reads this tag back to reselect the same tab.
	    outState.putString("tab", tabHost.getCurrentTabTag()); //save the tab selected
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onTabChanged(String tag) {
               
	    TabInfo newTab = null;
	    try {
			Utilities.log(tag);
			newTab = (TabInfo) this.tabInfos.get(tag);

			// Choosing the tab that is already current does nothing. Detached fragments stay in
			// the manager, so a later visit attaches the same instance instead of building a new
			// one.
			if (currentTab != newTab) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (currentTab != null && currentTab.fragment != null) {
					ft.detach(currentTab.fragment);
				}

				if (newTab != null) {
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(this,
								newTab.clazz.getName(), newTab.args);
						ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
					} else {
						ft.attach(newTab.fragment);
					}
				}

				currentTab = newTab;
				ft.commit();
				// Runs the transaction now, so the new fragment's view exists when this method
				// returns.
				getSupportFragmentManager().executePendingTransactions();
			}
		} catch (Exception e) {
			// Any failure is only printed, and currentTab may be left at the old tab.
			e.printStackTrace();
		}
                
	}
    
    
    /**
     * Rebuilds the contract lists and table from the raw response passed as params[0], a
     * '|'-separated list of ';'-separated records.
     */
    private class ContractLoadTask extends AsyncTask<String, Void, Void>  
     {
		 @Override
      protected Void doInBackground(String... params)  
      {
		
			 Thread.currentThread().setName("Contract Loading");
			try 
			{
				String resultRec = params[0];
				
				DatabaseHelper db = new DatabaseHelper(getApplicationContext());
				// The -1 limit keeps empty trailing records; the ';' check below skips them.
				String[] records = resultRec.split("\\|", -1);
				int recsLen = records.length;
				if(resultRec.contains("|")){
					// Memory and the database are cleared only for a response with '|'. One
					// without it leaves both and the load date as they were.
					AppState.contractList.clear();
					AppState.contractNames.clear();
					AppState.contractKeys.clear();
					db.clearContracts();
					for(int i=0; i < recsLen; i++){
						String quoteString = records[i];
						if(quoteString.contains(";"))
						{
							// A record needs at least six ';' fields, in this order: name, type,
							// exchange, maturity month, maturity date, date. A shorter one throws and ends
							// the whole load, keeping only the records parsed up to that point.
							// Example: "GOLD1OZ-JAN;FUT;PMEX;JAN2027;25-01-2027;2027-01-25" gives six fields.
							String[] symbolDatastrs = quoteString.split("\\;", -1);

							TickRecord contract = new TickRecord();
							String name = symbolDatastrs[0];
							String type = symbolDatastrs[1];
							String exchange = symbolDatastrs[2];
							String maturityMonth = symbolDatastrs[3];
							String maturityDate = symbolDatastrs[4];
							String date = symbolDatastrs[5];
							
							
							contract.setContract(name);  
							contract.setType(type);
							contract.setExchange(exchange);
							contract.setMaturityMY(maturityMonth);
							contract.setMaturityDate(maturityDate);
							contract.setRawDate(date);
							 
							 db.insertContract(name,type,exchange,maturityMonth,maturityDate,date);
							 AppState.contractNames.add(contract.getContract());
							 // Keys always use the fixed suffix ":FUT", not the type field, so
							 // "GOLD1OZ-JAN" gives "GOLD1OZ-JAN:FUT".
							 AppState.contractKeys.add(contract.getContract() + ":" + "FUT");
							   AppState.contractList.add(contract);	
								
						}
	
					}
					
					// The contract load date is stored as day/month/year only, with no time part.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					Date now = new Date();
					 String dateStr = sdf.format(now);
					 db.setLoadDateContract(dateStr);
					
				}
			}
	        
	        catch (Exception e) 
	        {
	        	Utilities.logException(e);
			}
                        
		 return null;
      }  

		@Override
	    protected void onPostExecute(Void result)
	    {  
	        super.onPostExecute(result);
	        // Ends the refresh chain by closing the dialog that ScripReloadTask.onPostExecute
	        // showed again.
	        if(progressDialog.isShowing()){
	        	progressDialog.dismiss();
	        }
	    }
      
  }
    
    
 /**
  * Receives the contract response from HttpCallTask. Any of the listed tokens, matched
  * case-insensitively, ends the chain with the dialog closed; any other text is handed to
  * ContractLoadTask.
  */
 private class ServerMessageListener implements PingResultHandler {

	    @Override
		public String onPingResult(String result) {

	    	
			if (result.equalsIgnoreCase("NoInterNet")
					|| result.equalsIgnoreCase("ClientProtocolException")
					|| result.equalsIgnoreCase("IOException")
					|| result.equalsIgnoreCase("Exception")
					|| result.equalsIgnoreCase("ENDUP")) {
				progressDialog.dismiss();
			} else {
				//update contract list here
				ContractLoadTask task = new ContractLoadTask();
				task.execute(result);
				
			}
   
			// The returned value is always null.
			return null;
		}
    	};

    
 
 /**
  * Refetches every scrip from the server using the stored scrip load time, rebuilds all the
  * AppState scrip collections and the scrip table, and records a new load time.
  */
 private class ScripReloadTask extends AsyncTask<Void, Void, Void>  
 {
   @Override
   protected Void doInBackground(Void... params)  
   {
	   Thread.currentThread().setName("Loading All Scrip if not loaded");
	  	HttpSender httpSender = new HttpSender(); 
	  	try 
	  	{
	  		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
    		String loadDate = db.getLoadDateFor("scrip");
    		
    		// An empty load date makes resetLoadDates set the defaults, which are then read again.
    		if(loadDate.isEmpty())
    		{
    			db.resetLoadDates();
    			loadDate = db.getLoadDateFor("scrip");
    		}
    		
    		// The stored value has the form "yyyy-MM-dd HH:mm:ss.SSS", and its spaces and colons
    		// must be URL-encoded.
    		String param = URLEncoder.encode(loadDate, "UTF-8");
    		
    		String detailUrl = AppConfig.baseUrl + "ScripServlet?ScripLoadDateTime="+ param + "&IsReLoad=true";
			String result = httpSender.sendRequest(detailUrl);
	        // A response containing "ENDUP" changes nothing, including the load time.
	        if(result.contains("ENDUP") )
	        {
	        }
	        else{
	        	
			// If the response is not a JSON array, the exception skips all the clearing below.
			JSONArray quotes = new JSONArray(result);
			
			// Lists and the database are cleared only after the JSON parses.
			AppState.scripNames.clear();
			AppState.scripKeys.clear();
			AppState.scripList.clear();
			AppState.scripByKey.clear();
			AppState.scripListsByMarket.clear();
			AppState.scripListsBySector.clear();
			
			db.clearScripData();
			
			for (int index = 0; index < quotes.length(); index++)
			{
				JSONObject part = quotes.getJSONObject(index);
				String market = part.getString("market");
				String code = part.getString("symbol");
				String symbolName = part.getString("symbolName");
				String sectorName = part.getString("sectorName");
				
				// ODL rows from the server are dropped, and ODL entries are rebuilt from REG rows
				// below. So a REG row "ABC" gives both "ABC:REG" and "ABC:ODL".
				if(!market.equalsIgnoreCase("ODL"))
				{
					Quote scripItem = new Quote();
					scripItem.setMarket(market);
					scripItem.setCode(code);
					scripItem.setName(symbolName);
					scripItem.setSector(sectorName);
					
				     db.insertScrip(market,code,symbolName,sectorName);
					 AppState.scripList.add(scripItem);
					
					
					AppState.scripNames.add(scripItem.getCode());
					AppState.scripKeys.add(scripItem.getCode() + ":" + scripItem.getMarket());
					
					//index by market
					if(AppState.scripListsByMarket.containsKey(scripItem.getMarket()))
						AppState.scripListsByMarket.get(scripItem.getMarket()).add(scripItem);
					else{
						ArrayList<Quote> subList = new ArrayList<Quote>();
						subList.add(scripItem);
						AppState.scripListsByMarket.put(scripItem.getMarket(), subList);
					}
					
					//index by sector
					if(AppState.scripListsBySector.containsKey(scripItem.getSector()))
						AppState.scripListsBySector.get(scripItem.getSector()).add(scripItem);
					else{
						ArrayList<Quote> subList = new ArrayList<Quote>();
						subList.add(scripItem);
						AppState.scripListsBySector.put(scripItem.getSector(), subList);
					}
					
					// A later scrip with the same code-and-market key replaces the earlier one
					// here, while the lists above keep both.
					AppState.scripByKey.put(scripItem.getCodeAndMarket(), scripItem);
				}
				
				// REG scrips are added again under the ODL market
				if(market.equalsIgnoreCase("REG"))
				{
					Quote scripItem = new Quote();
					scripItem.setMarket("ODL");
					scripItem.setCode(code);
					scripItem.setName(symbolName);
					scripItem.setSector(sectorName);
					
				     db.insertScrip("ODL",code,symbolName,sectorName);
					 AppState.scripList.add(scripItem);
					
					
					AppState.scripNames.add(scripItem.getCode());
					AppState.scripKeys.add(scripItem.getCode() + ":" + scripItem.getMarket());
					
					//index by market
					if(AppState.scripListsByMarket.containsKey(scripItem.getMarket()))
						AppState.scripListsByMarket.get(scripItem.getMarket()).add(scripItem);
					else{
						ArrayList<Quote> subList = new ArrayList<Quote>();
						subList.add(scripItem);
						AppState.scripListsByMarket.put(scripItem.getMarket(), subList);
					}
					
					//index by sector
					if(AppState.scripListsBySector.containsKey(scripItem.getSector()))
						AppState.scripListsBySector.get(scripItem.getSector()).add(scripItem);
					else{
						ArrayList<Quote> subList = new ArrayList<Quote>();
						subList.add(scripItem);
						AppState.scripListsBySector.put(scripItem.getSector(), subList);
					}
					
					AppState.scripByKey.put(scripItem.getCodeAndMarket(), scripItem);
				}
				
			}//for close
			
			// This timestamp is sent as ScripLoadDateTime on the next refresh.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Date now = new Date();
			 String dateStr = sdf.format(now);
			 db.setLoadDateTimeScrip(dateStr);
	      } //else ENDUP close
	  	}catch(Exception ex) {
			Utilities.logException(ex);
	    }

    return null;
  }  

  @Override
protected void onPostExecute(Void result)
 {  
      super.onPostExecute(result);
      // Dismissed here and, in contract mode, shown again below with a new message.
      if(progressDialog.isShowing()){
     	 progressDialog.dismiss();
     	}
      
      // In contract mode the contract reload follows on the thread pool. Its result arrives in
      // ServerMessageListener, which dismisses this same dialog on a failure; else ContractLoadTask does.
      if(AppConfig.isPMEXAllowed){
		    progressDialog.setMessage("Reloading Contract...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			String pePageUrl = AppConfig.baseUrl + "PMEXContract";
			// Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
			// executor.
			new HttpCallTask(getApplicationContext(), new ServerMessageListener()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pePageUrl);
		}
              
       scripAdapter = new ScripAdapter(ScripTabsFragmentActivity.this,AppState.scripList,"All");
	  scripAdapter.notifyDataSetChanged();
      
      
  }


  @Override
  protected void onPreExecute()
  {  
      super.onPreExecute();
      // Each run builds a new dialog, and the field always points to the one this run shows.
      if(progressDialog != null)
    	  progressDialog = null;
      
      progressDialog = new ProgressDialog(ScripTabsFragmentActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);            
      progressDialog.setCancelable(false);
      progressDialog.setMessage("Reloading Scrip...");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.show();
  }

  }//ScripReLoadTask close
 
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event)
 {
     // The first back press calls the empty onBackPressed, and the event still goes on to the
     // superclass handler.
     if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
     {
         onBackPressed();
     }

     return super.onKeyDown(keyCode, event);
 }
    
}
