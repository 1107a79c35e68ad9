package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Iterator;

import ru.edu.velmetia.mtimobile.other.AttachmentDownloadId;
import ru.edu.velmetia.mtimobile.other.AttachmentDownloadsArray;

import static android.content.Context.MODE_PRIVATE;

/**
 * Singleton class for easy access of preferences
 */
public class PreferenceManager {
    /**
     * Created eagerly when the class loads. The instance holds no Context, so every method takes
     * one from the caller and opens the preferences file again.
     */
    private static PreferenceManager ourInstance = new PreferenceManager();
    /**
     * Reassigned at the start of every method, so it holds whichever file was opened last (the
     * main file or the attachments file). Never read it without assigning it first.
     */
    private SharedPreferences basicSharedPreferences;

    //Preferences and their names go here:

    //Saving main file name
    private final String BASIC_FILE_NAME = "mtimobile_prefs";
    //Saved forum attachments file name
    private final String ATTACHMENTS_FILE_NAME = "mtimobile_forum_attachments";

    //Account ID
    private final String ACCOUNT_ID = "account_id";
    //Account token
    private final String ACCOUNT_TOKEN = "account_token";
    //Account photo path
    private final String ACCOUNT_IMAGE = "account_image";
    //Account username
    private final String ACCOUNT_USERNAME = "account_username";
    //Account firstname
    private final String ACCOUNT_FIRSTNAME = "account_firstname";
    //Account lastname
    private final String ACCOUNT_LASTNAME = "account_lastname";
    //Account learnbook
    private final String ACCOUNT_LEARNBOOKS = "account_user_learnbooks";
    //Account info fields
    private final String ACCOUNT_INFO_FILEDS = "account_user_info_fields";
    //Saved unread messages
    private final String INBOX_MESSAGES = "inbox_messages";

    //First launch
    private final String FIRST_LAUNCH = "first_launch";
    //Quiz check guide show
    private final String QUIZ_CHECK_GUIDE_SHOWN = "quiz_check_guide_shown";
    //Courses filter - show not available
    private final String FILTER_SHOW_NOT_AVAILABLE = "filter_show_not_available";
    //Courses filter - show completed
    private final String FILTER_SHOW_COMPLETED = "filter_show_completed";

    //Font size
    private final String FONT_SIZE = "font-size";

    //For sync
    private final String FOR_SYNC = "for_sync";

    //Attached files
    private final String ATTACHMENTS = "attachments";

    //Last notified app update
    private final String LAST_NOTIFIED_APP_UPDATE_VERSION = "last_notified_app_update_version";
    //Last update check
    private final String LAST_APP_UPDATE_CHECK_TIMESTAMP = "last_app_update_check_timestamp";

    /**
     * Private so that the only instance is the one returned by getInstance().
     */
    private PreferenceManager() {

    }

    /**
     * Returns an instance of PreferenceManager
     * @return instance of PreferenceManager
     */
    public static PreferenceManager getInstance() {
        return ourInstance;
    }

