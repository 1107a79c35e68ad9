/*
 * Holds the app's shared constants: keys for stored preferences, keys for app and device info,
 * JSON field names read from server responses, screen identifiers and request codes for activities
 * started for a result. It also holds two mutable public flags. The only logic is serverUrl, which
 * replaces the scheme, host and port part of a URL with the address in the system property
 * mti.server. Apart from those two public static booleans, nothing here holds state that can
 * change.
 */
package ru.edu.velmetia.mtimobile.other;

/**
 * Every member is static, so nothing here needs an instance.
 */
public class MtiVars {
    // log tag
    public static final String MTI_LOG_TAG = "MTI_LOG";

    public static final String LMS_GUEST_TOKEN = "YOUR_LMS_GUEST_TOKEN";
    public static final String LMS_DEMO_LOGIN = "demo";

    // -- Sender ID for google cloud messaging --

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // --- SharedPreferences Constants ---

    public static final String SF_FILENAME = "mtimobile_prefs";
    /**
     * Each SF_ value is the text that a preference is stored under, and SF_FILENAME names the
     * file. Changing a value rather than the constant's name leaves earlier-saved entries behind
     * under the old text, and reads then get their defaults.
     */
    public static final String SF_NIGHTMODE = "night_mode";
    /**
     * This is the only SF_ value written with a hyphen. Keys match by exact text, so it has to
     * stay "font-size" for the stored size to be found.
     */
    public static final String SF_FONT_SIZE = "font-size";
    public static final String SF_FOR_SYNC = "for_sync";
    public static final String SF_FIRST_LAUNCH = "first_launch";
    public static final String SF_ACCOUNT_ID = "account_id";
    public static final String SF_ACCOUNT_USERNAME = "account_username";
    public static final String SF_ACCOUNT_TOKEN = "account_token";
    public static final String SF_ACCOUNT_FIRSTNAME = "account_firstname";
    public static final String SF_ACCOUNT_LASTNAME = "account_lastname";
    public static final String SF_ACCOUNT_IMAGE = "account_image";
    public static final String SF_ACCOUNT_INFO_FILEDS = "account_user_info_fields";
    public static final String SF_ACCOUNT_LEARNBOOKS = "account_user_learnbooks";
    public static final String SF_UNREAD_MESSAGES = "unread_messages";

    public static final String APP_INFO = "app_info";
    public static final String DEVICE_INFO = "device_info";
    public static final String APP_INFO_VERSION_NUMBER = "app_version_number";
    public static final String APP_INFO_VERSION = "app_version";
    public static final String APP_INFO_DEVICE_TOKEN = "device_token";
    public static final String DEVICE_INFO_TYPE = "device_type";
    public static final String DEVICE_INFO_VENDOR_ID = "device_vendor_id";
    public static final String DEVICE_INFO_MODEL = "device_model";
    public static final String DEVICE_INFO_PLATFORM = "device_platform";
    public static final String SYSTEM_NAME = "system_name";
    public static final String SYSTEM_VERSION = "system_version";
    public static final String SYSTEM_VERSION_NUMBER = "system_version_number";
    public static final String MTI_APP_VERSION = "mti_app_version";

    /**
     * The text of MTI_GCM_ID_SENDED is "mti_gcm_sended", not "mti_gcm_id_sended". Lookups must go
     * through the constant rather than a hand-typed key.
     */
    public static final String MTI_GCM_ID = "mti_gcm_id";
    public static final String MTI_GCM_ID_SENDED = "mti_gcm_sended";

    // --- Other Constants ---

    public static boolean MTI_DEV_SERVER = false;
    /**
     * Both flags are non-final and start false, so any code can change them at run time. serverUrl
     * reads neither of them; its server switch comes only from the system property.
     */
    public static boolean MTI_LOG_ENABLED = false;

