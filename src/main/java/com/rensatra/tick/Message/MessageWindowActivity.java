/*
 * Lists the order messages held in AppState.ordersByKey. onResume and the refresh button both call
 * loadMessages, which rebuilds the shared messages list and posts it to the MessageAdapter on the
 * UI thread. Each resume also records this activity as AppState.appContext.
 */
package com.rensatra.tick.Message;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.rensatra.fairtrade.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.adapter.MessageAdapter;
import com.rensatra.tick.model.LogMessage;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageWindowActivity extends Activity {

    /**
     * Reused on every reload: it is cleared and refilled rather than replaced, so the adapter
     * receives the same list instance each time.
     */
    private ArrayList<LogMessage> messages = new ArrayList<LogMessage>();
    private MessageAdapter adapter;
    private ListView listView;

    private void loadMessages() {

        try {

            messages.clear();

            Iterator<String> it = AppState.ordersByKey.keySet().iterator();
            while (it.hasNext()) {
                // Inserting at index 0 reverses the map's iteration order; keys met as k1, k2, k3
                // give the list [k3, k2, k1].
                messages.add(0, AppState.ordersByKey.get(it.next()));
            }

            System.out.println("allData is: " + messages);

            showMessages(messages);

        } catch (Exception e) {
            // Any failure during the rebuild is only logged, and the list view keeps whatever the
            // adapter last held.
            Utilities.logException(e);
        }
    }

    private void showMessages(final ArrayList<LogMessage> allData) {
        // Posted through runOnUiThread so the adapter is always changed on the UI thread,
        // whichever thread called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setMessages(allData);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window);

        listView = (ListView) findViewById(R.id.listView);

        // The adapter must exist before any loadMessages call because showMessages uses it, and
        // onCreate runs before onResume, which makes this hold.
        adapter = new MessageAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        ((ImageButton) findViewById(R.id.refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.log("Refresh Button of Messages is Pressed!");
                loadMessages();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_window, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Set on every resume so shared code that uses AppState.appContext reaches this visible
        // activity.
        AppState.appContext = this;
        loadMessages();
    }

}
