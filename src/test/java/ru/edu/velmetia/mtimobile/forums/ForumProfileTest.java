/*
 * Exercises the forum profile screen against a local ForumServer that serves two pages each of a
 * user's comments and topics. The activity is opened with a profile id, and the test waits until
 * both pager tabs have views. The tests then read the header and the tab counters, tap rows and
 * load-more footers, and watch what the RecyclerView adapters report. Some tests replace the
 * server's answers or its dispatcher to hold a page, fail it, or vary the commentators. The @After
 * method shuts the server down and resets the app, so each test starts from a signed-in "student"
 * with fresh answers.
 */
package ru.edu.velmetia.mtimobile.forums;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import ru.edu.velmetia.mtimobile.DiscussionActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.TestSupport;
import ru.edu.velmetia.mtimobile.v2.activities.forumprofile.ForumProfileActivity;
import ru.edu.velmetia.mtimobile.v2.activities.forumprofile.ForumProfileDiscussionsFragment;
import ru.edu.velmetia.mtimobile.v2.activities.profilesettings.ProfileSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.edu.velmetia.mtimobile.TestSupport.waitFor;
import static ru.edu.velmetia.mtimobile.forums.DiscussionTest.row;

/** The forum profile: header, the comments and topics tabs, paging and the settings item. */
@RunWith(RobolectricTestRunner.class)
public class ForumProfileTest {

    /**
     * A JSON prefix that ends at the id key, so each use appends an id and the remaining fields
     * and closes the object, e.g. POST + "601,\"message\":\"Первый\"}". Its first_post 500 is what
     * a tapped comment passes on as first_post_id.
     */
    private static final String POST = "{\"discussionid\":50,\"first_post\":500,\"subject\":\"Экзамен\",\"created\":" + ForumServer.now() + ",\"likes\":1,\"id\":";

    /**
     * Same open-ended prefix for a topic row; every topic gets the same answers_count and a
     * last_post_time of the current second.
     */
    private static final String TOPIC = "{\"answers_count\":3,\"last_post_time\":" + ForumServer.now() + ",\"id\":";

    private ForumServer server;

    @Before
    public void start() throws Exception {
        TestSupport.signIn("student");
        // The totals are larger than the first pages so that each tab ends in a load-more row.
        // posts_count 3 with two posts leaves the third for page=1, and discussions_count 2 with
        // one topic leaves the second for page=1. Only the plain last_discussions answer carries
        // the header fields.
        server = new ForumServer(
                "last_discussions", "{\"id\":33,\"firstname\":\"Анна\",\"lastname\":\"Смирнова\",\"position\":\"Доцент\","
                        + "\"discussions_count\":2,\"last_discussions\":[" + TOPIC + "50,\"name\":\"Экзамен\"}]}",
                "last_discussions?page=1", "{\"discussions_count\":2,\"last_discussions\":[" + TOPIC + "51,\"name\":\"Сессия\"}]}",
                "last_posts", "{\"firstname\":\"Анна\",\"lastname\":\"Смирнова\",\"posts_count\":3,\"last_posts\":["
                        + POST + "601,\"message\":\"Первый\"}," + POST + "602,\"message\":\"Второй\"}]}",
                "last_posts?page=1", "{\"posts_count\":3,\"last_posts\":[" + POST + "603,\"message\":\"Третий\"}]}");
    }

    @After
    public void stop() throws Exception {
        // The server is stopped before the app is reset, so no late answer reaches the next test's
        // app.
        server.server.shutdown();
        TestSupport.resetApp();
    }

    private ForumProfileActivity open(int userId) throws Exception {
        return controller(userId).get();
    }

    private ActivityController<ForumProfileActivity> controller(int userId) throws Exception {
        // The profile id travels as the int extra arg_profile_id; 33 is a user with a full profile
        // here, 7 the id the settings and photo tests treat as the signed-in account.
        Intent intent = new Intent().putExtra("arg_profile_id", userId);
        ActivityController<ForumProfileActivity> controller = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup();
        final ForumProfileActivity activity = controller.get();
        // setup() returns before the network answers; this waits until the topics tab has a view
        // and the comments list is visible, so callers can read both tabs at once.
        waitFor(() -> tab(activity, 1) != null && tab(activity, 0).findViewById(R.id.recycler_view).isShown());
        return controller;
    }