    /**
     * The system property "mti.server" (such as https://127.0.0.1:8443/), when set, takes the place
     * of the server address in every request URL; unset, the addresses in the code stand.
     */
    public static String serverUrl(String url) {
        // The property is read on every call, so setting or clearing it takes effect for the next
        // URL that is built.
        String server = System.getProperty("mti.server");
        // System.getProperty returns null when the property is unset. Null and the empty string
        // both leave the URL untouched.
        if (server == null || server.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }

    /**
     * These are plain strings. ACTIVITY_ID_NEWSLIST has the same text, "news_list", as
     * JSON_RESULT_NEWSLIST. ACTIVITY_ID_COURCELIST "lms" is a prefix of ACTIVITY_ID_COURCE
     * "lms/course", so only an exact equals check tells those two apart.
     */
    public static final String ACTIVITY_ID_NEWSLIST = "news_list";
    public static final String ACTIVITY_ID_NEWSITEM = "news_item";
    public static final String ACTIVITY_ID_COURCELIST = "lms";
    public static final String ACTIVITY_ID_COURCE = "lms/course";
    public static final String ACTIVITY_ID_HELPDESKLIST = "helpdesk_list";
    public static final String ACTIVITY_ID_HELPDESKSINGLE = "helpdesk_single";
    public static final String ACTIVITY_ID_CONTACTS = "contacts";
    public static final String ACTIVITY_ID_READER = "reader";
    public static final String ACTIVITY_ID_WEBVIEW = "webview";
    public static final String ACTIVITY_ID_AUTHENTICATION = "authentication";
    public static final String ACTIVITY_ID_INDEX = "index";

    public static final String JSON_ERROR = "error";
    public static final String JSON_EXCEPTION = "exception";

    /**
     * Many JSON_ constants share the same text: JSON_TOKEN and JSON_RESULT_TOKEN are both "token",
     * and "id", "name" and "weight" recur across the groups. Editing one constant changes only the
     * lookups written with that name, not the others that hold the same text.
     */
    public static final String JSON_TOKEN = "token";
    public static final String JSON_RESULT = "result";
    public static final String JSON_RESULT_ACTIVITY = "activity";
    public static final String JSON_RESULT_ACTIVITYPARAMS = "activity_params";
    public static final String JSON_RESULT_ACTIVITYPARAMS_URL = "url";
    public static final String JSON_RESULT_ACTIVITYPARAMS_LBID = "lbid";
    public static final String JSON_RESULT_ACTIVITYPARAMS_ID = "id";
    public static final String JSON_RESULT_PHONES = "phones";
    public static final String JSON_RESULT_CONTACTVALUE = "contact_value";
    public static final String JSON_RESULT_CONTACTTYPE = "contact_type";
    public static final String JSON_RESULT_OTHERCONTACTS = "other_contacts";
    public static final String JSON_RESULT_HTML = "html";
    public static final String JSON_RESULT_CURRENTPAGE = "current_page";
    public static final String JSON_RESULT_NUMBEROFPAGES = "number_of_pages";
    public static final String JSON_RESULT_NUMBEROFNEWS = "number_of_news";
    public static final String JSON_RESULT_VIEWEDNEWS = "viewed_news";
    public static final String JSON_RESULT_NEWSPERPAGE = "news_per_page";
    public static final String JSON_RESULT_NEWSLIST = "news_list";
    public static final String JSON_RESULT_NEWSLIST_ID = "id";
    public static final String JSON_RESULT_NEWSLIST_NAME = "name";
    public static final String JSON_RESULT_NEWSLIST_VIEWED = "viewed";
    public static final String JSON_RESULT_NEWSLIST_IMAGE = "image";
    public static final String JSON_RESULT_NEWSLIST_DISCUSSION_ID = "discussionid";
    public static final String JSON_RESULT_NEWSLIST_ATTACHMENT_COUNT = "attachment_count";
    public static final String JSON_RESULT_NEWSLIST_TIME = "time";
    public static final String JSON_RESULT_NEWSLIST_FORMATEDTIME = "formated_time";

    /**
     * JSON_RESULT_LEARNBOOKS is "user_learnbooks" and JSON_RESULT_LEARNBOOKS_ARRAY is
     * "learnbooks". The _CSIZE, _ZSIZE and _DLURI values equal JSON_RESULT_CLIENTSIZE,
     * JSON_RESULT_ZIPSIZE and JSON_RESULT_DOWNLOADURL further down.
     */
    public static final String JSON_RESULT_LEARNBOOKS = "user_learnbooks";
    public static final String JSON_RESULT_LEARNBOOKS_ARRAY = "learnbooks";
    public static final String JSON_RESULT_LEARNBOOKS_AVAILABLE = "available";
    public static final String JSON_RESULT_LEARNBOOKS_CSIZE = "client_size";
    public static final String JSON_RESULT_LEARNBOOKS_DLURI = "download_url";
    public static final String JSON_RESULT_LEARNBOOKS_GRADE = "grade";
    public static final String JSON_RESULT_LEARNBOOKS_ID = "id";
    public static final String JSON_RESULT_LEARNBOOKS_IMAGE = "image";
    public static final String JSON_RESULT_LEARNBOOKS_MODIF = "modified";
    public static final String JSON_RESULT_LEARNBOOKS_NAME = "name";
    public static final String JSON_RESULT_LEARNBOOKS_CATID = "disciplinecat_id";
    public static final String JSON_RESULT_LEARNBOOKS_WEIGHT = "weight";
    public static final String JSON_RESULT_LEARNBOOKS_ZSIZE = "zip_size";
    public static final String JSON_RESULT_LEARNBOOKS_CONTROL = "control";
    public static final String JSON_RESULT_LEARNBOOKS_DATE = "date";


    public static final String JSON_RESULT_TOKEN = "token";
    public static final String JSON_RESULT_NAME = "name";
    public static final String JSON_RESULT_WEIGHT = "weight";
    public static final String JSON_RESULT_IMAGE = "image";
    public static final String JSON_RESULT_ID = "id";
    public static final String JSON_RESULT_EDITTIME = "edit_time";
    public static final String JSON_RESULT_LASTNAME = "lastname";
    public static final String JSON_RESULT_FIRSTNAME = "firstname";
    public static final String JSON_RESULT_HELPDESK = "help_desk";
    public static final String JSON_RESULT_HELPDESK_SERVERID = "server_id";
    public static final String JSON_RESULT_HELPDESK_CLIENTID = "client_id";
    public static final String JSON_RESULT_MODIFIED = "modified";
    public static final String JSON_RESULT_STATUS = "status";
    public static final String JSON_RESULT_SUBJECT = "subject";
    public static final String JSON_RESULT_INFOFIELDS = "info_fields";
    public static final String JSON_RESULT_INFOFIELDS_NAME = "name";
    public static final String JSON_RESULT_INFOFIELDS_VALUE = "value";
    public static final String JSON_RESULT_INFOFIELDS_WEIGHT = "weight";
    public static final String JSON_RESULT_USERNAME = "username";
    public static final String JSON_RESULT_SUBJECTS = "subjects";
    public static final String JSON_RESULT_SUBJECTS_ID = "id";
    public static final String JSON_RESULT_SUBJECTS_NAME = "name";
    public static final String JSON_RESULT_SUBJECTS_CATEGORYID = "category_id";
    public static final String JSON_RESULT_SUBJECTS_STATUS = "status";
    public static final String JSON_RESULT_SUBJECTS_CREATETIME = "create_time";
    public static final String JSON_RESULT_SUBJECTS_EDITTIME = "edit_time";
    public static final String JSON_RESULT_SUBJECTS_TIMESTRING = "time_string";
    public static final String JSON_RESULT_SUBJECTS_UNREADCOUNT = "unread_count";
    public static final String JSON_RESULT_SUBJECTS_MESSAGESCOUNT = "messages_count";
    public static final String JSON_RESULT_SUBJECTS_CURATORFN = "curator_firstname";
    public static final String JSON_RESULT_SUBJECTS_CURATORLN = "curator_lastname";
    public static final String JSON_RESULT_CAREGORIES = "categories";
    public static final String JSON_RESULT_CAREGORIES_NAME = "name";
    public static final String JSON_RESULT_CAREGORIES_ID = "id";
    public static final String JSON_RESULT_CLIENTSIZE = "client_size";
    public static final String JSON_RESULT_ZIPSIZE = "zip_size";
    public static final String JSON_RESULT_DOWNLOADURL = "download_url";
    public static final String JSON_RESULT_DISCIPLINECATS = "disciplinecats";
    public static final String JSON_RESULT_DISCIPLINECATS_ID = "id";
    public static final String JSON_RESULT_DISCIPLINECATS_NAME = "name";
    public static final String JSON_RESULT_DISCIPLINECATS_WEIGHT = "weight";
    public static final String JSON_RESULT_MESSAGES = "messages";
    public static final String JSON_RESULT_MESSAGES_MESSAGESTATUS = "message_status";
    public static final String JSON_RESULT_MESSAGES_TIMESTRING = "time_string";
    public static final String JSON_RESULT_MESSAGES_TIME = "time";
    public static final String JSON_RESULT_MESSAGES_CREATORLASTNAME = "creator_lastname";
    public static final String JSON_RESULT_MESSAGES_CREATORFIRTSNAME = "creator_firstname";
    public static final String JSON_RESULT_MESSAGES_TEXT = "text";
    public static final String JSON_RESULT_MESSAGES_ISMINE = "is_mine";
    public static final String JSON_RESULT_MESSAGES_ID = "id";
    public static final String JSON_RESULT_MESSAGES_CREATORPHOTO = "creator_photo";
    public static final String JSON_RESULT_TITLE = "title";
    public static final String JSON_RESULT_TYPENAME = "type_name";
    public static final String JSON_RESULT_FORMATTEDSTRING = "formatted_string";

    public static final String JSON_PARAMS = "params";
    public static final String JSON_PARAMS_USERID = "user_id";
    public static final String JSON_PARAMS_REQUESTTOKEN = "request_token";
    public static final String JSON_PARAMS_REQUESTTOKENACTIVE = "request_token_active";
    public static final String JSON_PARAMS_RESPONSETOKEN = "response_token";
    public static final String JSON_PARAMS_USERINFO = "user_info";
    public static final String JSON_PARAMS_USERINFO_UNVIEWEDNEWS = "unviewed_news";
    public static final String JSON_PARAMS_USERINFO_UNREADHELPDESK = "unread_helpdesk_subjects";
    public static final String JSON_PARAMS_BACKBUTTONTITLE = "back_button_title";
    public static final String JSON_PARAMS_PAGETITLE = "page_title";

    /**
     * JSON_STATUS_HELPDESKS_MESSAGES is "messages", the same text as JSON_RESULT_MESSAGES, and its
     * _STATUS value "status" equals JSON_RESULT_STATUS.
     */
    public static final String JSON_STATUS_HELPDESKS = "help_desks";
    public static final String JSON_STATUS_HELPDESKS_CREATETIME = "create_time";
    public static final String JSON_STATUS_HELPDESKS_INS = "ins";
    public static final String JSON_STATUS_HELPDESKS_EDITTIME = "edit_time";
    public static final String JSON_STATUS_HELPDESKS_CATEGORYID = "category_id";
    public static final String JSON_STATUS_HELPDESKS_EMAIL = "email";
    public static final String JSON_STATUS_HELPDESKS_HELPER = "help_desks_helper";
    public static final String JSON_STATUS_HELPDESKS_NAME = "name";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES = "messages";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES_STATUS = "status";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES_TIME = "time";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES_TEXT = "text";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES_URL = "url";
    public static final String JSON_STATUS_HELPDESKS_MESSAGES_SOMETEXT = "some_text";

    /**
     * The JSON_LBC_ keys repeat "id", "name", "weight" and "modified" at the book, chapter and top
     * levels; the constants differ only in their names.
     */
    public static final String JSON_LBC_BOOKS = "books";
    public static final String JSON_LBC_BOOKS_ID = "id";
    public static final String JSON_LBC_BOOKS_NAME = "name";
    public static final String JSON_LBC_BOOKS_WEIGHT = "weight";
    public static final String JSON_LBC_BOOKS_CHAPTERS = "chapters";
    public static final String JSON_LBC_BOOKS_CHAPTERS_ID = "id";
    public static final String JSON_LBC_BOOKS_CHAPTERS_NAME = "name";
    public static final String JSON_LBC_BOOKS_CHAPTERS_WEIGHT = "weight";
    public static final String JSON_LBC_BOOKS_CHAPTERS_MODIFIED = "modified";
    public static final String JSON_LBC_ID = "id";
    public static final String JSON_LBC_NAME = "name";
    public static final String JSON_LBC_MODIFIED = "modified";

    /**
     * These two equal JSON_RESULT_EDITTIME and JSON_RESULT_MODIFIED, and
     * JSON_STATUS_USER_MARKS_TEXT below equals JSON_RESULT_MESSAGES_TEXT.
     */
    public static final String JSON_STATUS_EDIT_TIME = "edit_time";
    public static final String JSON_STATUS_MODIFIED = "modified";
    public static final String JSON_STATUS_WAS_READ = "was_read";
    public static final String JSON_STATUS_INDEX_PATH = "stop_reader_index_path";
    public static final String JSON_STATUS_PART = "stop_reader_part";
    public static final String JSON_STATUS_BOOK_CHAPTERS = "book_chapters";
    public static final String JSON_STATUS_USER_MARKS = "user_marks";
    public static final String JSON_STATUS_USER_MARKS_COLOR = "color";
    public static final String JSON_STATUS_USER_MARKS_ENCON = "end_container";
    public static final String JSON_STATUS_USER_MARKS_ENOFF = "end_offset";
    public static final String JSON_STATUS_USER_MARKS_NAME = "name";
    public static final String JSON_STATUS_USER_MARKS_STCON = "start_container";
    public static final String JSON_STATUS_USER_MARKS_STOFF = "start_offset";
    public static final String JSON_STATUS_USER_MARKS_TEXT = "text";

    // codes for starting activities for results
    public static final int SAFR_AUTH_ACTIVITY = 1;
    /**
     * The request codes run from 1 to 8 here and 101 below, and all of them differ. A code added
     * later must not reuse one, or results meant for different screens could no longer be told
     * apart by their code.
     */
    public static final int SAFR_TEST_ACTIVITY = 2;
    public static final int SAFR_WEBINARS_SEARCH_ACTIVITY = 3;
    public static final int SAFR_FORUM_SEND_MESSAGE = 4;
    public static final int SAFR_WEBVIEW_NOTICE = 5;
    public static final int SAFR_AVATAR_PICKED_FROM_GALLERY = 6;
    public static final int SAFR_AVATAR_PICKED_FROM_CAMERA = 7;
    public static final int SAFR_AVATAR_CROPED = 8;

    /**
     * Set apart at 101, away from the run from 1 to 8, so that codes can be added to that run
     * without reaching this one.
     */
    public static final int SAFR_LEARNBOOK_UPDATING = 101;
}
