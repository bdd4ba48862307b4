/*
 * Lets the user choose a preferred account from the accounts held in shared AppState. The accounts
 * are fetched from the server only when that list is empty; otherwise the stored list is shown at
 * once. On each start, the account saved for the client is read from DatabaseHelper into AppState.
 * That number decides which row shows the check mark. Tapping a row saves that account for the
 * client, copies it into AppState and redraws the list so the check mark moves.
 */
package com.rensatra.tick.Settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Component.HttpSender;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Pair;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPreferredAccountActivity extends ListActivity {

	ListView accountList;
	AccountAdapter adapter;
	ImageButton backButton;
	Toast toast;
	ProgressDialog progressDialog;
	DatabaseHelper accountStore;
	/**
	 * Shared by all getView calls and reassigned on each one, so it is valid only within a single
	 * call.
	 */
	ViewHolder holder;

	/**
	 * Hardware back is ignored; the screen's own back button is the way out.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_preferred_account);
		accountList = (ListView) findViewById(android.R.id.list);
		backButton = (ImageButton) findViewById(R.id.preferredBack);
		accountList.setFastScrollEnabled(true);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{		
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
			{			
				onBackPressed();
			}		
		return super.onKeyDown(keyCode, event);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.appContext = this;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The list lives in shared AppState and is loaded only when it is empty, so after the
		// first load later visits reuse it without a server call.
		if (AppState.accountList.size() <= 0) {
			new LoadAccountsTask().execute();
		} else {
			adapter = new AccountAdapter(getApplicationContext(),
					AppState.accountList);
			setListAdapter(adapter);
		}

		// Runs on every start and copies the saved account for the client into AppState;
		// getAccount is called once for the number and once for the name.
		accountStore = new DatabaseHelper(getApplicationContext());
		AppState.accountNumber = accountStore.getAccount(AppState.clientCode)
				.getFirst();
		AppState.accountName = accountStore.getAccount(AppState.clientCode)
				.getSecond();

		// The adapter wraps the same AppState.accountList object, so position names the same
		// account in both. The choice is saved and logged for the client, then copied into
		// AppState, and notifyDataSetChanged redraws the rows so the check mark moves to it.
		accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Pair selected = (Pair) adapter.getItem(position);
				accountStore.saveAccountWithScrip(
						AppState.accountList.get(position), AppState.clientCode);
				accountStore.logAccounts(AppState.clientCode);
				AppState.accountNumber = selected.getFirst();
				AppState.accountName = selected.getSecond();
				adapter.notifyDataSetChanged();

			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Prepares a centered long toast with the session-expired text from the warning layout.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_warning,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout.findViewById(R.id.toastText);
		text.setText("Your Session has been expired!");
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
	}

	/**
	 * Shows each Pair as account number (first) and name (second). It keeps a reference to the
	 * given list rather than a copy, so changes to that list appear after the next redraw.
	 */
	public class AccountAdapter extends BaseAdapter {

		Context context;
		List<Pair> accounts;

		public AccountAdapter(Context context, List<Pair> list) {
			this.context = context;
			this.accounts = list;
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return accounts.indexOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A row is inflated only when no recycled view is passed in; recycled rows carry their
			// ViewHolder as the tag, which avoids repeating the findViewById lookups.
			if (convertView == null) {
				// Inflate the Layout
				convertView = vi.inflate(R.layout.listitem_account,
						null);
				holder = new ViewHolder();

				holder.numberText = (TextView) convertView
						.findViewById(R.id.accNo);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.accName);
				holder.checkMark = (ImageView) convertView
						.findViewById(R.id.check);

				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			// The check mark marks the row whose number equals AppState.accountNumber, ignoring
			// case; INVISIBLE rather than GONE keeps every row the same width.
			if (accounts.get(position).getFirst()
					.equalsIgnoreCase(AppState.accountNumber)) {
				holder.checkMark.setVisibility(View.VISIBLE);
			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);
			}
			
			holder.numberText.setText(accounts.get(position).getFirst());
			holder.nameText.setText(accounts.get(position).getSecond());
			
			return convertView;
		}

	}

	private class ViewHolder {
		TextView nameText;
		TextView numberText;
		ImageView checkMark;
	}
	
	/**
	 * Fetches the client's accounts once, behind a progress dialog that cannot be cancelled, then
	 * shows the shared list.
	 */
	private class LoadAccountsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("Loading All Account");
			try {
				String userId = URLEncoder.encode(AppState.clientCode, "UTF-8");
				String sessionID = URLEncoder.encode(AppState.sessionId, "UTF-8");
				String activity = URLEncoder.encode("SetPreferredAccount", "UTF-8");

				String response = HttpSender.sendRequest(AppConfig.baseUrl + "GetAccount?FromActivity="
						+ activity + "&userid=" + userId + "&SESSION_ID=" + sessionID
						+ "&account=android");
				// An ENDUP reply adds nothing. Otherwise the reply must be a JSON array of
				// objects, each with "account" and "name" strings; for example
				// [{"account":"A1","name":"N"}] adds one Pair.
				if (!response.contains("ENDUP")) {
					JSONArray array = new JSONArray(response);
					for (int i = 0; i < array.length(); i++) {
						JSONObject accountData = array.getJSONObject(i);
						Pair account = new Pair();
						account.setFirst(accountData.getString("account"));
						account.setSecond(accountData.getString("name"));
						// Each account is appended as soon as it is parsed, so a parse error
						// partway through keeps the ones added before it.
						AppState.accountList.add(account);
					}
				}
			} catch (JSONException e) {
				Utilities.logException(e);
			} catch (Exception e) {
				Utilities.logException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// The adapter is set even when nothing was loaded, in which case the list shows empty.
			adapter = new AccountAdapter(getApplicationContext(),
					AppState.accountList);
			setListAdapter(adapter);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog = null;
			progressDialog = new ProgressDialog(SetPreferredAccountActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading Accounts!");
			progressDialog.show();
		}

	}

}
