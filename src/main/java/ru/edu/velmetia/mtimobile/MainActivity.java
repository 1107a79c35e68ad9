package ru.edu.velmetia.mtimobile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.adapters.MainMenuAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;

/**
 * Главное меню, загружаемое с сервера
 */
public class MainActivity extends BaseActivity {
    private ListView menuListView;
    private MainMenuAdapter mAdapter;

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

    /**
     * Items are read through getItem, so a recycled row opens its own item.
     */
    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            HashMap<String, String> item = (HashMap<String, String>) mAdapter.getItem(position);
            try {
                Functions.openActivityByName(MainActivity.this, item.get(MtiVars.JSON_RESULT_ACTIVITY),
                        new JSONObject(item.get(MtiVars.JSON_RESULT_ACTIVITYPARAMS)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityId(MtiVars.ACTIVITY_ID_INDEX);
        this.setCheckAppUpdateAvailable(true);

        menuListView = (ListView) findViewById(R.id.main_menu);
        menuListView.setOnItemClickListener(listViewClickListener);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            JSONArray menuArray = jsonObject.optJSONArray(MtiVars.JSON_RESULT);
            if (menuArray != null) {
                mAdapter = new MainMenuAdapter(this, menuArray);
                menuListView.setAdapter(mAdapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The menu is loaded only once. Later resumes reuse the stored response.
        if (apiResponse == null) {
            request = new MTIRequest(mtiRequestListener);
            request.execute(getResources().getString(R.string.url_index, AccountManager.getInstance().getToken()));
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_main;
    }
}
