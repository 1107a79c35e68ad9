package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.LoginPassPair;
import ru.edu.velmetia.mtimobile.other.MtiVars;

/**
 * Стартовый экран: презентация при первом запуске, затем вход по логину и паролю.
 * With a stored account it goes straight to MainActivity, unless it was started with the
 * "mti_mobile_re_login" action.
 */
public class AuthActivity extends BaseActivity {
    private EditText textfieldLogin;
    private EditText textfieldPassword;
    private Button btnLogin;

    private MTIRequest request;

    private MTIRequestListener mtiRequestListener = new MTIRequestListener() {
        @Override
        public void doOnPreExecute() {

        }

        @Override
        public void doOnPostExecute(String result) {
            processAuthResponse(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setAuthRequired(false);
        this.setActivityId(MtiVars.ACTIVITY_ID_AUTHENTICATION);
        // The login response is not cached, so a network failure never signs anyone in from an
        // old response.
        this.setOfflineAccessRequired(false);
        // The form keeps its own title: an error reply's page_title would blank it.
        this.setUpdateTitleFromRest(false);

        getSupportActionBar().setTitle(R.string.activity_auth_title);

        if (PreferenceManager.getInstance().isFirstLaunch(this)) {
            // Skip and Finish close the presentation and return here.
            startActivity(new Intent(this, PresentationActivity.class));
        } else if (!AccountManager.getInstance().getUserName().isEmpty()
                && !"mti_mobile_re_login".equals(getIntent().getAction())) {
            // Пользователь уже авторизован
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        textfieldLogin = (EditText) findViewById(R.id.auth_login);
        textfieldPassword = (EditText) findViewById(R.id.auth_password);
        btnLogin = (Button) findViewById(R.id.btn_auth_login);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String login = textfieldLogin.getText().toString();
                String pass = textfieldPassword.getText().toString();
                if (login.isEmpty() || pass.isEmpty()) {
                    Toast.makeText(AuthActivity.this, R.string.toast_auth_empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }
                request = new MTIRequest(mtiRequestListener);
                request.setAuthCredentials(new LoginPassPair(login, pass));
                request.execute(getResources().getString(R.string.url_auth));
            }
        });
    }

    /**
     * Stores the account from "result" and opens the main screen. A response with "exception"
     * shows the server's message and keeps the form.
     */
    private void processAuthResponse(String apiResponse) {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has(MtiVars.JSON_EXCEPTION)) {
                Toast.makeText(this, jsonObject.optJSONObject(MtiVars.JSON_EXCEPTION).optString("message"), Toast.LENGTH_LONG).show();
            } else if (jsonObject.has(MtiVars.JSON_RESULT)) {
                JSONObject account = jsonObject.optJSONObject(MtiVars.JSON_RESULT);
                AccountManager accountManager = AccountManager.getInstance();
                accountManager.setId(this, account.optString(MtiVars.JSON_RESULT_ID));
                accountManager.setToken(this, account.optString(MtiVars.JSON_RESULT_TOKEN));
                accountManager.setUserName(this, account.optString(MtiVars.JSON_RESULT_USERNAME));
                accountManager.setFirstName(this, account.optString(MtiVars.JSON_RESULT_FIRSTNAME));
                accountManager.setLastName(this, account.optString(MtiVars.JSON_RESULT_LASTNAME));
                accountManager.setImageUri(this, account.optString(MtiVars.JSON_RESULT_IMAGE));
                // Lists are stored as JSON array text, as LmsRepository.getUserInfo does.
                accountManager.setInfoFields(this, account.optString(MtiVars.JSON_RESULT_INFOFIELDS, null));
                accountManager.setLearnbooks(this, account.optString(MtiVars.JSON_RESULT_LEARNBOOKS, null));
                JSONObject params = jsonObject.optJSONObject(MtiVars.JSON_PARAMS);
                if (params != null && params.has(MtiVars.JSON_PARAMS_USERINFO)) {
                    accountManager.setUnreadMessages(this, params.optJSONObject(MtiVars.JSON_PARAMS_USERINFO)
                            .optString(MtiVars.JSON_PARAMS_USERINFO_UNREADHELPDESK, null));
                }

                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_auth;
    }
}
