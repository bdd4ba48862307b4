/*
 * Lists five fixed top-mover categories, and tapping one opens Top_Mover_Watch_Activity with the
 * row's marketName text as the moverName extra. Back navigation does nothing on this screen, and
 * each resume stores this activity in AppState.appContext.
 */
package com.rensatra.tick.Watches;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.adapter.TopWatchesAdapter;

public class TopMoverActivity extends ListActivity {

    TopWatchesAdapter adapter = null;
    ListView listView;

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);

        listView = (ListView) findViewById(android.R.id.list);
        // Order and wording come from this array, but the label sent on tap is read back from the
        // row view, so it is whatever TopWatchesAdapter displays for the entry.
        String moverNames[] = {"Volume Leaders", "Gainers by Price", "Gainers by Percentage", "Losers by Price", "Losers by Percentage"};
        adapter = new TopWatchesAdapter(this, moverNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                TextView marketNameText = (TextView) view.findViewById(R.id.marketName);
                String marketName = marketNameText.getText().toString();
                Intent i = new Intent(TopMoverActivity.this, Top_Mover_Watch_Activity.class);
                i.putExtra("moverName", marketName);
                startActivity(i);


            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.watch, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is routed to the empty onBackPressed; every event, repeats
        // included, is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();


        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so AppState.appContext points to this screen after the user
        // returns to it.
        AppState.appContext = this;
    }
}
