/*
 * Tests the topic screen, the comments list, the reply chain, the post sheet and the reply form
 * against a ForumServer. The server is built from pairs of a key and a reply body, and answer
 * changes a reply later. count checks how many requests with a given query reached it. Each test
 * opens a screen and waits through waitFor for the reply to be bound. It then clicks views inside
 * RecyclerView rows reached through row, and checks texts, started intents and the requests made.
 * Like replies are fixed at 4 likes, so any liked post shows 4.
 */
package ru.edu.velmetia.mtimobile.forums;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import ru.edu.velmetia.mtimobile.DiscussionActivity;
import ru.edu.velmetia.mtimobile.DiscussionChainActivity;
import ru.edu.velmetia.mtimobile.DiscussionInfoActivity;
import ru.edu.velmetia.mtimobile.ForumSendMessageActivity;
import ru.edu.velmetia.mtimobile.PreferenceManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.edu.velmetia.mtimobile.TestSupport.waitFor;
import static ru.edu.velmetia.mtimobile.forums.ForumsTest.started;

/** A topic, its comments, a reply chain and the post sheet. */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {

    /**
     * Post times are set from T: P601 is the oldest, then P602, then P603, so order checks do not
     * depend on the order of the lists.
     */
    private static final long T = ForumServer.now();
    private static final String ANNA = "\"creator_id\":33,\"creator_firstname\":\"Анна\",\"creator_lastname\":\"Смирнова\",";
    private static final String P601 = "{\"id\":601,\"parentid\":500,\"created\":" + (T - 200) + "," + ANNA + "\"message\":\"Первый\",\"likes\":0,\"dislikes\":0,\"your_like\":0}";
    private static final String P602 = "{\"id\":602,\"parentid\":500,\"created\":" + (T - 100) + "," + ANNA + "\"message\":\"Второй\",\"likes\":0,\"dislikes\":0,\"your_like\":0}";
    /**
     * P603 replies to P602 (parentid 602), so it has a parent to open a chain from; its 2 likes
     * become 4 once liked, from the fixed like reply.
     */
    private static final String P603 = "{\"id\":603,\"parentid\":602,\"created\":" + (T - 50) + ",\"creator_id\":34,\"creator_firstname\":\"Олег\","
            + "\"creator_lastname\":\"Орлов\",\"message\":\"Третий\",\"likes\":2,\"dislikes\":0,\"your_like\":0}";

    private ForumServer server;

    @Before
    public void start() throws Exception {
        TestSupport.signIn("student");
        // $$FONTSIZE$$ in the first post's message and $SERVER in links are placeholders; the
        // tests below expect 16px and this server's address in their place.
        server = new ForumServer(
                "forum_discussion", "{\"id\":50,\"forumid\":10,\"name\":\"Экзамен\",\"share_url\":\"https://lms.example/d/50\","
                        + "\"answers_count\":7,\"creator_id\":31,\"creator_firstname\":\"Иван\",\"creator_lastname\":\"Иванов\","
                        + "\"first_post\":{\"id\":500,\"parentid\":0,\"subject\":\"Экзамен\",\"message\":\"<p style='font-size:$$FONTSIZE$$'>Когда?</p>\","
                        + "\"created\":" + T + ",\"modified\":" + T + ",\"likes\":3,\"dislikes\":1,\"your_like\":0},"
                        + "\"popular_list\":[" + P602 + "],\"attachments\":[{\"name\":\"план.pdf\",\"filesize\":2048,\"link\":\"$SERVER/plan.pdf\"}]}",
                "forum_posts", "{\"forumid\":10,\"name\":\"Экзамен\",\"answers_count\":3,\"more_old\":1,\"more_new\":0,"
                        + "\"posts_list\":[" + P603 + "," + P602 + "],\"parents_list\":[{\"id\":602,\"creator_firstname\":\"Анна\",\"creator_lastname\":\"Смирнова\"}]}",
                "forum_posts?direction=-1", "{\"forumid\":10,\"answers_count\":3,\"more_old\":0,\"more_new\":0,\"posts_list\":[" + P601 + "," + P602 + "]}",
                "forum_posts?postid=603", "{\"forumid\":10,\"answers_count\":4,\"more_old\":0,\"more_new\":0,\"posts_list\":[" + P603 + ","
                        + "{\"id\":604,\"parentid\":500,\"created\":" + T + "," + ANNA + "\"message\":\"Четвёртый\",\"likes\":0,\"dislikes\":0,\"your_like\":0}]}",
                "forum_parentposts", "[" + P603 + "," + P602 + "]",
                "forum_like2", "{\"likes\":4,\"dislikes\":1,\"your_like\":1}");
    }

    @After
    public void stop() throws Exception {
        server.server.shutdown();
    }

    /**
     * Scrolling and then running the looper binds the holder; findViewHolderForAdapterPosition
     * returns null for a position that is not laid out.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private DiscussionInfoActivity openTopic() throws Exception {
        Intent intent = new Intent().putExtra("discussion_id", 50);
        final DiscussionInfoActivity activity = Robolectric.buildActivity(DiscussionInfoActivity.class, intent).setup().get();
        // The title is set only once the topic reply is shown, so it marks the load as done.
        waitFor(() -> "Экзамен".equals(text(activity.getWindow().getDecorView(), R.id.discussion_title)));
        return activity;
    }

    private DiscussionActivity openComments() throws Exception {
        Intent intent = new Intent().putExtra("discussion_id", 50).putExtra("first_post_id", 500).putExtra("direction", 1);
        final DiscussionActivity activity = Robolectric.buildActivity(DiscussionActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Four rows mark the load: the load-older button, P602 and P603 sorted oldest first, then
        // the refresh button.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(3) != null);
        return activity;
    }

    /** Opens the post sheet from a card and presses one of its buttons. */
    private static void sheet(AppCompatActivity activity, View card, int button) throws Exception {
        // The wait before the next sheet lets the sheet fragment be added, shown, and after the
        // press removed, so sheet calls can follow one another.
        card.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ForumPostBottomSheetDialogFragment") != null);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ForumPostBottomSheetDialogFragment");
        waitFor(() -> sheet.getDialog() != null && sheet.getDialog().isShowing());
        sheet.getDialog().findViewById(button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ForumPostBottomSheetDialogFragment") == null);
    }

    @Test
    public void topicShowsAuthorPostCommentsAndShares() throws Exception {
        DiscussionInfoActivity activity = openTopic();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Обсуждение", activity.getSupportActionBar().getTitle());
        assertEquals("Иван Иванов", text(screen, R.id.discussion_creator_name));
        // The like count 3 and "Комментарии (7)" come from likes and answers_count in the topic
        // reply; the first card is the popular comment P602.
        assertEquals("3", text(screen, R.id.btn_like));
        assertEquals("Комментарии (7)", text(screen, R.id.btn_view_all_comments));
        ViewGroup comments = activity.findViewById(R.id.discussion_comments_container);
        assertEquals("Второй", text(comments.getChildAt(0), R.id.post_text));
        assertEquals("план.pdf", text(screen, R.id.attachment_file_name));

        screen.findViewById(R.id.discussion_creator_name).performClick();
        // Tapping the author opens the profile with creator_id 31.
        assertTrue(started(activity).startsWith(".v2.activities.forumprofile.ForumProfileActivity Bundle[{arg_profile_id=31}]"));
        screen.findViewById(R.id.btn_view_all_comments).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussionActivity.class.getName(), all.getComponent().getClassName());
        // All comments open from the first post 500, in direction 1.
        assertEquals(500, all.getIntExtra("first_post_id", 0));
        assertEquals(1, all.getIntExtra("direction", 0));
        shadowOf(activity).clickMenuItem(R.id.action_forum_discussion_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://lms.example/d/50", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstPostGetsItsFontSizeAndTheServersBase() throws Exception {
        WebView content = openTopic().findViewById(R.id.discussion_content);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(content).getLastLoadDataWithBaseURL();
        // The placeholder becomes 16px, relative links resolve against the server root, and
        // JavaScript stays off.
        assertEquals("<p style='font-size:16px'>Когда?</p>", loaded.data);
        assertEquals(server.server.url("/").toString(), loaded.baseUrl);
        assertFalse(content.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void likeOnTheTopicUpdatesItsCounts() throws Exception {
        final DiscussionInfoActivity activity = openTopic();
        final TextView like = activity.findViewById(R.id.btn_like);
        like.performClick();
        waitFor(() -> "4".equals(like.getText().toString()));
        // The button shows the like reply's count, is marked as liked, and is enabled again after
        // the request; exactly one request with score 1 was sent for post 500.
        assertTrue(like.isActivated() && like.isEnabled());
        assertEquals(1, server.count("postid=500&score=1"));
    }

    /** DownloadManager's stand-in knows no media type. */
    @Implements(DownloadManager.class)
    public static class TypedDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Gives the download a PDF type, so the open intent below has a type to check.
            return "application/pdf";
        }
    }

    @Test
    @Config(shadows = TypedDownloads.class)
    public void attachmentDownloadsWithTheTokenThenOpens() throws Exception {
        final DiscussionInfoActivity activity = openTopic();
        activity.findViewById(R.id.btn_download_file).performClick();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download id is stored in preferences under the file's URL.
        long id = PreferenceManager.getInstance().getAttachmentDownloadId(activity, server.server.url("/plan.pdf").toString());
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(server.server.url("/plan.pdf").toString(), shadowOf(request).getUri().toString());
        // The token goes as a Cookie header on the download request.
        assertEquals("[Pair{Cookie wstoken=token7}]", shadowOf(request).getRequestHeaders().toString());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status plus the completion broadcast makes the screen show its open button.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        waitFor(() -> activity.findViewById(R.id.btn_open_file).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_open_file).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The file opens through the download provider's content URI for that id, with the PDF
        // type.
        assertEquals(Intent.ACTION_VIEW + " content://downloads/all_downloads/" + id + " application/pdf",
                open.getAction() + " " + open.getData() + " " + open.getType());
    }

    @Test
    public void popularCommentSheetGoesToTheMessage() throws Exception {
        DiscussionInfoActivity activity = openTopic();
        ViewGroup comments = activity.findViewById(R.id.discussion_comments_container);
        sheet(activity, comments.getChildAt(0).findViewById(R.id.card_view), R.id.btn_goto_message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussionActivity.class.getName(), intent.getComponent().getClassName());
        // Go-to-message opens the comments around post 602, with direction 0 in place of the
        // default 1.
        assertEquals(602, intent.getIntExtra("relative_post_id", 0));
        assertEquals(0, intent.getIntExtra("direction", 1));
    }

    @Test
    public void commentsLoadOlderAndNewerOpenTheChainAndTakeAReply() throws Exception {
        final DiscussionActivity activity = openComments();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals("Экзамен", activity.getSupportActionBar().getTitle());
        // more_old 1 gives the "load one more" button at the top; the refresh button ends the
        // list.
        assertEquals("Загрузить ещё 1", text(row(list, 0), R.id.button));
        assertEquals("Обновить", text(row(list, 3), R.id.button));

        row(list, 0).findViewById(R.id.button).performClick();
        // The older request starts from 602, the oldest post shown; the reply [P601, P602] repeats
        // 602, so the list becomes P601, P602, P603 and refresh: 4 rows, the load button gone as
        // more_old is 0.
        waitFor(() -> server.count("postid=602&direction=-1") == 1 && "Первый".equals(text(row(list, 0), R.id.post_text)));
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 2 is now P603, whose parent is 602, so the view-parent button opens a chain.
        row(list, 2).findViewById(R.id.btn_view_parent).performClick();
        assertTrue(started(activity).startsWith(".DiscussionChainActivity Bundle[{"));
        row(list, 3).findViewById(R.id.button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Refresh asks from 603, the newest post; its reply adds P604, making 5 rows, with it at
        // row 3 before the refresh button.
        assertEquals("Четвёртый", text(row(list, 3), R.id.post_text));

        shadowOf(activity).clickMenuItem(R.id.action_forum_discussion_write_comment);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(500, form.getIntExtra("parent_post_id", 0));
        assertEquals(10, form.getIntExtra("forum_id", 0));
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent());
        // A successful reply form reloads from the start; the initial load was the first such
        // request, so the count reaches 2.
        waitFor(() -> server.count("postid=0&direction=1") == 2);
    }

    @Test
    public void failedOlderPostsGiveTheButtonBack() throws Exception {
        // Makes the older-posts request fail; the screen must give a toast and show the load
        // button again so the user can retry.
        server.answer("forum_posts?direction=-1", "!error");
        final RecyclerView list = openComments().findViewById(R.id.recycler_view);
        row(list, 0).findViewById(R.id.button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.button).getVisibility());
    }

    @Test
    public void likeOnACommentUpdatesItsCounts() throws Exception {
        final DiscussionActivity activity = openComments();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        row(list, 2).findViewById(R.id.btn_like).performClick();
        waitFor(() -> "4".equals(text(row(list, 2), R.id.btn_like)));
        // Row 2 is P603; its count becomes 4 from the like reply, and one like request with score
        // 1 was sent for it.
        assertEquals(1, server.count("postid=603&score=1"));
        assertTrue(row(list, 2).findViewById(R.id.btn_like).isActivated());
    }

    @Test
    public void postSheetRepliesLikesAndOpensTheChain() throws Exception {
        final DiscussionActivity activity = openComments();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        sheet(activity, row(list, 2).findViewById(R.id.card_view), R.id.btn_reply);
        // Reply opens the form with P603 as the parent post.
        assertEquals(603, shadowOf(activity).getNextStartedActivity().getIntExtra("parent_post_id", 0));
        sheet(activity, row(list, 2).findViewById(R.id.card_view), R.id.btn_dislike);
        // Dislike sends score -1 for the same post.
        waitFor(() -> server.count("postid=603&score=-1") == 1);
        sheet(activity, row(list, 2).findViewById(R.id.card_view), R.id.btn_messages_chain);
        assertTrue(started(activity).startsWith(".DiscussionChainActivity Bundle[{"));
    }

    @Test
    public void chainShowsOldestFirstUnderItsTitle() throws Exception {
        Intent intent = new Intent().putExtra("post_id", 603).putExtra("forum_id", 10);
        final DiscussionChainActivity activity = Robolectric.buildActivity(DiscussionChainActivity.class, intent).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // The parent-posts reply lists P603 first, but the chain shows P602, the older, above it.
        assertEquals("Второй", text(row(list, 0), R.id.post_text));
        assertEquals("Третий", text(row(list, 1), R.id.post_text));
        assertEquals("Цепочка сообщений", activity.getSupportActionBar().getTitle());

        row(list, 1).findViewById(R.id.btn_like).performClick();
        waitFor(() -> "4".equals(text(row(list, 1), R.id.btn_like)));
        shadowOf(activity).clickMenuItem(R.id.action_forum_discussion_write_comment);
        assertEquals(603, shadowOf(activity).getNextStartedActivity().getIntExtra("parent_post_id", 0));
    }

    @Test
    public void replySentAsTheScreenTurnsStillReturnsOk() throws Exception {
        // The reply form sends and is recreated while the request is out; the new instance must
        // still finish with RESULT_OK.
        server.answer("forum_addpost", "{\"discussion\":{\"id\":50},\"posts\":{\"posts_list\":[" + P603 + "]}}");
        Intent intent = new Intent().putExtra("forum_id", 10).putExtra("parent_post_id", 602);
        ActivityController<ForumSendMessageActivity> form = Robolectric.buildActivity(ForumSendMessageActivity.class, intent).setup();
        ((TextView) form.get().findViewById(R.id.message_edit_text)).setText("Ответ");
        shadowOf(form.get()).clickMenuItem(R.id.action_forum_new_topic);
        ForumSendMessageActivity turned = form.recreate().get();
        waitFor(turned::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
    }

    /** Waits for the photo of the last post of nine, then scrolls up to the first, whose author has none. */
    private static ImageView firstPhoto(AppCompatActivity activity) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 8 is the last of nine posts; waiting for its photo means the photo replies have
        // arrived before scrolling back.
        waitFor(() -> list.findViewHolderForAdapterPosition(8) != null
                && ((ImageView) row(list, 8).findViewById(R.id.post_author_photo)).getDrawable() != null);
        // Scrolling up one row at a time makes the list reuse row views that showed photos for the
        // first, photo-less post.
        for (int i = 7; i > 0; i--) row(list, i);
        return row(list, 0).findViewById(R.id.post_author_photo);
    }

    @Test
    public void recycledRowsKeepNoEarlierAuthorsPhoto() throws Exception {
        StringBuilder posts = new StringBuilder(P601);
        for (int i = 1; i < 9; i++) {
            // Eight posts, ids 611 to 618, one second apart after T, each with a photo link served
            // by this server.
            posts.append(",{\"id\":" + (610 + i) + ",\"parentid\":500,\"created\":" + (T + i) + ",\"creator_id\":34,"
                    + "\"creator_photo\":\"$SERVER/local/mtimobile/server.php?wsfunction=photo\",\"message\":\"П\"}");
        }
        server.answer("photo", "[]");
        // Nine posts in all: P601 first, which has no photo, then the eight with photos.
        server.answer("forum_posts", "{\"forumid\":10,\"answers_count\":9,\"more_old\":0,\"more_new\":0,\"posts_list\":[" + posts + "]}");
        server.answer("forum_parentposts", "[" + posts + "]");
        Intent intent = new Intent().putExtra("discussion_id", 50).putExtra("first_post_id", 500).putExtra("direction", 1);
        DiscussionActivity comments = Robolectric.buildActivity(DiscussionActivity.class, intent).setup().get();
        ImageView photo = firstPhoto(comments);
        assertNull(photo.getDrawable());
        photo.performClick();
        // Tapping an empty photo starts no screen.
        assertNull(started(comments));

        intent = new Intent().putExtra("post_id", 603).putExtra("forum_id", 10);
        // The chain screen gets the same nine posts from the parent-posts reply and must also show
        // no photo on its first row.
        assertNull(firstPhoto(Robolectric.buildActivity(DiscussionChainActivity.class, intent).setup().get()).getDrawable());
    }
}
