/*
 * Fetches and shows one list of the home screen, leaving the endpoint, the row label and the tap
 * action to subclasses. onCreateView reads the stored user_id and builds a bare ListView. onResume
 * starts a timer that posts user_id to url() at once and then every refresh period, and onPause
 * cancels it. Each good reply replaces rows and the adapter's labels together, so a tapped
 * position finds the JSON row behind its label.
 */
package ixdavel.com.naturalchat;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list of the home screen (friends or groups): posts the stored user_id to url(), shows a label
 * for each row of the reply, refreshed every Constant.chat_list_refresh_rate while shown, and
 * opens a row when it is tapped.
 */
public abstract class ChatListFragment extends Fragment {

    /**
     * Kept in step with the adapter: index i here is the row whose label sits at adapter position
     * i, and the click handler relies on that.
     */
    final List<JSONObject> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String user_id = "";
    private Timer t;

    abstract String url();

    abstract String label(JSONObject row) throws JSONException;

    abstract void open(JSONObject row) throws JSONException;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read once per view creation, so an account stored later is only seen when the view is
        // made again.
        user_id = getActivity().getSharedPreferences("majhe_prefs", Context.MODE_PRIVATE).getString("user_id", "");
        ListView lv = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // A row without a key that the subclass needs ends here: the exception is
                    // printed and nothing opens.
                    open(rows.get(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return lv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer on each resume, because a cancelled java.util.Timer can't be scheduled
        // again.
        t = new Timer();
        t.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread, and each tick starts a new request task.
                new GetListAsyncTask().execute();
            }
        }, 0, Constant.chat_list_refresh_rate);
    }

    @Override
    public void onPause() {
        super.onPause();
        t.cancel();
    }

    public class GetListAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return Constant.postForm(url(), new Uri.Builder().appendQueryParameter("user_id", user_id).build().getEncodedQuery());
        }

        @Override
        public void onPostExecute(String result) {
            // A null reply, or one that arrives after the fragment has been detached, leaves the
            // list untouched.
            if (result == null || !isAdded()) {
                return;
            }
            try {
                JSONObject js = new JSONObject(result);
                // Only response_code "0" replaces the list; any other code keeps the rows already
                // shown.
                if (js.getString("response_code").equals("0")) {
                    JSONArray ja = new JSONArray(js.getString("response_message"));
                    rows.clear();
                    adapter.clear();
                    for (int i = 0; i < ja.length(); i++) {
                        rows.add(ja.getJSONObject(i));
                        adapter.add(label(ja.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
