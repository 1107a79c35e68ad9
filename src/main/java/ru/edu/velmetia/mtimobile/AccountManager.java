package ru.edu.velmetia.mtimobile;

import android.content.Context;

import org.json.JSONException;

import ru.edu.velmetia.mtimobile.other.Functions;

/**
 * The signed-in account. A facade over PreferenceManager's account methods: it reads and writes the
 * same keys of mtimobile_prefs that other code reads directly. MtiApplication gives it the
 * application context at start.
 */
public class AccountManager {
    private static final AccountManager ourInstance = new AccountManager();
    private static Context appContext;

    public static AccountManager getInstance() {
        return ourInstance;
    }

    private AccountManager() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The MTI-Info header value (Functions.getEncodedRequestInfo) for the v2 requests.
     */
    public static String getClientInfo() {
        try {
            return Functions.getEncodedRequestInfo(appContext);
        } catch (JSONException e) {
            return "";
        }
    }

    private PreferenceManager prefs() {
        return PreferenceManager.getInstance();
    }

    public String getId() {
        return prefs().getAccountId(appContext);
    }

    public String getToken() {
        return prefs().getAccountToken(appContext);
    }

    public String getImageUri() {
        return prefs().getAccountImage(appContext);
    }

    public String getUserName() {
        String userName = prefs().getAccountUserName(appContext);
        return userName == null ? "" : userName;
    }

    public String getFirstName() {
        return prefs().getAccountFirstName(appContext);
    }

    public String getLastName() {
        return prefs().getAccountLastName(appContext);
    }

    public String getInfoFields() {
        return prefs().getAccountInfoFields(appContext);
    }

    public String getLearnbooks() {
        return prefs().getAccountLearnbooks(appContext);
    }

    public String getUnreadMessages() {
        return prefs().getAccountUnreadMessages(appContext);
    }

    public void setId(Context context, String id) {
        prefs().setAccountId(context, id);
    }

    public void setToken(Context context, String token) {
        prefs().setAccountToken(context, token);
    }

    public void setImageUri(Context context, String imageUri) {
        prefs().setAccountImage(context, imageUri);
    }

    public void setUserName(Context context, String userName) {
        prefs().setAccountUserName(context, userName);
    }

    public void setFirstName(Context context, String firstName) {
        prefs().setAccountFirstName(context, firstName);
    }

    public void setLastName(Context context, String lastName) {
        prefs().setAccountLastName(context, lastName);
    }

    public void setInfoFields(Context context, String infoFields) {
        prefs().setAccountInfoFields(context, infoFields);
    }

    public void setLearnbooks(Context context, String learnbooks) {
        prefs().setAccountLearnbooks(context, learnbooks);
    }

    public void setUnreadMessages(Context context, String unreadMessages) {
        prefs().setAccountUnreadMessages(context, unreadMessages);
    }
}