    private static View tab(ForumProfileActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Returns null while the pager has no adapter yet. Otherwise it returns the view of the
        // fragment that getItem gives for that position, which is itself null until that
        // fragment's view exists.
        return pager.getAdapter() == null ? null : ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsHeaderTabsAndOpensACommentOrTopic() throws Exception {
        ForumProfileActivity activity = open(33);
        assertEquals("Анна Смирнова", text(activity.findViewById(R.id.appbar), R.id.profile_name));
        assertEquals("Доцент", text(activity.findViewById(R.id.appbar), R.id.profile_position));
        // The counters come from posts_count (3) and discussions_count (2), not from the number of
        // rows loaded so far.
        assertEquals("(3)", text(((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).getCustomView(), R.id.tab_counter));
        assertEquals("(2)", text(((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getCustomView(), R.id.tab_counter));

        RecyclerView comments = tab(activity, 0).findViewById(R.id.recycler_view);
        assertEquals("Второй", text(row(comments, 1), R.id.post_text));
        row(comments, 0).findViewById(R.id.post_container).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussionActivity.class.getName(), intent.getComponent().getClassName());
        // 601 is the tapped comment's own id and 500 its first_post. Direction is read with a
        // default of 1, so an absent extra would fail the check for 0.
        assertEquals(601, intent.getIntExtra("relative_post_id", 0));
        assertEquals(500, intent.getIntExtra("first_post_id", 0));
        assertEquals(0, intent.getIntExtra("direction", 1));

        RecyclerView topics = tab(activity, 1).findViewById(R.id.recycler_view);
        row(topics, 0).findViewById(R.id.topic_container).performClick();
        // The topic row opens DiscussionInfoActivity with the topic's id, 50.
        assertTrue(ForumsTest.started(activity).startsWith(".DiscussionInfoActivity Bundle[{discussion_id=50}]"));
    }

    /** Counts what the adapter is told about its rows, as RecyclerView hears it. */
    private static int[] told(RecyclerView list) {
        // An array, so the anonymous observer can raise the count that the caller holds.
        final int[] told = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Only whole-list onChanged calls are counted; range notifications such as item
                // inserts leave the count unchanged. The observer is registered after loading, so
                // only later changes count.
                told[0]++;
            }
        });
        return told;
    }

    @Test
    public void loadMoreTellsTheListsOfTheNextPage() throws Exception {
        ForumProfileActivity activity = open(33);
        final RecyclerView comments = tab(activity, 0).findViewById(R.id.recycler_view);
        int[] commentsTold = told(comments);
        // With two of three comments loaded, row 2 is the load-more footer and holds the button.
        row(comments, 2).findViewById(R.id.button).performClick();
        // Waits both for exactly one page=1 request for user 33 and for row 2 to have turned into
        // a comment row.
        waitFor(() -> server.count("last_posts&wstoken=token7&userid=33&page=1") == 1 && row(comments, 2).findViewById(R.id.post_text) != null);
        assertEquals("Третий", text(row(comments, 2), R.id.post_text));
        // The next page must reach the list through exactly one onChanged.
        assertEquals(1, commentsTold[0]);

        final RecyclerView topics = tab(activity, 1).findViewById(R.id.recycler_view);
        int[] topicsTold = told(topics);
        // One of two topics is loaded, so row 1 is the footer here.
        row(topics, 1).findViewById(R.id.button).performClick();
        waitFor(() -> server.count("last_discussions&wstoken=token7&userid=33&page=1") == 1 && topicsTold[0] == 1);
        assertEquals("Сессия", text(row(topics, 1), R.id.topic_title));
    }