    /**
     * Saves account ID to shared preferences
     * @param context Context
     * @param newId Account ID
     */
    public void setAccountId(Context context, String newId) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_ID, newId);
        editor.apply();
    }

    /**
     * Gets account ID from shared preferences
     * @param context Context
     * @return account ID
     */
    public String getAccountId(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Returns "0" when no account is stored, not null as the other account getters do.
        return basicSharedPreferences.getString(ACCOUNT_ID, "0");
    }

    /**
     * Saves account token to shared preferences
     * @param context Context
     * @param newToken Account token
     */
    public void setAccountToken(Context context, String newToken) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_TOKEN, newToken);
        editor.apply();
    }

    /**
     * Gets account token from shared preferences
     * @param context Context
     * @return account token
     */
    public String getAccountToken(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // null means no token has been saved.
        return basicSharedPreferences.getString(ACCOUNT_TOKEN, null);
    }

    /**
     * Saves account photo to shared preferences
     * @param context Context
     * @param newImage Account photo path
     */
    public void setAccountImage(Context context, String newImage) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_IMAGE, newImage);
        editor.apply();
    }

    /**
     * Gets account photo from shared preferences
     * @param context Context
     * @return account photo path
     */
    public String getAccountImage(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(ACCOUNT_IMAGE, null);
    }

    /**
     * Saves account username
     * @param context Context
     * @param newUserName Account username
     */
    public void setAccountUserName(Context context, String newUserName) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_USERNAME, newUserName);
        editor.apply();
    }

    /**
     * Gets account username from shared preferences
     * @param context Context
     * @return account username
     */
    public String getAccountUserName(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(ACCOUNT_USERNAME, null);
    }

    /**
     * Saves account firstname to shared preferences
     * @param context Context
     * @param newFirstName Account firstname
     */
    public void setAccountFirstName(Context context, String newFirstName) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_FIRSTNAME, newFirstName);
        editor.apply();
    }

    /**
     * Gets account firstname from shared preferences
     * @param context Context
     * @return account firstname
     */
    public String getAccountFirstName(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(ACCOUNT_FIRSTNAME, null);
    }

    /**
     * Saves account last name to shared preferences
     * @param context Context
     * @param newLastName Account last name
     */
    public void setAccountLastName(Context context, String newLastName) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_LASTNAME, newLastName);
        editor.apply();
    }

    /**
     * Gets account last name from shared preferences
     * @param context Context
     * @return account last name
     */
    public String getAccountLastName(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(ACCOUNT_LASTNAME, null);
    }

    /**
     * Saves account learnbooks to shared preferences
     * @param context Context
     * @param newLearnbooks Account learnbooks
     */
    public void setAccountLearnbooks(Context context, String newLearnbooks) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_LEARNBOOKS, newLearnbooks);
        editor.apply();
    }

    /**
     * Gets account learnbooks from shared preferences
     * @param context Context
     * @return account learnbooks
     */
    public String getAccountLearnbooks(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(ACCOUNT_LEARNBOOKS, null);
    }

    /**
     * Saves account info fields to shared preferences
     * @param context Context
     * @param newFields Account info fields
     */
    public void setAccountInfoFields(Context context, String newFields) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ACCOUNT_INFO_FILEDS, newFields);
        editor.apply();
    }

    /**
     * Gets account info fields from shared preferences
     * @param context Context
     * @return account info fields
     */
    public String getAccountInfoFields(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Defaults to the text of an empty JSON array, so an unset value reads as an empty list
        // rather than null.
        return basicSharedPreferences.getString(ACCOUNT_INFO_FILEDS, "[]");
    }

    /**
     * Saves unread messages to shared preferences
     * @param context Context
     * @param newMessages Unread messages
     */
    public void setAccountUnreadMessages(Context context, String newMessages) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);

        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        // If staging the new value throws, the key is removed instead of being left with the
        // previous messages.
        try {
            editor.putString(INBOX_MESSAGES, newMessages);
            editor.apply();
        } catch (Exception e) {
            editor.remove(INBOX_MESSAGES);
            editor.apply();
        }
    }

    /**
     * Gets unread messages from shared preferences
     * @param context Context
     * @return unread messages
     */
    public String getAccountUnreadMessages(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // SharedPreferences.getString throws ClassCastException when the key holds a non-String
        // value. Any exception here deletes the entry and returns an empty JSON array.
        try {
            return basicSharedPreferences.getString(INBOX_MESSAGES, "[]");
        } catch (Exception e) {
            SharedPreferences.Editor editor = basicSharedPreferences.edit();
            editor.remove(INBOX_MESSAGES);
            editor.apply();
            return "[]";
        }
    }

    /**
     * Saves font size to shared preferences
     * @param context Context
     * @param size New font size
     */
    public void setFontSize(Context context, int size) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putInt(FONT_SIZE, size);
        editor.apply();
    }

    /**
     * Gets font size from shared preferences
     * @param context Context
     * @return font size
     */
    public int getFontSize(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // 14 is returned until a size has been saved.
        return basicSharedPreferences.getInt(FONT_SIZE, 14);
    }

    /**
     * Saves new synchronization value to shared preferences
     * @param context Context
     * @param for_sync New synchronization value
     */
    public void setForSync(Context context, String for_sync) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(FOR_SYNC, for_sync);
        editor.apply();
    }

    /**
     * Gets synchronization value from shared preferences
     * @param context Context
     * @return synchronization value
     */
    public String getForSync(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        return basicSharedPreferences.getString(FOR_SYNC, null);
    }

    /**
     * Checks if it is the first app launch
     * @param context Context
     * @return true if it is the first launch, false otherwise
     */
    public boolean isFirstLaunch(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Reading this flag also clears it. Only the first call after install (or after the data
        // is cleared) returns true, so call it once per launch and keep the result.
        boolean first_launch = basicSharedPreferences.getBoolean(FIRST_LAUNCH, true);

        if (first_launch) {
            SharedPreferences.Editor editor = basicSharedPreferences.edit();
            editor.putBoolean(FIRST_LAUNCH, false);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if quiz check guide was shown
     * @param context Context
     * @return true if it was shown and false if it was not shown
     */
    public boolean getQuizCheckGuideShown(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // false until setQuizCheckGuideShown() is called. No method here sets it back to false.
        return basicSharedPreferences.getBoolean(QUIZ_CHECK_GUIDE_SHOWN, false);
    }

    /**
     * Saves info in shared preferences that quiz check guide was shown
     * @param context Context
     */
    public void setQuizCheckGuideShown(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putBoolean(QUIZ_CHECK_GUIDE_SHOWN, true);
        editor.apply();
    }

    /**
     * Saves filter settings to shared preferences
     * @param context Context
     * @param newValue New settings value
     */
    public void setFilterShowNotAvailable(Context context, boolean newValue) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putBoolean(FILTER_SHOW_NOT_AVAILABLE, newValue);
        editor.apply();
    }

    /**
     * Gets filter settings from shared preferences
     * @param context Context
     * @return filter settings
     */
    public boolean getFilterShowNotAvailable(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Defaults to true, so not-available courses are shown until the user turns the filter
        // off.
        return basicSharedPreferences.getBoolean(FILTER_SHOW_NOT_AVAILABLE, true);
    }

    /**
     * Saves filter settings to shared preferences
     * @param context Context
     * @param newValue New settings value
     */
    public void setFilterShowCompleted(Context context, boolean newValue) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putBoolean(FILTER_SHOW_COMPLETED, newValue);
        editor.apply();
    }

    /**
     * Gets filter settings from shared preferences
     * @param context Context
     * @return filter settings
     */
    public boolean getFilterShowCompleted(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Defaults to true, so completed courses are shown until the user turns the filter off.
        return basicSharedPreferences.getBoolean(FILTER_SHOW_COMPLETED, true);
    }

    /**
     * Saves last notified update code to shared preferences
     * @param context Context
     * @param newVersionCode New update code
     */
    public void setLastNotifiedAppVersionCode(Context context, int newVersionCode) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putInt(LAST_NOTIFIED_APP_UPDATE_VERSION, newVersionCode);
        editor.apply();
    }

    /**
     * Gets last notified update code from shared preferences
     * @param context Context
     * @return last notified update code
     */
    public int getLastNotifiedAppVersionCode(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // Returns 1 when no update has been notified yet.
        return basicSharedPreferences.getInt(LAST_NOTIFIED_APP_UPDATE_VERSION, 1);
    }

    /**
     * Saves last update check timestamp to shared preferences
     * @param context Context
     * @param newTimestamp Last update check timestamp
     */
    public void setLastAppUpdateCheckTimestamp(Context context, int newTimestamp) {
        // Stored as an int, so the timestamp must fit in 2,147,483,647. A millisecond count such
        // as 1,700,000,000,000 would not fit.
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putInt(LAST_APP_UPDATE_CHECK_TIMESTAMP, newTimestamp);
        editor.apply();
    }

    /**
     * Gets last update check timestamp from shared preferences
     * @param context Context
     * @return last update check timestamp
     */
    public int getLastAppUpdateCheckTimestamp(Context context) {
        basicSharedPreferences = context.getSharedPreferences(BASIC_FILE_NAME, MODE_PRIVATE);
        // 0 means no update check has been recorded.
        return basicSharedPreferences.getInt(LAST_APP_UPDATE_CHECK_TIMESTAMP, 0);
    }

    /**
     * Adds attachment with download ID to shared preferences
     * @param context Context
     * @param url Attachment URL
     * @param id Download ID
     */
    public void addAttachmentDownload(Context context, String url, long id) {
        // Attachments live in their own preferences file, as one JSON string under ATTACHMENTS.
        // Each change reads, edits and rewrites the whole list.
        basicSharedPreferences = context.getSharedPreferences(ATTACHMENTS_FILE_NAME, MODE_PRIVATE);
        String downloadsArrayJson = basicSharedPreferences.getString(ATTACHMENTS, null);

        AttachmentDownloadsArray downloadsArray;
        Gson gson = new Gson();

        // null means nothing has been stored yet, so a new empty list is started.
        if (downloadsArrayJson != null) {
            downloadsArray = gson.fromJson(downloadsArrayJson, AttachmentDownloadsArray.class);

            //Deleting repeats
            Iterator<AttachmentDownloadId> iterator = downloadsArray.getDownloadedAttachments().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getUrl().equals(url)) {
                    iterator.remove();
                }
            }
        } else {
            downloadsArray = new AttachmentDownloadsArray();
        }

        AttachmentDownloadId downloadId = new AttachmentDownloadId();
        downloadId.setId(id);
        downloadId.setUrl(url);

        // The new entry goes at the end of the list.
        downloadsArray.getDownloadedAttachments().add(downloadId);

        downloadsArrayJson = gson.toJson(downloadsArray);

        SharedPreferences.Editor editor = basicSharedPreferences.edit();
        editor.putString(ATTACHMENTS, downloadsArrayJson);
        editor.apply();
    }

    /**
     * Gets download ID from shared preferences
     * @param context Context
     * @param url Attachment URL
     * @return Download ID
     */
    public long getAttachmentDownloadId(Context context, String url) {
        // Returns the ID of the first entry whose URL matches. Because addAttachmentDownload
        // removes duplicates, there is at most one match.
        basicSharedPreferences = context.getSharedPreferences(ATTACHMENTS_FILE_NAME, MODE_PRIVATE);
        String downloadsArrayJson = basicSharedPreferences.getString(ATTACHMENTS, null);

        if (downloadsArrayJson != null) {
            Gson gson = new Gson();

            AttachmentDownloadsArray downloadsArray = gson.fromJson(downloadsArrayJson, AttachmentDownloadsArray.class);

            for (AttachmentDownloadId attachmentDownload : downloadsArray.getDownloadedAttachments()) {
                if (attachmentDownload.getUrl().equals(url)) {
                    return attachmentDownload.getId();
                }
            }
        } else {
            // -1 is returned both when nothing is stored and when the URL is not in the list.
            return -1;
        }

        return -1;
    }

    /**
     * Removes attachment info from shared preferences
     * @param context Context
     * @param url Attachment URL
     */
    public void removeAttachmentDownload(Context context, String url) {
        // Does nothing when no attachment list has been stored.
        basicSharedPreferences = context.getSharedPreferences(ATTACHMENTS_FILE_NAME, MODE_PRIVATE);
        String downloadsArrayJson = basicSharedPreferences.getString(ATTACHMENTS, null);

        if (downloadsArrayJson != null) {
            Gson gson = new Gson();
            AttachmentDownloadsArray downloadsArray = gson.fromJson(downloadsArrayJson, AttachmentDownloadsArray.class);

            Iterator<AttachmentDownloadId> iterator = downloadsArray.getDownloadedAttachments().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getUrl().equals(url)) {
                    iterator.remove();
                }
            }
            // List.remove(Object) removes only the first null element, if there is one.
            downloadsArray.getDownloadedAttachments().remove(null);

            downloadsArrayJson = gson.toJson(downloadsArray);

            SharedPreferences.Editor editor = basicSharedPreferences.edit();
            editor.putString(ATTACHMENTS, downloadsArrayJson);
            editor.apply();
        }
    }
}
