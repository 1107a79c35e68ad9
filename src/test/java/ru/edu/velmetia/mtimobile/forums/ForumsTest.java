/*
 * Covers the forum screens against ForumServer: the category and forum tree, one forum's topic
 * list with paging, refresh and recycled rows, and the send screen for new topics and replies.
 * Rows are built through the list adapters with getView, and clicks go through performItemClick or
 * menu clicks. ForumsTest.started() then reports which activity the click launched. Tests that
 * need it sign in first and create their own server, and the @After method stops it. Several
 * helpers here are also used from ForumProfileTest.
 */
package ru.edu.velmetia.mtimobile.forums;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import ru.edu.velmetia.mtimobile.ForumActivity;
import ru.edu.velmetia.mtimobile.ForumSendMessageActivity;
import ru.edu.velmetia.mtimobile.ForumsActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.edu.velmetia.mtimobile.TestSupport.waitFor;

/** Forum tree, a forum's topics, writing a topic or reply, and the demo user. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

    private ForumServer server;

    @After
    public void stop() throws Exception {
        // Not every test starts a server, so it may still be null.
        if (server != null) server.server.shutdown();
    }

    static String text(ListView list, int position, int id) {
        // Passing null as convertView builds a fresh row for that position, independent of what is
        // on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    static String started(Activity activity) {
        // Takes the next started intent off the queue, so a second call reports the next launch or
        // null. Callers compare with startsWith because the text includes the Bundle's toString.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getExtras();
    }

    @Test
    public void treeOpensCategoriesThenForums() throws Exception {
        TestSupport.signIn("student");
        // Category 2 is a child of root category 1. Forum 10 sits in the root and forum 11 in
        // category 2. So the root list shows category 2 at row 0 and forum 10 at row 1.
        server = new ForumServer("forum_category", "{\"categories_list\":[{\"id\":1,\"parentid\":0,\"name\":\"Форумы\"},"
                + "{\"id\":2,\"parentid\":1,\"name\":\"Учёба\",\"description\":\"Вопросы\"}],\"forums_list\":["
                + "{\"id\":10,\"categoryid\":1,\"name\":\"Общий\",\"discussion_count\":4,\"last_discussion_time\":" + ForumServer.now() + "},"
                + "{\"id\":11,\"categoryid\":2,\"name\":\"Экзамены\"}]}");
        final ForumsActivity activity = Robolectric.buildActivity(ForumsActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.list_view) != null);
        ListView root = activity.findViewById(R.id.list_view);
        assertEquals("Учёба", text(root, 0, R.id.category_title));
        assertEquals("Тем: 4", text(root, 1, R.id.forum_discussions_count));

        click(root, 0);
        // Tapping the category replaces the list contents with its forums and sets the title to
        // the category's name; back restores the root title.
        waitFor(() -> "Экзамены".equals(text((ListView) activity.findViewById(R.id.list_view), 0, R.id.forum_title)));
        assertEquals("Учёба", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        waitFor(() -> "Форумы".equals(activity.getSupportActionBar().getTitle()));
        click((ListView) activity.findViewById(R.id.list_view), 1);
        assertTrue(started(activity).startsWith(".ForumActivity Bundle[{forum_id=10}]"));
    }

    /** Picasso hands its images over in batches that wait for the clock to move. */
    static boolean loaded(ImageView image) {
        // Each poll moves the main looper clock by 250 ms, so waitFor keeps advancing time until
        // the image has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return image.getDrawable() != null;
    }

    /**
     * An android.resource URI, so the image comes from the app's own drawables rather than the
     * network.
     */
    static final String PHOTO = "android.resource://ru.edu.velmetia.mtimobile/drawable/ic_logo_mti";

    private ForumActivity openForum() throws Exception {
        long t = ForumServer.now();
        // Topic 102 is newer than 101 even though it is listed second, so it must be shown first.
        // discussion_count 3 leaves one topic for the next page. That page is keyed by
        // discussionid=101, the oldest topic shown, and holds topic 100.
        server = new ForumServer("forum_discussions", "{\"id\":10,\"name\":\"Общий\",\"discussion_count\":3,\"discussions_list\":["
                        + "{\"id\":101,\"name\":\"Старая\",\"last_post_time\":" + (t - 7200) + ",\"answers_count\":0,\"commentators\":[{\"weight\":1}]},"
                        + "{\"id\":102,\"name\":\"Новая\",\"last_post_time\":" + (t - 60) + ",\"answers_count\":5,\"likes\":2,\"dislikes\":1,"
                        + "\"creator_photo\":\"" + PHOTO + "\",\"commentators\":[{\"photo_url\":\"" + PHOTO + "\",\"weight\":1}]}]}",
                "forum_discussions?discussionid=101", "{\"discussion_count\":3,\"discussions_list\":["
                        + "{\"id\":100,\"name\":\"Первая\",\"last_post_time\":" + (t - 86400) + ",\"answers_count\":1,\"commentators\":null}]}");
        Intent intent = new Intent().putExtra("forum_id", 10);
        final ForumActivity activity = Robolectric.buildActivity(ForumActivity.class, intent).setup().get();
        final ListView list = activity.findViewById(R.id.list_view);
        // Three rows: the two topics plus the load-more footer.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return activity;
    }

    @Test
    public void topicsNewestFirstLoadMoreRefreshAndAdd() throws Exception {
        TestSupport.signIn("student");
        final ForumActivity activity = openForum();
        final ListView list = activity.findViewById(R.id.list_view);
        assertEquals("Общий", activity.getSupportActionBar().getTitle());
        assertEquals("Новая", text(list, 0, R.id.topic_title));
        assertEquals("5", text(list, 0, R.id.topic_messages_count));
        assertEquals("2", text(list, 0, R.id.topic_rating_up));

        activity.findViewById(R.id.load_more_btn).performClick();
        // After loading more, the count is still 3 but now all topics and no footer, because all
        // three of discussion_count are shown.
        waitFor(() -> list.getAdapter().getCount() == 3 && list.getFooterViewsCount() == 0);
        assertEquals("Первая", text(list, 2, R.id.topic_title));

        final ListAdapter loaded = list.getAdapter();
        activity.onRefresh();
        // A refresh goes back to the first page: two topics plus the footer again, in a new
        // adapter.
        waitFor(() -> list.getAdapter() != loaded && list.getAdapter().getCount() == 3);

        shadowOf(activity).clickMenuItem(R.id.action_forum_discussion_add);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(ForumSendMessageActivity.class.getName(), form.getComponent().getClassName());
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent());
        // Three first-page requests carry discussionid=0: the initial load, the refresh, and the
        // reload after the form returns RESULT_OK. The load-more request used 101.
        waitFor(() -> server.count("discussionid=0") == 3);
        click(list, 0);
        assertTrue(started(activity).startsWith(".DiscussionInfoActivity Bundle[{discussion_id=102}]"));
    }

    @Test
    public void refreshesKeepOneLoadMoreFooter() throws Exception {
        TestSupport.signIn("student");
        final ForumActivity activity = openForum();
        ListView list = activity.findViewById(R.id.list_view);
        ListAdapter loaded = list.getAdapter();
        // Two refreshes back to back; both answers must be applied without adding a second footer.
        activity.onRefresh();
        activity.onRefresh();
        // Both answers are taken one task at a time: each shows the list again with a new adapter.
        Set<ListAdapter> shown = new HashSet<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.size() < 2 && System.currentTimeMillis() < end) {
            // Running the main looper one task at a time lets each answer's new adapter be seen
            // before the next one replaces it.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            if (list.getAdapter() != loaded) shown.add(list.getAdapter());
        }
        assertEquals(2, shown.size());
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void aRecycledTopicRowShowsOnlyItsOwnPhotos() throws Exception {
        TestSupport.signIn("student");
        ForumActivity activity = openForum();
        ListView list = activity.findViewById(R.id.list_view);
        // Row 0 is topic 102, which has both a creator photo and a commentator photo.
        View row = list.getAdapter().getView(0, null, list);
        ImageView starter = row.findViewById(R.id.photo_starter);
        ImageView commentator = row.findViewById(R.id.photo_2);
        waitFor(() -> loaded(starter) && loaded(commentator));
        // Reusing the row for topic 101, which has neither photo, must clear both images.
        list.getAdapter().getView(1, row, list);
        assertNull(starter.getDrawable());
        assertNull(commentator.getDrawable());

        activity.findViewById(R.id.load_more_btn).performClick();
        waitFor(() -> list.getFooterViewsCount() == 0);
        // Topic 100 has null commentators, so the reused row hides the commentator slot.
        list.getAdapter().getView(2, row, list);
        assertEquals(View.GONE, commentator.getVisibility());
    }

    @Test
    public void tappingTheFooterRowOpensNoTopic() throws Exception {
        TestSupport.signIn("student");
        final ForumActivity activity = openForum();
        ListView list = activity.findViewById(R.id.list_view);
        // The footer is position 2. Its click is passed to the list's item-click handling, which
        // must start nothing.
        list.performItemClick((View) activity.findViewById(R.id.load_more_btn).getParent(), 2, list.getAdapter().getItemId(2));
        assertNull(started(activity));
    }

    @Test
    public void failedTopicsShowTheirErrorThenRetry() throws Exception {
        TestSupport.signIn("student");
        // The invalidforumid error code must be shown as a readable message in the error layout.
        server = new ForumServer("forum_discussions", "!invalidforumid");
        final ForumActivity activity = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("forum_id", 10)).setup().get();
        waitFor(() -> activity.findViewById(R.id.error_layout).isShown());
        assertEquals("Форум не найден", ((TextView) activity.findViewById(R.id.error_message)).getText().toString());
        server.answer("forum_discussions", "{\"name\":\"Общий\",\"discussion_count\":0,\"discussions_list\":[]}");
        activity.findViewById(R.id.btn_repeat).performClick();
        waitFor(() -> activity.findViewById(R.id.swipe_refresh_layout).isShown());
        // An empty forum with discussion_count 0 must show the list with no load-more footer.
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view)).getFooterViewsCount());
    }

    @Test
    public void demoUserCannotAddTopics() throws Exception {
        // The demo account gets a toast from the add item and no form.
        TestSupport.signIn("demo");
        ForumActivity activity = openForum();
        shadowOf(activity).clickMenuItem(R.id.action_forum_discussion_add);
        assertEquals("Недоступно в демо-режиме", ShadowToast.getTextOfLatestToast());
        assertNull(started(activity));
    }

    @Test
    public void newTopicIsCheckedPostedThenOpened() throws Exception {
        TestSupport.signIn("student");
        server = new ForumServer("forum_addpost", "{\"discussion\":{\"id\":555},\"posts\":{\"posts_list\":[]}}");
        Intent intent = new Intent().putExtra("forum_id", 10);
        ForumSendMessageActivity activity = Robolectric.buildActivity(ForumSendMessageActivity.class, intent).setup().get();
        TextView subject = activity.findViewById(R.id.subject_edit_text);
        TextView message = activity.findViewById(R.id.message_edit_text);
        shadowOf(activity).clickMenuItem(R.id.action_forum_new_topic);
        // An empty subject is refused before anything is sent.
        assertEquals("Введите тему", ShadowToast.getTextOfLatestToast());
        subject.setText("Экзамен");
        // A whitespace-only message counts as empty.
        message.setText("  ");
        shadowOf(activity).clickMenuItem(R.id.action_forum_new_topic);
        assertEquals("Введите текст сообщения", ShadowToast.getTextOfLatestToast());
        message.setText("Когда?");

        shadowOf(activity).clickMenuItem(R.id.action_forum_new_topic);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // requests.get(0) is the post itself, since the refused attempts sent nothing. A new topic
        // is posted with parentid 0 and the forum id as URL-encoded JSON in the newpost form
        // field.
        assertTrue(server.requests.get(0).endsWith(" newpost=" + java.net.URLEncoder.encode(
                "{\"forumid\":10,\"parentid\":0,\"subject\":\"Экзамен\",\"text\":\"Когда?\"}", "UTF-8")));
        // The id of the created discussion, 555, is opened after the form finishes.
        assertTrue(started(activity).startsWith(".DiscussionInfoActivity Bundle[{discussion_id=555}]"));
    }

    @Test
    public void replyReturnsOkAndOpensNothing() throws Exception {
        TestSupport.signIn("student");
        server = new ForumServer("forum_addpost", "{\"discussion\":{\"id\":555},\"posts\":{\"posts_list\":[{\"id\":9,\"created\":1}]}}");
        // A parent_post_id makes this a reply, which needs no subject and, on success, only
        // returns RESULT_OK.
        Intent intent = new Intent().putExtra("forum_id", 10).putExtra("parent_post_id", 7);
        ForumSendMessageActivity activity = Robolectric.buildActivity(ForumSendMessageActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.message_edit_text)).setText("Ответ");
        shadowOf(activity).clickMenuItem(R.id.action_forum_new_topic);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNull(started(activity));
    }

    @Test
    public void refusedPostStaysOpenWithItsError() throws Exception {
        TestSupport.signIn("student");
        // A couldnotadd error must leave the form open and report the error with a toast.
        server = new ForumServer("forum_addpost", "!couldnotadd");
        Intent intent = new Intent().putExtra("forum_id", 10).putExtra("parent_post_id", 7);
        final ForumSendMessageActivity activity = Robolectric.buildActivity(ForumSendMessageActivity.class, intent).setup().get();
        ((TextView) activity.findViewById(R.id.message_edit_text)).setText("Ответ");
        shadowOf(activity).clickMenuItem(R.id.action_forum_new_topic);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sendMenuIsNotRebuiltForEver() throws Exception {
        // Frames run only as the clock moves, so a menu rebuilt every frame cannot hang the test.
        ShadowChoreographer.setPaused(true);
        // With frames paused and 15 ms apart, each 100 ms idle runs only a few frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
        TestSupport.signIn("student");
        ForumSendMessageActivity activity = Robolectric.buildActivity(ForumSendMessageActivity.class, new Intent()).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MenuItem send = toolbar.getMenu().findItem(R.id.action_forum_new_topic);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The same MenuItem instance before and after shows the menu was not inflated again in
        // between.
        assertSame(send, toolbar.getMenu().findItem(R.id.action_forum_new_topic));
    }
}
