package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.adapters.HelpdeskSingleAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

/**
 * Переписка по одному обращению в службу поддержки
 */
public class HelpdeskSingleActivity extends BaseActivity {
    private ListView messagesListView;
    private HelpdeskSingleAdapter hsAdapter;

    private String topicId;
    private int topicStatus = 1;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityId(MtiVars.ACTIVITY_ID_HELPDESKSINGLE);

        topicId = getIntent().getStringExtra("id");

        messagesListView = (ListView) findViewById(R.id.messages_list);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has(MtiVars.JSON_RESULT)) {
                JSONObject result = jsonObject.getJSONObject(MtiVars.JSON_RESULT);
                topicStatus = result.getJSONObject(MtiVars.JSON_RESULT_SUBJECT).optInt(MtiVars.JSON_RESULT_SUBJECTS_STATUS, 1);
                JSONArray messages = result.getJSONArray(MtiVars.JSON_RESULT_MESSAGES);
                addQueuedMessages(messages);

                hsAdapter = new HelpdeskSingleAdapter(this, messages);
                messagesListView.setAdapter(hsAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the replies to this topic still waiting in the sync queue ("help_desks"). They carry
     * "message_status", so the adapter shows them as not yet synced.
     */
    private void addQueuedMessages(JSONArray messages) throws JSONException {
        JSONObject storeObject = new JSONObject(loadPreferenceString(MtiVars.JSON_STATUS_HELPDESKS, "{}"));
        JSONObject accountObject = storeObject.optJSONObject(AccountManager.getInstance().getId());
        if (accountObject == null || !accountObject.has(topicId)) {
            return;
        }
        JSONObject queuedMessages = accountObject.getJSONObject(topicId).getJSONObject(MtiVars.JSON_STATUS_HELPDESKS_MESSAGES);
        Iterator<String> keys = queuedMessages.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject queuedMessage = queuedMessages.getJSONObject(key);
            JSONObject message = new JSONObject();
            message.put(MtiVars.JSON_RESULT_MESSAGES_TEXT, queuedMessage.optString(MtiVars.JSON_STATUS_HELPDESKS_MESSAGES_TEXT));
            message.put(MtiVars.JSON_RESULT_MESSAGES_TIME, queuedMessage.optInt(MtiVars.JSON_STATUS_HELPDESKS_MESSAGES_TIME));
            message.put(MtiVars.JSON_RESULT_MESSAGES_TIMESTRING, RelativeDateBuilder.getTimeAgo(this,
                    queuedMessage.optInt(MtiVars.JSON_STATUS_HELPDESKS_MESSAGES_TIME), true));
            message.put(MtiVars.JSON_RESULT_MESSAGES_CREATORFIRTSNAME, AccountManager.getInstance().getFirstName());
            message.put(MtiVars.JSON_RESULT_MESSAGES_CREATORLASTNAME, AccountManager.getInstance().getLastName());
            message.put(MtiVars.JSON_RESULT_MESSAGES_ISMINE, HelpdeskSingleAdapter.MINE);
            message.put(MtiVars.JSON_RESULT_MESSAGES_MESSAGESTATUS, 0);
            messages.put(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a reply sent from here shows on return.
        request = new MTIRequest(mtiRequestListener);
        request.execute(getResources().getString(R.string.url_helpdesk_single, AccountManager.getInstance().getToken(), topicId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_helpdesk_single, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_helpdesk_reply) {
            Intent intent = new Intent(this, HelpdeskSendActivity.class);
            intent.setAction(HelpdeskSendActivity.ACTION_SEND_LOGGED_CURRENT);
            intent.putExtra(HelpdeskSendActivity.ACTION_SEND_TOPIC_ID, topicId);
            intent.putExtra(HelpdeskSendActivity.ACTION_SEND_TOPIC_STATUS, topicStatus);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_helpdesk_single;
    }
}