    @Test
    public void aPageAskedForBeforeARefreshIsNotAddedToTheNewList() throws Exception {
        ForumProfileActivity activity = open(33);
        final CountDownLatch pageSent = new CountDownLatch(1);
        // Replaces the dispatcher, so later requests are neither recorded for count() nor answered
        // from the start() bodies. Every answer is a single topic 50, and a page=1 request blocks
        // until the latch is released.
        server.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().contains("page=1")) pageSent.await();
                return new MockResponse().setBody(TestSupport.envelope("{\"discussions_count\":2,\"last_discussions\":[" + TOPIC + "50}]}"));
            }
        });
        final RecyclerView topics = tab(activity, 1).findViewById(R.id.recycler_view);
        final RecyclerView.Adapter<?> loaded = topics.getAdapter();
        // Asks for page 1, whose answer is now held, and then refreshes while it is still pending.
        row(topics, 1).findViewById(R.id.button).performClick();
        ((ForumProfileDiscussionsFragment) ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(1)).onRefresh();
        // The refresh has landed once the list has a new adapter.
        waitFor(() -> topics.getAdapter() != loaded);
        pageSent.countDown();
        long end = System.currentTimeMillis() + 10000; // until the held page's answer is posted
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows means the refreshed topic plus its load-more row; an appended stale page would
        // add a row.
        assertEquals(2, topics.getAdapter().getItemCount());
    }

    @Test
    public void aTabShownAgainTellsOfAFailedPageOnce() throws Exception {
        // Both second pages now answer with a no_user exception, so every load-more fails.
        server.answer("last_posts?page=1", "!no_user");
        server.answer("last_discussions?page=1", "!no_user");
        ForumProfileActivity activity = open(33);
        FragmentManager fragments = activity.getSupportFragmentManager();
        for (int i = 0; i < 2; i++) {
            Fragment tab = ((FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).getItem(i);
            // Detaching and then attaching rebuilds the tab's view; commitNow runs each
            // transaction at once, before the list is looked up.
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
            RecyclerView list = tab(activity, i).findViewById(R.id.recycler_view);
            waitFor(() -> list.getAdapter() != null);
            // The last row is the load-more footer; tapping it requests the failing page.
            row(list, list.getAdapter().getItemCount() - 1).findViewById(R.id.button).performClick();
            final int shown = i + 1;
            waitFor(() -> ShadowToast.shownToastCount() >= shown);
            // Equality, not just reaching the count, checks that re-showing the tab did not report
            // the failure a second time. Tab 1 must raise the total to exactly 2.
            assertEquals(shown, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void aRecycledTopicRowShowsOnlyItsOwnCommentators() throws Exception {
        // Topic 50 has a commentator with a photo, 51 a commentator without one, and 52 null
        // commentators.
        server.answer("last_discussions", "{\"discussions_count\":3,\"last_discussions\":[" + TOPIC + "50,\"commentators\":[{\"photo_url\":\"" + ForumsTest.PHOTO + "\"}]},"
                + TOPIC + "51,\"commentators\":[{\"weight\":1}]}," + TOPIC + "52,\"commentators\":null}]}");
        RecyclerView topics = tab(open(33), 1).findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder holder = topics.findViewHolderForAdapterPosition(0);
        ImageView commentator = holder.itemView.findViewById(R.id.photo_2);
        waitFor(() -> ForumsTest.loaded(commentator));
        // Rebinding the same holder to position 1 must clear the photo loaded for position 0.
        topics.getAdapter().bindViewHolder(holder, 1);
        assertNull(commentator.getDrawable());
        topics.getAdapter().bindViewHolder(holder, 2);
        // With null commentators the slot is hidden, not just emptied.
        assertEquals(View.GONE, commentator.getVisibility());
    }

    @Test
    public void ownProfileOffersItsSettings() throws Exception {
        ForumProfileActivity activity = open(7);
        // For profile 7 the options menu has the settings item, and it starts
        // ProfileSettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_profile_settings);
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onResumeOnlyTheOwnProfileTakesTheAccountsPhoto() throws Exception {
        ActivityController<ForumProfileActivity> other = controller(33);
        int[] otherTold = told(tab(other.get(), 0).findViewById(R.id.recycler_view));
        // Both controllers stay alive. After a pause and resume, profile 33's comments list must
        // get no onChanged, while profile 7's must get exactly one.
        other.pause().resume();
        assertEquals(0, otherTold[0]);

        ActivityController<ForumProfileActivity> own = controller(7);
        int[] ownTold = told(tab(own.get(), 0).findViewById(R.id.recycler_view));
        own.pause().resume();
        assertEquals(1, ownTold[0]);
    }

    @Test
    public void failedLoadOffersARetry() throws Exception {
        // The very first posts request fails, so the screen stops at its loading view with a
        // repeat button, and controller() cannot be used because its wait would never end.
        server.answer("last_posts", "!no_user");
        final ForumProfileActivity activity = Robolectric.buildActivity(ForumProfileActivity.class,
                new Intent().putExtra("arg_profile_id", 33)).setup().get();
        final View retry = activity.findViewById(R.id.loading_view).findViewById(R.id.btn_repeat);
        waitFor(retry::isShown);
        // The answer is swapped before the tap, so the retry receives an empty comment list.
        server.answer("last_posts", "{\"posts_count\":0,\"last_posts\":[]}");
        retry.performClick();
        waitFor(() -> tab(activity, 0) != null && tab(activity, 0).findViewById(R.id.empty_label).isShown());
        // With posts_count 0 the comments tab shows its empty label instead of rows.
        assertEquals("Пользователь пока не оставил комментариев", text(tab(activity, 0), R.id.empty_label));
    }
}
