package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.adapters.ContactsAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.MtiVars;

/**
 * Контакты: телефоны и прочие способы связи. Нажатие на телефон открывает набор номера.
 */
public class ContactsActivity extends BaseActivity {
    private ListView contactsListView;
    private ContactsAdapter cAdapter;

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

    // Only phone rows are enabled in ContactsAdapter, so only they reach this listener.
    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cAdapter.getItem(position).get(MtiVars.JSON_RESULT_CONTACTVALUE)));
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityId(MtiVars.ACTIVITY_ID_CONTACTS);

        contactsListView = (ListView) findViewById(R.id.contacts_list);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has(MtiVars.JSON_RESULT)) {
                JSONObject result = jsonObject.getJSONObject(MtiVars.JSON_RESULT);
                cAdapter = new ContactsAdapter(this, result.optJSONArray(MtiVars.JSON_RESULT_PHONES),
                        result.optJSONArray(MtiVars.JSON_RESULT_OTHERCONTACTS));
                contactsListView.setAdapter(cAdapter);
                contactsListView.setOnItemClickListener(listViewClickListener);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (apiResponse == null) {
            request = new MTIRequest(mtiRequestListener);
            request.execute(getResources().getString(R.string.url_contacts, AccountManager.getInstance().getToken()));
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_contacts;
    }
}
