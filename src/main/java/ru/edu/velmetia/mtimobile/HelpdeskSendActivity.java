/*
 * Collects one helpdesk message on an Android screen in one of three modes chosen by the intent
 * action: a guest topic, a new topic for a logged-in user, or a reply to an existing topic.
 * onCreate reads the action and topic extras, hides the fields that mode doesn't use and fills the
 * category spinner with built-in defaults. onResume locks the form for a missing or demo account
 * and starts UpdateCategoriesRequest, which swaps in server categories. On send, validateForm
 * gates saveMessagesForSync. That method queues the message in the "help_desks" preference JSON,
 * and SyncService is then enqueued to deliver it.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.other.BaseRequest;
import ru.edu.velmetia.mtimobile.other.Functions;

public class HelpdeskSendActivity extends BaseActivity {

    /**
     * Every mode-specific branch compares this with the ACTION_SEND_* values; any other action
     * hides no fields, skips validation and queues nothing new.
     */
    private String activityIntentAction;
    /**
     * Read from the intent extra; the code treats 3 as a resolved topic, and a missing extra gives
     * 1.
     */
    private int topicStatus;
    /**
     * Key of the existing topic inside the account's stored object; only the reply mode
     * (ACTION_SEND_LOGGED_CURRENT) uses it.
     */
    private String topicId;
    /**
     * Raw body of the categories request, written on the background thread; once it is non-null,
     * onResume sends no further request, even if parsing it failed.
     */
    private String apiResponse = null;

    /**
     * Intent action values that select the form mode; the two ACTION_SEND_TOPIC_* names below are
     * extra keys, not actions.
     */
    public static String ACTION_SEND_GUEST = "mti_helpdesk_send_guest";
    public static String ACTION_SEND_LOGGED_NEW = "mti_helpdesk_send_logged_new";
    public static String ACTION_SEND_LOGGED_CURRENT = "mti_helpdesk_send_logged_current";
    public static String ACTION_SEND_TOPIC_ID = "topic_id";
    public static String ACTION_SEND_TOPIC_STATUS = "topic_status";

    private Intent activityIntent;
    private Spinner catsList;
    private EditText textfieldEmail;
    private EditText textfieldIns;
    private EditText textfieldTitle;
    private EditText textfieldText;
    private CheckBox checkboxStatus;
    private Button btnSend;
    /**
     * Backs the spinner's adapter; the selected spinner position is used as an index into this
     * array, so it must always be replaced together with the adapter.
     */
    private SupportMessageCategory[] cats;

    /**
     * Pairs a server category id with its label; toString returns the label because ArrayAdapter
     * shows each item's toString in the spinner.
     */
    public class SupportMessageCategory
    {
        private int id;
        private String title;

        public SupportMessageCategory(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }

        public int getId() {
            return id;
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_helpdesk_send;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Change title bar
        getSupportActionBar().setTitle(R.string.activity_helpdesk_send);

        // Intent data
        activityIntent = getIntent();
        // The intent is read before views are set up, because the action decides auth, visibility
        // and validation below.
        activityIntentAction = activityIntent.getAction();
        topicStatus = activityIntent.getIntExtra(ACTION_SEND_TOPIC_STATUS, 1);
        topicId = activityIntent.getStringExtra(ACTION_SEND_TOPIC_ID);
        // The guest form is for users who are not logged in
        setAuthRequired(!activityIntentAction.equals(ACTION_SEND_GUEST));

        // Find all related views
        catsList = (Spinner) findViewById(R.id.spinner_cats);
        textfieldEmail = (EditText) findViewById(R.id.textfield_email);
        textfieldIns = (EditText) findViewById(R.id.textfield_ins);
        textfieldTitle = (EditText) findViewById(R.id.textfield_title);
        textfieldText = (EditText) findViewById(R.id.textfield_text);
        checkboxStatus = (CheckBox) findViewById(R.id.checkbox_status);
        btnSend = (Button) findViewById(R.id.btn_send);

        // Default categories until the server list is loaded
        cats = new SupportMessageCategory[]{
            new SupportMessageCategory(5, getResources().getString(R.string.activity_helpdesk_cat_1)),
            new SupportMessageCategory(1, getResources().getString(R.string.activity_helpdesk_cat_2)),
            new SupportMessageCategory(2, getResources().getString(R.string.activity_helpdesk_cat_3)),
            new SupportMessageCategory(6, getResources().getString(R.string.activity_helpdesk_cat_4)),
            new SupportMessageCategory(7, getResources().getString(R.string.activity_helpdesk_cat_5)),
            new SupportMessageCategory(8, getResources().getString(R.string.activity_helpdesk_cat_6)),
            new SupportMessageCategory(9, getResources().getString(R.string.activity_helpdesk_cat_7)),
            new SupportMessageCategory(4, getResources().getString(R.string.activity_helpdesk_cat_8))
        };

        // Status 3: topic is resolved, the checkbox resumes it
        if (topicStatus == 3) {
            // Only the checkbox label changes here; saveMessagesForSync reads topicStatus again to
            // pick the status value it writes.
            checkboxStatus.setText(R.string.activity_helpdesk_send_status_resume);
        }

        // Init categories spinner
        ArrayAdapter<SupportMessageCategory> dataAdapter = new ArrayAdapter<SupportMessageCategory>(this, android.R.layout.simple_spinner_item, cats);

        // The closed spinner uses simple_spinner_item, and the open list uses the dropdown layout
        // set here.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        catsList.setAdapter(dataAdapter);

        // Set views visibility depends of current intent and actions
        if (activityIntentAction.equals(ACTION_SEND_GUEST)) {
            // Guests can't change a topic's status, so only the status checkbox is hidden.
            checkboxStatus.setVisibility(View.GONE);
        } else
            if (activityIntentAction.equals(ACTION_SEND_LOGGED_CURRENT)) {
                // A reply inherits email, title and category from its topic, so only the text and
                // the status checkbox stay.
                textfieldEmail.setVisibility(View.GONE);
                textfieldIns.setVisibility(View.GONE);
                textfieldTitle.setVisibility(View.GONE);
                catsList.setVisibility(View.GONE);
            } else
                if (activityIntentAction.equals(ACTION_SEND_LOGGED_NEW)) {
                    // A logged-in account supplies identity, so email and the second identity
                    // field are hidden; a new topic has no status to toggle.
                    textfieldEmail.setVisibility(View.GONE);
                    textfieldIns.setVisibility(View.GONE);
                    checkboxStatus.setVisibility(View.GONE);
                }


        // Set send button click listener
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the message must be in preferences before SyncService runs, since
                // the service is given only an action, not the data. On a JSONException the toast
                // and finish are skipped and the form stays open.
                if (validateForm()) {
                    try {
                        saveMessagesForSync();
                        // Send data to servers using sync process
                        Intent serviceIntent = new Intent(HelpdeskSendActivity.this, SyncService.class);
                        // The service is started with this action string and no extras.
                        serviceIntent.setAction("start_mti_app_sync");
                        SyncService.enqueueWork(getApplicationContext(), serviceIntent);
                        // Set success message for user
                        Toast.makeText(HelpdeskSendActivity.this, R.string.toast_helpdesk_messages_sent, Toast.LENGTH_SHORT).show();
                        // Close activity
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Disable inputs for non-logged users (except on the guest form) and the demo account
        String accUsername = loadPreferenceString("account_username", null);
        // Re-checked on every resume, so a login made elsewhere takes effect on return. A missing
        // username outside the guest form, or the "demo" account, locks every input and the send
        // button.
        if (((accUsername == null) && !activityIntentAction.equals(ACTION_SEND_GUEST)) || "demo".equals(accUsername)) {
            // Every input and the send button are disabled together, so nothing can be queued
            // while the notice is shown.
            catsList.setEnabled(false);
            textfieldEmail.setEnabled(false);
            textfieldIns.setEnabled(false);
            textfieldTitle.setEnabled(false);
            textfieldText.setEnabled(false);
            checkboxStatus.setEnabled(false);
            btnSend.setEnabled(false);

            Toast.makeText(HelpdeskSendActivity.this, R.string.activity_helpdesk_send_demo_notice, Toast.LENGTH_LONG).show();
        }
        else {
            catsList.setEnabled(true);
            textfieldEmail.setEnabled(true);
            textfieldIns.setEnabled(true);
            textfieldTitle.setEnabled(true);
            textfieldText.setEnabled(true);
            checkboxStatus.setEnabled(true);
            btnSend.setEnabled(true);
        }

        // Update categories list
        if (apiResponse == null) {
            // Do request
            UpdateCategoriesRequest request = new UpdateCategoriesRequest();
            // The URL comes from a format string resource with the stored account token as its
            // argument; when no token is stored, a fixed text is passed in its place.
            request.execute(getResources().getString(R.string.url_helpdesk_categories, loadPreferenceString("account_token", "ACCOUNT_TOKEN_PLACEHOLDER")));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_helpdesk_send, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * Builds and stores the tree help_desks → {accountId: {topicKey: {fields, "messages":
     * {messageKey: {text, time, url, optional status}}, edit_time}}}. The account id falls back to
     * "0" when none is stored. Stored text that is not valid JSON raises JSONException to the
     * caller.
     */
    private void saveMessagesForSync() throws JSONException {
        // Get actual store source in the preferences DB
        String source = loadPreferenceString("help_desks", "{}");
        JSONObject storeObject = new JSONObject(source);
        // Get current account id
        String accountId = loadPreferenceString("account_id", "0");
        JSONObject accountObject;
        if (storeObject.has(accountId)) {
            accountObject = storeObject.getJSONObject(accountId);
        } else {
            // Init with empty object
            accountObject = new JSONObject("{}");
        }

        // Prepare synced queue items by action
        if (activityIntentAction.equals(ACTION_SEND_GUEST)) {
            // Guest data
            JSONObject topicObject = new JSONObject();
            JSONObject messagesObject = new JSONObject();
            JSONObject messageObject = new JSONObject();

            messageObject.put("text", textfieldText.getText().toString());
            // Milliseconds divided by 1000 give Unix seconds, cast to int; for example
            // 1,700,000,000,000 ms becomes 1,700,000,000, below the int limit of 2,147,483,647.
            messageObject.put("time", (int) (System.currentTimeMillis() / 1000L));
            messageObject.put("url", "");
            // A random 12-character key lets several unsent messages sit side by side; a repeated
            // key would overwrite the earlier entry.
            messagesObject.put(Functions.getRandomString(12), messageObject);
            topicObject.put("email", textfieldEmail.getText().toString());
            topicObject.put("ins", textfieldIns.getText().toString());
            // Works only because the spinner's adapter was built from this same cats array, so the
            // positions line up.
            topicObject.put("category_id", cats[catsList.getSelectedItemPosition()].getId());
            topicObject.put("name", textfieldTitle.getText().toString());
            topicObject.put("messages", messagesObject);
            topicObject.put("edit_time", (int) (System.currentTimeMillis() / 1000L));

            accountObject.put(Functions.getRandomString(12), topicObject);
        } else
            if (activityIntentAction.equals(ACTION_SEND_LOGGED_CURRENT)) {
                // Current topic data
                JSONObject topicObject;
                JSONObject messagesObject;
                // Get exists topic data or create new if not exists
                if (accountObject.has(topicId)) {
                    topicObject = accountObject.getJSONObject(topicId);
                    messagesObject = topicObject.getJSONObject("messages");
                } else {
                    topicObject = new JSONObject();
                    messagesObject = new JSONObject();
                }
                JSONObject messageObject = new JSONObject();

                messageObject.put("text", textfieldText.getText().toString());
                messageObject.put("time", (int) (System.currentTimeMillis() / 1000L));
                messageObject.put("url", "");
                // Resolved topic (3) is resumed (4), otherwise marked resolved
                if ((topicStatus == 3) && (checkboxStatus.isChecked())) {
                    messageObject.put("status", 4);
                } else
                    if ((topicStatus != 3) && (checkboxStatus.isChecked())) {
                        messageObject.put("status", 3);
                    }
                messagesObject.put(Functions.getRandomString(12), messageObject);
                topicObject.put("messages", messagesObject);
                topicObject.put("edit_time", (int) (System.currentTimeMillis() / 1000L));

                accountObject.put(topicId, topicObject);
            } else
                if (activityIntentAction.equals(ACTION_SEND_LOGGED_NEW)) {
                    // New topic data
                    JSONObject topicObject = new JSONObject();
                    JSONObject messagesObject = new JSONObject();
                    JSONObject messageObject = new JSONObject();

                    messageObject.put("text", textfieldText.getText().toString());
                    messageObject.put("time", (int) (System.currentTimeMillis() / 1000L));
                    messageObject.put("url", "");
                    messagesObject.put(Functions.getRandomString(12), messageObject);
                    topicObject.put("category_id", cats[catsList.getSelectedItemPosition()].getId());
                    topicObject.put("name", textfieldTitle.getText().toString());
                    topicObject.put("messages", messagesObject);
                    topicObject.put("edit_time", (int) (System.currentTimeMillis() / 1000L));

                    accountObject.put(Functions.getRandomString(12), topicObject);
                }

        // Save object as source to preferences
        storeObject.put(accountId, accountObject);
        // The whole tree was loaded and is written back, so other accounts' queued topics are
        // kept.
        savePreference("help_desks", storeObject.toString());
    }

    /**
     * Shows one toast and returns false on the first rule that fails. For guests, text and title
     * are required, plus at least one of the ins or email fields. For example, an empty email with
     * ins "x" passes. A non-empty email must also match the pattern.
     */
    private boolean validateForm() {
        if (activityIntentAction.equals(ACTION_SEND_GUEST)) {
            // Emptyness check
            if (TextUtils.isEmpty(textfieldText.getText()) || TextUtils.isEmpty(textfieldTitle.getText()) || (TextUtils.isEmpty(textfieldIns.getText()) && TextUtils.isEmpty(textfieldEmail.getText()))) {
                Toast.makeText(HelpdeskSendActivity.this, R.string.toast_helpdesk_validation_guest, Toast.LENGTH_SHORT).show();
                return false;
            }
            // Email validation
            if (!TextUtils.isEmpty(textfieldEmail.getText()) && !isValidEmail(textfieldEmail.getText())) {
                Toast.makeText(HelpdeskSendActivity.this, R.string.toast_helpdesk_validation_guest, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else
            if (activityIntentAction.equals(ACTION_SEND_LOGGED_CURRENT)) {
                // Emptyness check
                if (TextUtils.isEmpty(textfieldText.getText())) {
                    Toast.makeText(HelpdeskSendActivity.this, R.string.toast_helpdesk_validation_logged_current, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else
                if (activityIntentAction.equals(ACTION_SEND_LOGGED_NEW)) {
                    // Emptyness check
                    if (TextUtils.isEmpty(textfieldText.getText()) || TextUtils.isEmpty(textfieldTitle.getText())) {
                        Toast.makeText(HelpdeskSendActivity.this, R.string.toast_helpdesk_validation_logged_new, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
        return true;
    }

    /**
     * Empty input fails before matching; otherwise the whole text must match Android's
     * Patterns.EMAIL_ADDRESS, not just part of it.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Fetches categories on a background thread and replaces the spinner's contents on the UI
     * thread. The screen orientation is locked for the whole request, so a rotation can't recreate
     * the activity while this task still points at it.
     */
    public class UpdateCategoriesRequest extends AsyncTask<String, Boolean, Boolean>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lockScreenOrientation();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            BaseRequest request = new BaseRequest(getApplicationContext());
            // Runs off the UI thread; a null result is treated as failure and keeps apiResponse
            // null, so the next onResume tries again.
            apiResponse = request.start(args[0]);

            if (apiResponse != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Unlocking comes before parsing, so it also happens on failure, on a parse error and
            // on the early return below.
            unlockScreenOrientation();

            // On failure, or with no categories, the spinner keeps whatever categories it already
            // shows, the defaults on first load.
            if (result) {
                try {
                    // Expects {"result": {"categories": [{"id", "name"}, …]}}; a missing key
                    // throws JSONException, which is caught and leaves the spinner unchanged.
                    JSONObject resultData = new JSONObject(apiResponse);
                    JSONArray catsData = resultData.getJSONObject("result").getJSONArray("categories");
                    // An empty list would leave the spinner with no selection, so the categories
                    // it shows are kept.
                    if (catsData.length() == 0) {
                        return;
                    }
                    List<SupportMessageCategory> newCats = new ArrayList<SupportMessageCategory>();
                    for (int i = 0; i < catsData.length(); i++) {
                        // optInt and optString give 0 and "" for a missing id or name instead of
                        // failing the whole list.
                        newCats.add(new SupportMessageCategory(catsData.getJSONObject(i).optInt("id"), catsData.getJSONObject(i).optString("name")));
                    }
                    // cats is replaced before the new adapter is attached, so saveMessagesForSync
                    // always indexes the list being shown; the new adapter resets the selection to
                    // the first item.
                    cats = newCats.toArray(new SupportMessageCategory[newCats.size()]);

                    // Refresh categories spinner
                    ArrayAdapter<SupportMessageCategory> dataAdapter = new ArrayAdapter<SupportMessageCategory>(HelpdeskSendActivity.this, android.R.layout.simple_spinner_item, cats);
                    // Drop down layout style - list view with radio button
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Attaching data adapter to spinner
                    catsList.setAdapter(dataAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
