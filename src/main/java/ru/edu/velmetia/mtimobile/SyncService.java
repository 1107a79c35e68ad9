/*
 * Runs a background sync job. The job collects unsynced chapter reading states from the local
 * database and unsent help-desk messages from shared preferences, posts them as one JSON "status"
 * parameter, and marks what it sent as synced once the server accepts it. onHandleWork builds the
 * payload with buildSyncJSONObject and sends it. Only when the answer reports result.status true
 * does it call checkAsSynced, which flags the database rows, and checkMessagesAsSynced, which
 * moves the sent messages from the "help_desks" preference into "help_desks_helper". Both
 * preference steps read the same "mtimobile_prefs" file, keyed by the "account_id" preference.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.other.BaseRequest;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;

public class SyncService extends JobIntentService {
    /**
     * Action that onHandleWork requires; an intent with any other action or no action is ignored.
     */
    public static final String ACTION_SYNC = "start_mti_app_sync";

    /**
     * Job id passed to JobIntentService.enqueueWork for every piece of work queued through this
     * class.
     */
    static final int JOB_ID = 1000;

    /**
     * Reassigned by each load and save helper rather than fetched once.
     */
    private SharedPreferences sPref;

    public static void enqueueWork(Context context, Intent work) {
        // Static entry point for callers; the intent must carry ACTION_SYNC, or the job runs and
        // does nothing.
        enqueueWork(context, SyncService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_SYNC)) {
            Functions.mtiLog(getClass().getName(), "...попытка синхронизации данных...");
            try {
                // A null result means there are neither unsynced chapters nor pending messages, so
                // no request is made.
                JSONObject syncData = buildSyncJSONObject();
                if (syncData != null) {
                    BaseRequest br = new BaseRequest(getApplicationContext(), BaseRequest.POST);
                    br.addBodyParameter("status", syncData.toString());
                    // The account token is formatted into the url_sync string resource; if
                    // "account_token" is not stored, the literal default string is used instead.
                    String content = br.start(getResources().getString(R.string.url_sync, loadPreferenceString("account_token", "YOUR_DEFAULT_ACCOUNT_TOKEN")));
                    if (content != null) {
                        // Success is read only from a "result" object whose "status" is true; a
                        // missing object or a false status counts as failure, and nothing is
                        // marked.
                        JSONObject result = new JSONObject(content).optJSONObject("result");
                        if (result != null && result.optBoolean("status")) {
                            Functions.mtiLog(getClass().getName(), content);
                            // Chapters are marked before messages; if checkAsSynced throws,
                            // checkMessagesAsSynced never runs, so the messages stay in help_desks
                            // and go out again on the next run.
                            checkAsSynced(syncData);
                            checkMessagesAsSynced(syncData);
                        } else {
                            Functions.mtiLog(getClass().getName(), "Не удалось синхронизировать данные, ответ сервера: " + content);
                        }
                    } else {
                        Functions.mtiLog(getClass().getName(), "Не удалось синхронизировать данные, нет ответа сервера.");
                    }
                } else {
                    Functions.mtiLog(getClass().getName(), "Нечего синхронизировать");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @return если нет ни одного "НЕ СИНРОНИЗИРОВАННЫХ" сообщения или записи, то возвращается null
     * @throws JSONException
     */
    private JSONObject buildSyncJSONObject() throws JSONException {
        // Ends up holding at most two keys, "book_chapters" and "help_desks"; if neither is added,
        // the method returns null.
        JSONObject result = new JSONObject();
        boolean haveReadedChapters = false;
        // список всех несинхронизированных записей состояния чтения
        List<ReadingState> readingStateList = DefaultDatabase.getInstance(this).mtiDao().queryNotSyncedReadingStateListSync(Integer.parseInt(AccountManager.getInstance().getId()));
        // The query above parses the AccountManager id with Integer.parseInt, so a non-numeric id
        // throws here; a null or empty list leaves "book_chapters" out.
        if (readingStateList != null && readingStateList.size() > 0) {
            // собираем состояния несинхронизированных глав
            haveReadedChapters = true;
            // Keys are chapter ids as strings, so a state for chapter 12 becomes {"12": {...}}; if
            // two states share a chapter id, the later one in the list replaces the earlier.
            JSONObject chapterJson = new JSONObject();
            for (ReadingState readingState: readingStateList) {
                JSONObject chapterStateJSON = new JSONObject();
                chapterStateJSON.put("modified",                readingState.getModified());
                chapterStateJSON.put("edit_time",               readingState.getEditTime());
                chapterStateJSON.put("stop_reader_index_path",  readingState.getStopReaderIndexPath());
                chapterStateJSON.put("stop_reader_part",        readingState.getStopReaderPart());
                chapterStateJSON.put("was_read",                readingState.getWasRead());

                chapterJson.put(Integer.toString(readingState.getBookChapterId()), chapterStateJSON);
            }
            result.put("book_chapters", chapterJson);
        }

        // The preference holds a JSON object keyed by account id; the "{}" default parses to an
        // empty object, so a first run adds no help desks.
        String helpDesksText = loadPreferenceString("help_desks", "{}");
        String accountId = loadPreferenceString("account_id", "0");
        JSONObject helpDesksJSON = new JSONObject(helpDesksText);
        // getString returns the nested value's JSON text, so an account whose sub-tree is an empty
        // object is skipped; getJSONObject below throws if the value is not an object.
        if (helpDesksJSON.has(accountId) && !helpDesksJSON.getString(accountId).equals("{}")) {
            result.put("help_desks", helpDesksJSON.getJSONObject(accountId));
        }
        // haveReadedChapters is true exactly when "book_chapters" was added, so the result is
        // non-null whenever either key is present.
        if (result.has("book_chapters") || result.has("help_desks") || haveReadedChapters == true) {
            return result;
        }
        return null;
    }

    /**
     * Помечаем все сообщения и изменения состояния, отправленные на сервер как синронизированные
     * @param syncData JSONObject отправленных сообщений на сервер
     */
    private void checkAsSynced(JSONObject syncData) throws JSONException  {
        // Chapter ids are read back from the keys of the payload that was actually sent, and the
        // DAO updates those ids for the current AccountManager account.
        if (syncData.has("book_chapters")) {
            JSONArray keyArray = syncData.optJSONObject("book_chapters").names();
            ArrayList<Integer> bookChaptersIdList = new ArrayList<>();
            for (int i = 0; i < keyArray.length(); i++) {
                // Keys were written with Integer.toString in buildSyncJSONObject, so parseInt
                // turns "12" back into 12.
                bookChaptersIdList.add(Integer.parseInt(keyArray.getString(i)));
            }

            int updated = DefaultDatabase.getInstance(this).
                    mtiDao().
                    updateSyncOfReadingStateSync(Integer.parseInt(AccountManager.getInstance().getId()),
                            SyncService.convertIntegers(bookChaptersIdList));
            // The row count is only logged; a count lower than the number of ids does not stop
            // message marking.
            Functions.mtiLog(getClass().getName(), "DB updated rows count = " + updated);

        }
    }

    /**
     * Переводит List<Integer> в int[], что нужно для вызова DAO метода
     */
    public static int[] convertIntegers(List<Integer> integers) {
        // Unboxes in iteration order, so [3, 7] becomes {3, 7}; a null element throws
        // NullPointerException, and an empty list gives an empty array.
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next().intValue();
        }
        return ret;
    }

    /**
     * После получения ответа с сервера помечаем все сообщения как синхронизированные,
     *  то есть переносим их из help_desks в help_desks_helper
     * @param syncData JSONObject отправленных сообщений на сервер
     * @throws JSONException
     */
    private void checkMessagesAsSynced(JSONObject syncData) throws JSONException {
        // Same preference key that buildSyncJSONObject used, so the sub-tree edited here belongs
        // to the account whose messages were sent.
        String accountId = loadPreferenceString("account_id", "0");
        // Only what syncData sent is moved. The preferences are read again, so anything added to
        // help_desks after the request was built stays there for the next run.
        JSONObject sentHelpDesksJSON = syncData.optJSONObject("help_desks");
        JSONObject syncHelpDesksJSON = new JSONObject(loadPreferenceString("help_desks", "{}"));
        JSONObject cacheHelpDesksJSON = new JSONObject(loadPreferenceString("help_desks_helper", "{}"));

        Functions.mtiLog(getClass().getName(), "Синхронизация, СИНХ JSON до: " + syncHelpDesksJSON.toString());
        Functions.mtiLog(getClass().getName(), "Синхронизация, КЭШ JSON до: " + cacheHelpDesksJSON.toString());

        // Requires both that messages were sent and that the account is still present in
        // help_desks; otherwise both preferences are written back unchanged.
        if (sentHelpDesksJSON != null && syncHelpDesksJSON.has(accountId)) {
            // в подразделе есть хоть одно отправленное но не обработанное сообщение
            // проверяем, есть ли поддерево в кэше для текущего пользователя
            if (!cacheHelpDesksJSON.has(accountId)) {
                // кэш для данного пользователя пуст и сохраняем поддерево для текущего пользователя без изменений
                cacheHelpDesksJSON.put(accountId, sentHelpDesksJSON);
            } else {
                // не пуст, нам нужно бережно скопировать отправленные сообщения в кэш
                // перебираем все поддевья
                JSONArray currentMessageSubTreeKeyArray = sentHelpDesksJSON.names();
                // Merges topic by topic: a topic already in the cache gets its sent messages added
                // one by one, and a new topic is copied whole.
                for (int i = 0; i < currentMessageSubTreeKeyArray.length(); i++) { // перебираем поддевья из СИНХ
                    if (cacheHelpDesksJSON.getJSONObject(accountId).has(currentMessageSubTreeKeyArray.getString(i))) {
                        // данное поддерево присутствует для текущего пользователя в кэше и нам нужно просто добавить новые сообщения
                        JSONArray messagesKeyArray = sentHelpDesksJSON.
                                getJSONObject(currentMessageSubTreeKeyArray.getString(i)).getJSONObject("messages").names();
                        for (int j = 0; j < messagesKeyArray.length(); j++) {
                            JSONObject helpDesksJSON;
                            JSONObject keyHelpDesksJSON;
                            JSONObject messagesJSON;

                            // getJSONObject returns the stored nested objects themselves, so the
                            // put on messagesJSON already edits the cache; the puts after it store
                            // the same objects back under the same keys.
                            helpDesksJSON = cacheHelpDesksJSON.getJSONObject(accountId);
                            keyHelpDesksJSON = helpDesksJSON.getJSONObject(currentMessageSubTreeKeyArray.getString(i));
                            messagesJSON = keyHelpDesksJSON.getJSONObject("messages");

                            // A message id already in the cache is replaced by the version that
                            // was just sent.
                            messagesJSON.put(messagesKeyArray.getString(j),
                                    sentHelpDesksJSON.
                                            getJSONObject(currentMessageSubTreeKeyArray.getString(i)).
                                            getJSONObject("messages").getJSONObject(messagesKeyArray.getString(j)));
                            keyHelpDesksJSON.put("messages", messagesJSON);
                            helpDesksJSON.put(currentMessageSubTreeKeyArray.getString(i), keyHelpDesksJSON);
                            cacheHelpDesksJSON.put(accountId, helpDesksJSON);
                        }
                    } else {
                        // нет такого ключа в кэше
                        // помещаем поддерево из СИНХ в кэш
                        JSONObject helpDesksJSON = cacheHelpDesksJSON.getJSONObject(accountId);
                        // The topic is absent from the cache, so the whole sent topic, with all
                        // its messages, is copied in.
                        helpDesksJSON.put(currentMessageSubTreeKeyArray.getString(i), sentHelpDesksJSON.getJSONObject(currentMessageSubTreeKeyArray.getString(i)));
                        cacheHelpDesksJSON.put(accountId, helpDesksJSON);
                    }
                }
            }
            // убираем все синхронизированные сообщения для текущего пользователя
            JSONObject accountHelpDesksJSON = syncHelpDesksJSON.getJSONObject(accountId);
            // Removes from live help_desks only the message ids that were sent, then drops each
            // topic left empty, then the account if it has no topics left. For example, if topic
            // "5" was sent with messages a and b and message c was queued meanwhile, topic "5"
            // keeps only c and stays.
            JSONArray sentKeyArray = sentHelpDesksJSON.names();
            for (int i = 0; i < sentKeyArray.length(); i++) {
                // Messages queued while the request was in flight stay, and so does their topic
                JSONObject messagesJSON = accountHelpDesksJSON.getJSONObject(sentKeyArray.getString(i)).getJSONObject("messages");
                JSONArray messagesKeyArray = sentHelpDesksJSON.getJSONObject(sentKeyArray.getString(i)).getJSONObject("messages").names();
                for (int j = 0; j < messagesKeyArray.length(); j++) {
                    messagesJSON.remove(messagesKeyArray.getString(j));
                }
                if (messagesJSON.length() == 0) {
                    accountHelpDesksJSON.remove(sentKeyArray.getString(i));
                }
            }
            if (accountHelpDesksJSON.length() == 0) {
                syncHelpDesksJSON.remove(accountId);
            }
        }
        Functions.mtiLog(getClass().getName(), "Синхронизация, СИНХ JSON после: " + syncHelpDesksJSON.toString());
        Functions.mtiLog(getClass().getName(), "Синхронизация, КЭШ JSON после: " + cacheHelpDesksJSON.toString());

        // записываем помеченные сообщения
        savePreference("help_desks", syncHelpDesksJSON.toString());
        savePreference("help_desks_helper", cacheHelpDesksJSON.toString());
    }

    /**
     * Each call looks up the private "mtimobile_prefs" file; the save helper uses the same file,
     * so values written there are read here.
     */
    public String loadPreferenceString(String key, String defVal) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        return sPref.getString(key, defVal);
    }

    /**
     * Integer variant of the loader; SharedPreferences.getInt throws ClassCastException if the key
     * holds a non-integer value.
     */
    public int loadPreferenceInt(String key, int defVal) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        return sPref.getInt(key, defVal);
    }

    /**
     * commit writes synchronously before returning, so a following load in this job sees the new
     * value.
     */
    public void savePreference(String key, String value) {
        sPref = getSharedPreferences("mtimobile_prefs", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        ed.commit();
    }
}
