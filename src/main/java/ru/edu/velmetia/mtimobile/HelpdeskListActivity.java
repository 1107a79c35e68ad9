package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.adapters.HelpdeskAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.MtiVars;

/**
 * Обращения пользователя в службу поддержки
 */
public class HelpdeskListActivity extends BaseActivity {
    private ListView subjectsListView;
    private HelpdeskAdapter hAdapter;

    private MTIRequest request;
    private String apiResponse = null;

    private MTIRequestListener mtiRequestListener = new MTIRequestListener() {
        @Override
        public void doOnPreExecute() {

        }

        @Override
        public void doOnPostExecute(String result) {
            apiResponse = result;
            initViews();
        }
    };

    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            Intent intent = new Intent(HelpdeskListActivity.this, HelpdeskSingleActivity.class);
            intent.putExtra("id", String.valueOf(hAdapter.getItemId(position)));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityId(MtiVars.ACTIVITY_ID_HELPDESKLIST);

        subjectsListView = (ListView) findViewById(R.id.helpdesk_list);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has(MtiVars.JSON_RESULT)) {
                JSONObject result = jsonObject.getJSONObject(MtiVars.JSON_RESULT);
                JSONArray subjects = result.getJSONArray(MtiVars.JSON_RESULT_SUBJECTS);
                JSONArray categories = result.getJSONArray(MtiVars.JSON_RESULT_CAREGORIES);

                // The adapter looks category names up by id, the server sends [{id, name}]
                JSONObject categoriesById = new JSONObject();
                for (int i = 0; i < categories.length(); i++) {
                    categoriesById.put(categories.getJSONObject(i).optString(MtiVars.JSON_RESULT_CAREGORIES_ID),
                            categories.getJSONObject(i).optString(MtiVars.JSON_RESULT_CAREGORIES_NAME));
                }

                hAdapter = new HelpdeskAdapter(this, subjects, categoriesById);
                subjectsListView.setAdapter(hAdapter);
                subjectsListView.setOnItemClickListener(listViewClickListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so new topics and replies show on return.
        request = new MTIRequest(mtiRequestListener);
        request.execute(getResources().getString(R.string.url_helpdesk_list, AccountManager.getInstance().getToken()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_helpdesk_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_helpdesk_new) {
            Intent intent = new Intent(this, HelpdeskSendActivity.class);
            intent.setAction(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_helpdesk_list;
    }
}
