/*
 * Exercises the helpdesk screens and background sync under Robolectric, against a MockWebServer
 * built from the answers map. Questions and replies sent from HelpdeskSendActivity are queued as
 * JSON in the "help_desks" preference. The queue is keyed first by a user key ("7" after serve
 * signs in, "0" for a guest) and then by topic. SyncService posts that queue, and once the server
 * confirms, the sent entries move into "help_desks_helper". Each test fills answers, signs in
 * through serve, builds an activity, and then checks toasts, views, scheduled jobs, recorded
 * requests and preferences. The list, conversation and contacts screens are checked by rendering
 * adapter rows.
 */
package ru.edu.velmetia.mtimobile;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpdeskJobsTest {
    /**
     * Response bodies handed to TestSupport.serve; each test fills this map before calling serve
     * or TestSupport.serve.
     */
    private final Map<String, String> answers = new HashMap<>();
    private MockWebServer server;

    /**
     * Shuts the server down after each test; it is null when a test failed before starting one.
     */
    @After
    public void stop() throws Exception {
        if (server != null) server.shutdown();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns "{}" when the key is absent, so an empty queue compares equal to the literal "{}" in
     * assertions.
     */
    private static String prefs(String key) {
        return app().getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE).getString(key, "{}");
    }

    /**
     * Uses commit rather than apply, so the value is written before the activity or sync under
     * test reads it.
     */
    private static void setPrefs(String key, String value) {
        app().getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Signs username in, then starts the server from the current answers and keeps it for stop.
     */
    private void serve(String username) throws Exception {
        TestSupport.signIn(username);
        server = TestSupport.serve(answers);
    }

    /**
     * setup runs the activity through create, start and resume, so its views exist before the test
     * touches them.
     */
    private static HelpdeskSendActivity form(Intent intent) {
        return Robolectric.buildActivity(HelpdeskSendActivity.class, intent).setup().get();
    }

    private static Intent formIntent(String action) {
        return new Intent(app(), HelpdeskSendActivity.class).setAction(action);
    }

    private static void type(HelpdeskSendActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the latest toast, which is how the tests read a validation or success outcome. If
     * the click shows no toast, an earlier one is returned.
     */
    private static String send(HelpdeskSendActivity activity) {
        activity.findViewById(R.id.btn_send).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the sync job as JobScheduler would, off the main thread (Room refuses it there). */
    private static void runSync() throws Exception {
        final SyncService service = Robolectric.setupService(SyncService.class);
        // join blocks until onHandleWork returns, so the assertions that follow see a finished
        // sync.
        Thread thread = new Thread(() -> service.onHandleWork(new Intent(SyncService.ACTION_SYNC)));
        thread.start();
        thread.join();
    }

    /**
     * Takes as many requests as the server reports having received, and returns the last one whose
     * path contains function, or null if none matches.
     */
    private RecordedRequest takeRequest(String function) throws Exception {
        RecordedRequest found = null;
        for (int i = server.getRequestCount(); i > 0; i--) {
            RecordedRequest request = server.takeRequest();
            if (request.getPath().contains(function)) found = request;
        }
        return found;
    }

    /**
     * Inflates a fresh row from the adapter (no convertView) and reads the TextView with the given
     * id, so rows can be checked without laying out or scrolling the list.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void newQuestionIsQueuedThenPostedBySync() throws Exception {
        // Two server categories are served; selecting position 1 picks id 12, which the posted
        // topic must carry.
        answers.put("helpdesk_categories", TestSupport.envelope("{\"categories\":[{\"id\":11,\"name\":\"Сессия\"},{\"id\":12,\"name\":\"Библиотека\"}]}"));
        answers.put("sync", TestSupport.envelope("{\"status\":true}"));
        serve("anna");
        HelpdeskSendActivity activity = form(formIntent(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW));
        final Spinner cats = (Spinner) activity.findViewById(R.id.spinner_cats);
        // Categories load asynchronously, so the test waits until the adapter holds exactly the
        // two server entries before selecting one.
        TestSupport.waitFor(() -> cats.getAdapter().getCount() == 2);
        // A signed-in sender gets no e-mail field.
        assertEquals(View.GONE, activity.findViewById(R.id.textfield_email).getVisibility());

        cats.setSelection(1);
        type(activity, R.id.textfield_title, "Нет доступа к библиотеке");
        type(activity, R.id.textfield_text, "Не открывается учебник");
        // Cancelling every job first proves that the pending sync job found after sending was
        // scheduled by this send.
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        jobs.cancelAll();
        assertEquals(activity.getString(R.string.toast_helpdesk_messages_sent), send(activity));
        assertTrue(activity.isFinishing());
        assertNotNull(jobs.getPendingJob(SyncService.JOB_ID));

        runSync();
        // The sync body is form-encoded as status= followed by URL-encoded JSON. Stripping the
        // prefix and decoding it gives the queue, with topics under "help_desks".
        String body = URLDecoder.decode(takeRequest("sync").getBody().readUtf8().substring("status=".length()), "UTF-8");
        JSONObject topics = new JSONObject(body).getJSONObject("help_desks");
        JSONObject topic = topics.getJSONObject(topics.keys().next());
        assertEquals("Нет доступа к библиотеке", topic.getString("name"));
        assertEquals(12, topic.getInt("category_id"));
        assertEquals("Не открывается учебник", topic.getJSONObject("messages").getJSONObject(topic.getJSONObject("messages").keys().next()).getString("text"));
        // After a confirmed sync, user key 7 is gone from the queue, and exactly one topic sits
        // under it in the helper store.
        assertFalse(new JSONObject(prefs("help_desks")).has("7"));
        assertTrue(new JSONObject(prefs("help_desks_helper")).getJSONObject("7").length() == 1);
    }

    @Test
    public void replyQueuedWhileSyncIsSendingStaysForTheNextSync() throws Exception {
        serve("anna");
        // Pre-queues one reply, with message key abcdefabcdef, in topic 12 for user key 7.
        setPrefs("help_desks", "{\"7\":{\"12\":{\"edit_time\":100,\"messages\":{\"abcdefabcdef\":{\"text\":\"Ответ\",\"time\":100,\"url\":\"\"}}}}}");
        final CountDownLatch sending = new CountDownLatch(1), queued = new CountDownLatch(1);
        // The dispatcher holds the sync request open: it signals sending, then waits up to 10
        // seconds for queued, so the test can add a reply while the sync is in flight. Any other
        // path gets a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().contains("sync")) return new MockResponse().setResponseCode(404);
                sending.countDown();
                queued.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody(TestSupport.envelope("{\"status\":true}"));
            }
        });
        HelpdeskSendActivity reply = form(formIntent(HelpdeskSendActivity.ACTION_SEND_LOGGED_CURRENT).putExtra(HelpdeskSendActivity.ACTION_SEND_TOPIC_ID, "12"));
        type(reply, R.id.textfield_text, "Ещё вопрос");
        final SyncService service = Robolectric.setupService(SyncService.class);
        Thread sync = new Thread(() -> service.onHandleWork(new Intent(SyncService.ACTION_SYNC)));
        sync.start();
        // The new reply is sent only after the request has reached the server, so it is queued
        // mid-sync.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        send(reply);
        queued.countDown();
        sync.join();
        // The queue must now hold only the mid-sync reply, while the message that was actually
        // posted has moved to the helper store. A sync that cleared the whole queue on success
        // would fail this.
        JSONObject messages = new JSONObject(prefs("help_desks")).getJSONObject("7").getJSONObject("12").getJSONObject("messages");
        assertEquals(1, messages.length());
        assertEquals("Ещё вопрос", messages.getJSONObject(messages.keys().next()).getString("text"));
        assertTrue(new JSONObject(prefs("help_desks_helper")).getJSONObject("7").getJSONObject("12").getJSONObject("messages").has("abcdefabcdef"));
    }

    @Test
    public void guestFormSendsWithoutLoginAndKeepsBuiltInCategoriesWhenServerHasNone() throws Exception {
        // An empty server category list must leave the built-in categories in place; the default
        // selection then yields category_id 5.
        answers.put("helpdesk_categories", TestSupport.envelope("{\"categories\":[]}"));
        server = TestSupport.serve(answers);
        final HelpdeskSendActivity activity = form(formIntent(HelpdeskSendActivity.ACTION_SEND_GUEST));
        // The test treats the orientation returning to SCREEN_ORIENTATION_UNSPECIFIED as the end
        // of loading.
        TestSupport.waitFor(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // No activity was started, so the guest form stays open without a signed-in user.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.btn_send).isEnabled());
        type(activity, R.id.textfield_email, "anna@mti.example");
        type(activity, R.id.textfield_title, "Вход");
        type(activity, R.id.textfield_text, "Не могу войти");
        assertEquals(activity.getString(R.string.toast_helpdesk_messages_sent), send(activity));
        // Guest topics are queued under key "0" and keep the typed e-mail.
        JSONObject topics = new JSONObject(prefs("help_desks")).getJSONObject("0");
        JSONObject topic = topics.getJSONObject(topics.keys().next());
        assertEquals("anna@mti.example", topic.getString("email"));
        assertEquals(5, topic.getInt("category_id"));
    }

    @Test
    public void formChecksFieldsAndKeepsBuiltInCategoriesWhenServerFails() throws Exception {
        serve("anna");
        HelpdeskSendActivity activity = form(formIntent(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW));
        // The same validation toast is expected whether the title or the text is the empty field.
        String toast = activity.getString(R.string.toast_helpdesk_validation_logged_new);
        type(activity, R.id.textfield_text, "Текст");
        assertEquals(toast, send(activity));
        type(activity, R.id.textfield_title, "Тема");
        type(activity, R.id.textfield_text, "");
        assertEquals(toast, send(activity));
        // Failed validation queues nothing, so the preference still reads as its "{}" default.
        assertEquals("{}", prefs("help_desks"));

        // Waits until the category request has been made. No helpdesk_categories answer was given,
        // so the load fails and built-in category 5 must remain selected.
        TestSupport.waitFor(() -> server.getRequestCount() > 0);
        type(activity, R.id.textfield_text, "Текст");
        send(activity);
        JSONObject topics = new JSONObject(prefs("help_desks")).getJSONObject("7");
        assertEquals(5, topics.getJSONObject(topics.keys().next()).getInt("category_id"));
    }

    @Test
    public void syncKeepsTheQueueWhenServerDoesNotConfirm() throws Exception {
        // The status here is 1, not true. The sync must treat that as unconfirmed and leave the
        // queue unchanged, byte for byte, with nothing moved to the helper store.
        answers.put("sync", TestSupport.envelope("{\"status\":1}"));
        serve("anna");
        String queue = "{\"7\":{\"12\":{\"edit_time\":100,\"messages\":{\"abcdefabcdef\":{\"text\":\"Ответ\",\"time\":100,\"url\":\"\"}}}}}";
        setPrefs("help_desks", queue);
        runSync();
        assertNotNull(takeRequest("sync"));
        assertEquals(queue, prefs("help_desks"));
        assertEquals("{}", prefs("help_desks_helper"));
    }

    @Test
    public void inboxListsTopicsNewestFirstAndOpensConversation() throws Exception {
        // Topic 4 has the later edit_time (200 against 100), so it must be row 0 and topic 3 row
        // 1; status 2 renders as "в работе".
        answers.put("helpdesk_list", TestSupport.envelope("{\"subjects\":["
                + "{\"id\":3,\"name\":\"Старый вопрос\",\"category_id\":11,\"status\":3,\"edit_time\":100,\"time_string\":\"вчера\"},"
                + "{\"id\":4,\"name\":\"Новый вопрос\",\"category_id\":12,\"status\":2,\"edit_time\":200,\"time_string\":\"сегодня\"}],"
                + "\"categories\":[{\"id\":11,\"name\":\"Сессия\"},{\"id\":12,\"name\":\"Библиотека\"}]}"));
        serve("anna");
        HelpdeskListActivity activity = Robolectric.buildActivity(HelpdeskListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.helpdesk_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals("Новый вопрос", row(list, 0, R.id.question_title));
        assertEquals("сегодня", row(list, 0, R.id.question_date));
        assertEquals("Категория: Библиотека", row(list, 0, R.id.question_category));
        assertEquals("Статус: в работе", row(list, 0, R.id.question_status));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The inbox menu badge must read 2 for this two-topic list.
        assertEquals("2", ((TextView) nav.getMenu().findItem(R.id.nav_support_inbox).getActionView().findViewById(R.id.badge)).getText().toString());

        // Row 1 is the older topic, so the started intent carries id "3".
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpdeskSingleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("id"));
    }

    @Test
    public void conversationShowsMessagesAndReplyReopensResolvedTopic() throws Exception {
        // The server sends messages newest first (ids 2 then 1). The list must show them oldest
        // first, with the locally queued reply appended as row 2.
        answers.put("helpdesk_topic", TestSupport.envelope("{\"subject\":{\"id\":12,\"name\":\"Вопрос\",\"status\":3},\"messages\":["
                + "{\"id\":2,\"text\":\"Ответ куратора\",\"time\":200,\"time_string\":\"сегодня\",\"creator_firstname\":\"Иван\",\"creator_lastname\":\"Орлов\",\"creator_photo\":\"\",\"is_mine\":0},"
                + "{\"id\":1,\"text\":\"Мой вопрос\",\"time\":100,\"time_string\":\"вчера\",\"creator_firstname\":\"Анна\",\"creator_lastname\":\"Петрова\",\"creator_photo\":\"\",\"is_mine\":1}]}"));
        serve("anna");
        setPrefs("help_desks", "{\"7\":{\"12\":{\"edit_time\":300,\"messages\":{\"abcdefabcdef\":{\"text\":\"Ещё вопрос\",\"time\":300,\"url\":\"\"}}}}}");
        Intent intent = new Intent(app(), HelpdeskSingleActivity.class).putExtra("id", "12");
        HelpdeskSingleActivity activity = Robolectric.buildActivity(HelpdeskSingleActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.messages_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals("Мой вопрос", row(list, 0, R.id.message_text));
        // An own message (is_mine 1) has no avatar view, while the other author's row has one.
        assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.message_ava));
        assertEquals("Иван Орлов", row(list, 1, R.id.message_author));
        assertNotNull(list.getAdapter().getView(1, null, list).findViewById(R.id.message_ava));
        View queued = list.getAdapter().getView(2, null, list).findViewById(R.id.message_text);
        assertEquals("Ещё вопрос", ((TextView) queued).getText().toString());
        // The queued reply, not yet synced, must use the unsynced background.
        assertEquals(R.drawable.message_mine_unsynced, shadowOf(queued.getBackground()).getCreatedFromResId());

        shadowOf(activity).clickMenuItem(R.id.action_helpdesk_reply);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpdeskSendActivity.ACTION_SEND_LOGGED_CURRENT, next.getAction());
        HelpdeskSendActivity reply = form(next);
        // For a topic with status 3, the checkbox offers the resume label.
        CheckBox status = (CheckBox) reply.findViewById(R.id.checkbox_status);
        assertEquals(reply.getString(R.string.activity_helpdesk_send_status_resume), status.getText().toString());
        status.setChecked(true);
        type(reply, R.id.textfield_text, "Вопрос не решён");
        send(reply);
        // Ticking resume queues the new reply with status 4, next to the reply that was already
        // queued.
        JSONObject messages = new JSONObject(prefs("help_desks")).getJSONObject("7").getJSONObject("12").getJSONObject("messages");
        assertEquals(2, messages.length());
        // Removing the known key leaves only the new message to inspect.
        messages.remove("abcdefabcdef");
        assertEquals(4, messages.getJSONObject(messages.keys().next()).getInt("status"));
    }

    @Test
    public void emptyReplyShowsItsOwnToastAndCheckboxClosesOpenTopic() throws Exception {
        serve("anna");
        HelpdeskSendActivity reply = form(formIntent(HelpdeskSendActivity.ACTION_SEND_LOGGED_CURRENT)
                .putExtra(HelpdeskSendActivity.ACTION_SEND_TOPIC_ID, "12").putExtra(HelpdeskSendActivity.ACTION_SEND_TOPIC_STATUS, 2));
        // An empty reply gets the reply-specific validation toast, not the new-topic one.
        assertEquals(reply.getString(R.string.toast_helpdesk_validation_logged_current), send(reply));

        ((CheckBox) reply.findViewById(R.id.checkbox_status)).setChecked(true);
        // The topic was opened with status 2, so the ticked box queues the reply with status 3.
        type(reply, R.id.textfield_text, "Спасибо, решено");
        send(reply);
        JSONObject messages = new JSONObject(prefs("help_desks")).getJSONObject("7").getJSONObject("12").getJSONObject("messages");
        assertEquals(3, messages.getJSONObject(messages.keys().next()).getInt("status"));
    }

    @Test
    public void demoUserGetsDisabledFormWithNotice() throws Exception {
        // Signing in as "demo" must disable the form and show the demo notice toast.
        serve("demo");
        HelpdeskSendActivity activity = form(formIntent(HelpdeskSendActivity.ACTION_SEND_LOGGED_NEW));
        assertFalse(activity.findViewById(R.id.btn_send).isEnabled());
        assertFalse(activity.findViewById(R.id.textfield_text).isEnabled());
        assertEquals(activity.getString(R.string.activity_helpdesk_send_demo_notice), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactsShowTwoSectionsAndPhoneOpensDialler() throws Exception {
        // One phone and one e-mail contact are served; the list adds a header row before each
        // group, giving four rows.
        answers.put("contacts", TestSupport.envelope("{\"phones\":[{\"contact_type\":\"phone\",\"contact_value\":\"+74950000000\","
                + "\"type_name\":\"Телефон\",\"formatted_string\":\"+7 (495) 000-00-00\"}],"
                + "\"other_contacts\":[{\"contact_type\":\"email\",\"contact_value\":\"info@mti.example\",\"type_name\":\"Почта\",\"formatted_string\":\"\"}]}"));
        serve("anna");
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals("Телефоны", row(list, 0, R.id.list_item_title));
        assertEquals("+7 (495) 000-00-00", row(list, 1, R.id.list_item_title));
        assertEquals("Другие контакты", row(list, 2, R.id.list_item_title));
        // With an empty formatted_string, the row shows "type_name: contact_value", and that
        // e-mail row is disabled.
        assertEquals("Почта: info@mti.example", row(list, 3, R.id.list_item_title));
        assertFalse(list.getAdapter().isEnabled(3));

        // Clicking the phone row dials contact_value, not the formatted text.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, next.getAction());
        assertEquals("tel:+74950000000", next.getDataString());
    }
}
