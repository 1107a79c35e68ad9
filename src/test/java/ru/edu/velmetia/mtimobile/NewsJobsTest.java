/*
 * Drives the news list and single-news screens under Robolectric against a mock web server whose
 * replies come from the answers map, keyed by request name. Each test signs in, puts the JSON for
 * a request into the map, builds the activity and polls with TestSupport.waitFor until the
 * asynchronous load shows in the views. Later requests read the map again, so a test changes or
 * removes an entry between steps to script the next page, a failure or a refresh. The helpers read
 * the list through its HeaderViewListAdapter, so rows counts only news items, while the last
 * position holds the footer with the load-more button and text.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    /**
     * Replies the mock server gives, keyed by request name; tests edit it while the server runs to
     * change the next reply.
     */
    private final Map<String, String> answers = new HashMap<>();
    /**
     * Created in start or in the single-news test; stop shuts it down after every test, so every
     * test must create it first.
     */
    private MockWebServer server;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** One news row as the server sends it. */
    private static String news(int id, int time, int attachments) {
        // The discussionid is always 100 + id, so news 1 opens discussion 101. Only id 2 is marked
        // viewed, which matches the viewed_news list written by page.
        return "{\"id\":" + id + ",\"name\":\"Новость " + id + "\",\"image\":\"\",\"formated_time\":\"день " + id
                + "\",\"time\":" + time + ",\"discussionid\":" + (100 + id) + ",\"attachment_count\":" + attachments
                + ",\"viewed\":" + (id == 2 ? 1 : 0) + "}";
    }

    /** A news_list answer; news 2 is viewed. */
    private static String page(int page, int pages, String... items) {
        // Only current_page, number_of_pages and the items vary between calls; the total and
        // per-page fields are fixed.
        return TestSupport.envelope("{\"current_page\":" + page + ",\"number_of_pages\":" + pages
                + ",\"number_of_news\":3,\"news_perpage\":2,\"viewed_news\":[\"2\"],\"news_list\":["
                + String.join(",", items) + "]}");
    }

    /**
     * Signs in before the activity is built, then waits until the list has an adapter, which is
     * the sign that the first page has arrived.
     */
    private NewsListActivity start(String firstPage) throws Exception {
        TestSupport.signIn("anna");
        answers.put("news_list", firstPage);
        server = TestSupport.serve(answers);
        final NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        TestSupport.waitFor(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(NewsListActivity activity) {
        return (ListView) activity.findViewById(R.id.news_list);
    }

    private static int rows(NewsListActivity activity) {
        // Counts the wrapped adapter, so the footer row is left out: two news items give 2 even
        // though the ListView holds more positions.
        return ((HeaderViewListAdapter) list(activity).getAdapter()).getWrappedAdapter().getCount();
    }

    private static View footer(NewsListActivity activity, int id) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(activity).getAdapter();
        // The footer is the last position of the header-aware adapter, so its view is fetched at
        // getCount() - 1 and then searched for the wanted child.
        return adapter.getView(adapter.getCount() - 1, null, list(activity)).findViewById(id);
    }

    private static String title(NewsListActivity activity, int row) {
        ListView list = list(activity);
        // Inflates a fresh row view for the position and reads its title text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.news_title)).getText().toString();
    }

    private void more(NewsListActivity activity) {
        // Clicking the footer button asks for the next page; callers must wait for the row count
        // to change because the load is asynchronous.
        footer(activity, R.id.load_more_button).performClick();
    }

    private static void tab(NewsListActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
    }

    @Test
    public void newsListShowsPagesTabsAndOpensNewsDiscussion() throws Exception {
        // Page 0 of 2 holds news 1 (time 200) and news 2 (time 300); the list puts the later time
        // first, so news 2 is row 0.
        final NewsListActivity activity = start(page(0, 2, news(1, 200, 0), news(2, 300, 1)));
        assertEquals("Новость 2", title(activity, 0));
        ListView list = list(activity);
        View row = list.getAdapter().getView(0, null, list);
        // News 2 has one attachment and is viewed, so its row shows the attachment icon and the
        // old-news indicator.
        assertEquals(View.VISIBLE, row.findViewById(R.id.attachment_icon).getVisibility());
        assertEquals(R.drawable.news_indicator_old, shadowOf(((ImageView) row.findViewById(R.id.news_indicator)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, footer(activity, R.id.load_more_button).getVisibility());

        // The second and last page adds news 3 (time 100) at row 2; with no pages left the button
        // is gone and the loaded text shows.
        answers.put("news_list", page(1, 2, news(3, 100, 0)));
        more(activity);
        TestSupport.waitFor(() -> rows(activity) == 3);
        assertEquals("Новость 3", title(activity, 2));
        assertEquals(View.GONE, footer(activity, R.id.load_more_button).getVisibility());
        assertEquals(View.VISIBLE, footer(activity, R.id.load_more_text).getVisibility());

        // Tab 1 keeps only unread items, news 1 and news 3, so there are 2 rows and news 1 comes
        // first by time.
        tab(activity, 1);
        assertEquals(2, rows(activity));
        assertEquals("Новость 1", title(activity, 0));

        // Opening news 1 starts the discussion screen with its discussionid, 100 + 1 = 101, in
        // news mode.
        shadowOf(list(activity)).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscussionInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("discussion_id", 0));
        assertEquals(DiscussionInfoActivity.MODE_NEWS, next.getIntExtra("activity_mode", 0));

        // A refresh on the first tab reloads page 0, which drops the list back to two rows and
        // brings the button back.
        tab(activity, 0);
        answers.put("news_list", page(0, 2, news(1, 200, 0), news(2, 300, 1)));
        activity.onRefresh();
        TestSupport.waitFor(() -> rows(activity) == 2);
        assertEquals(View.VISIBLE, footer(activity, R.id.load_more_button).getVisibility());
    }

    @Test
    public void failedMoreAsksForTheSamePageAgain() throws Exception {
        // Three pages, so after page 0 the button offers page 1.
        final NewsListActivity activity = start(page(0, 3, news(1, 300, 0), news(2, 200, 0)));
        // With no reply for news_list the request fails; the activity shows the connection toast
        // and keeps the button.
        answers.remove("news_list");
        more(activity);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_connection_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, footer(activity, R.id.load_more_button).getVisibility());

        answers.put("news_list", page(1, 3, news(3, 100, 0)));
        more(activity);
        TestSupport.waitFor(() -> rows(activity) == 3);
        String last = "";
        // Drains every recorded request and keeps the last news_list path. That path must again
        // ask for page 1, because the failed try did not move the page counter.
        for (int i = server.getRequestCount(); i > 0; i--) {
            String path = server.takeRequest().getPath();
            if (path.contains("news_list")) last = path;
        }
        assertTrue(last, last.endsWith("page=1"));
    }

    @Test
    public void moreEndingOnUnreadTabKeepsTheUnreadList() throws Exception {
        final NewsListActivity activity = start(page(0, 2, news(1, 300, 0), news(2, 200, 0)));
        answers.put("news_list", page(1, 2, news(3, 100, 0)));
        // The tab is switched right away, while the second page is still loading.
        more(activity);
        tab(activity, 1);
        // The requested orientation going back to unspecified is used as the signal that the load
        // has ended.
        TestSupport.waitFor(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The unread tab shows one row and no button, while the first tab holds all three news.
        assertEquals(1, rows(activity));
        assertEquals(View.GONE, footer(activity, R.id.load_more_button).getVisibility());
        tab(activity, 0);
        assertEquals(3, rows(activity));
    }

    @Test
    public void onePageListOffersNoMoreAndUnreadTabHidesAllLoadedText() throws Exception {
        // One page only, so there is no load-more button from the start.
        NewsListActivity activity = start(page(0, 1, news(1, 300, 0), news(2, 200, 0)));
        assertEquals(View.GONE, footer(activity, R.id.load_more_button).getVisibility());
        // Switching back and forth: the first tab shows the all-loaded text and the unread tab
        // hides it.
        tab(activity, 1);
        tab(activity, 0);
        assertEquals(View.VISIBLE, footer(activity, R.id.load_more_text).getVisibility());
        tab(activity, 1);
        assertEquals(View.GONE, footer(activity, R.id.load_more_text).getVisibility());
    }

    @Test
    public void singleNewsShowsHtmlAndOpensLinksInWebScreen() throws Exception {
        TestSupport.signIn("anna");
        // The news_item reply holds a title and HTML with one link.
        answers.put("news_item", TestSupport.envelope("{\"name\":\"Новость 5\",\"html\":\"<p>Текст <a href='https://mti.example/a'>ссылка</a></p>\"}")
                .replace("Заголовок", "Новость 5"));
        server = TestSupport.serve(answers);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class).putExtra("id", "5");
        final NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        final WebView body = (WebView) activity.findViewById(R.id.news_body);
        // Waits until the HTML reaches the WebView through loadDataWithBaseURL.
        TestSupport.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertEquals("Новость 5", activity.getSupportActionBar().getTitle());
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("ссылка"));
        // The request path ends with the token and the id taken from the intent extra.
        assertTrue(server.takeRequest().getPath().endsWith("news_item&wstoken=token7&id=5"));

        // A link tapped in the body is not loaded in place: the client opens WebviewActivity with
        // the url extra.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "https://mti.example/a");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://mti.example/a", next.getStringExtra("url"));
    }
}
