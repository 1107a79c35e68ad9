/*
 * Exercises the webinar screens under Robolectric: the tabbed schedule and favourites lists, and
 * the search results. A MockWebServer answers from the bodies map and logs every request. setUp
 * pins the default time zone to UTC so that formatted times are fixed. webinar and page build the
 * reply JSON, with opening times taken from OPEN. Helpers lay a RecyclerView out at a fixed size
 * so its view holders exist before a row is read. Setting delay slows all later replies, which
 * lets a test close a screen while a request is still pending.
 */
package ru.edu.velmetia.mtimobile.webinars;

import android.arch.lifecycle.ViewModelProviders;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import ru.edu.velmetia.mtimobile.ActivityWebinarsSearchResults;
import ru.edu.velmetia.mtimobile.ActivityWebinarsTabbed;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.TestSupport;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.edu.velmetia.mtimobile.TestSupport.waitFor;

@RunWith(RobolectricTestRunner.class)
public class WebinarsTest {

    /**
     * Concurrent, because the dispatcher reads it on the server's threads while the test thread
     * writes it.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Each entry is the path followed by the Cookie header. That lets tests check both the query
     * string and whether a token went out; "/foto2.png null" means no cookie was sent.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private MockWebServer server;
    /**
     * The default zone from before the test, restored in tearDown so that UTC does not carry over
     * to other tests.
     */
    private TimeZone zone;
    /**
     * Kept so that tests can pause, stop, restart, recreate or destroy the tabbed screen after
     * start.
     */
    private ActivityController<ActivityWebinarsTabbed> controller;
    /**
     * Body delay in milliseconds for every reply. It is volatile because the dispatcher threads
     * read what the test thread writes.
     */
    private volatile long delay;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Times are formatted in the default zone, so under UTC the first webinar shows 10:00 -
        // 11:30.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TestSupport.signIn("anna");
        // The dispatcher set just below replaces the one TestSupport.serve installed. It alone
        // decides the replies in these tests.
        server = TestSupport.serve(bodies);
        // Answers by wsfunction and page ("webinar_list 2"), else by wsfunction, else 500, a body after delay ms; records requests
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath() + " " + request.getHeader("Cookie"));
                Uri uri = Uri.parse(request.getPath());
                String function = uri.getQueryParameter("wsfunction");
                // The local_mtimobile_ prefix is dropped, so the key webinar_list matches
                // wsfunction local_mtimobile_webinar_list. Requests without a wsfunction, such as
                // photo downloads, are keyed by their path.
                String key = function != null ? function.replace("local_mtimobile_", "") : uri.getPath();
                // A page-specific key wins: page 2 looks up "webinar_list 2" first and then
                // "webinar_list". Without a page parameter the key ends in " null", which no test
                // registers, so the plain key is used.
                String body = bodies.get(key + " " + uri.getQueryParameter("page"));
                if (body == null) body = bodies.get(key);
                // With no body the reply is a 500. Tests use this to make a load fail, for example
                // a page that has not been registered yet.
                return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body).setBodyDelay(delay, TimeUnit.MILLISECONDS);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TimeZone.setDefault(zone);
    }

    // 5 March 2024 10:00 UTC; webinar n opens n days later, for 90 minutes
    private static final int OPEN = 1709632800;

    private String webinar(int id, String name, int live, int archive, int inFavorites, String urls) {
        // The photo URL points at /foto<id>.png on the mock server, so its download appears in
        // requests under that path. The live, archive and inFavorites values are written through
        // as given.
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":\"webinar\",\"timeopen\":" + (OPEN + id * 86400)
                + ",\"timelimit\":90,\"live\":" + live + ",\"in_favorites\":" + inFavorites
                + ",\"url\":\"https://live.example/" + id + "\",\"isarchive\":" + archive
                + ",\"description_urls\":[" + urls + "],\"teacher\":\"Иванов\",\"foto\":\"" + server.url("/foto" + id + ".png") + "\"}";
    }

    private static String page(int page, int pages, String... webinars) {
        // The tests expect a load-more row after the cards while page is below pages, and a row
        // with a hidden container once the two are equal.
        return TestSupport.envelope("{\"webinar_list\":[" + String.join(",", webinars) + "],\"current_page\":" + page
                + ",\"number_of_pages\":" + pages + "}");
    }

    private ActivityWebinarsTabbed start() throws Exception {
        // The controller is kept for later lifecycle calls. The screen counts as ready once its
        // progress dialog has closed and the favourites tab has a view.
        controller = Robolectric.buildActivity(ActivityWebinarsTabbed.class).setup();
        final ActivityWebinarsTabbed activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.getProgressDialog().isShowing() && tab(activity, 1) != null;
            }
        });
        return activity;
    }

    /** The tab's list: 0 schedule, 1 favourites. */
    private static RecyclerView tab(ActivityWebinarsTabbed activity, int index) {
        // Fragments come from the WebinarsViewModel in tab order. A tab without a view yet gives
        // null, and start keeps waiting on that.
        View view = ViewModelProviders.of(activity).get(WebinarsViewModel.class).getFragments().get(index).getView();
        return view == null ? null : (RecyclerView) view.findViewById(R.id.webinars_recycler_view);
    }

    private static View item(RecyclerView list, int position, int id) {
        // RecyclerView creates its holders only during layout. The list is therefore measured and
        // laid out at 480 by 4000 pixels, tall enough for every row used here, before the holder
        // at the position is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    // A red 1x1 BMP, every byte below 0x80
    private static final String BMP = new String(new char[] {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0,
            0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 0});

    private static boolean photoShown(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS); // Picasso delivers in batches 200 ms apart
        // A BitmapDrawable means the downloaded photo was delivered. Anything else counts as no
        // photo.
        return ((ImageView) item(list, 0, R.id.tutor_photo)).getDrawable() instanceof BitmapDrawable;
    }

    private static long picassoThreads() {
        // Counts live Picasso dispatcher threads by name, so a test can check that leaving and
        // returning to the screen leaves none extra.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) item(list, position, id)).getText().toString();
    }

    @Test
    public void scheduleShowsCardsAndLoadsPagesUntilTheLast() throws Exception {
        // Page 1 of 2 holds a live webinar and a scheduled one, page 2 an archived one, and
        // favourites are empty.
        bodies.put("webinar_list 1", page(1, 2, webinar(1, "Лекция", 1, 0, 0, ""), webinar(2, "Семинар", 0, 0, 0, "")));
        bodies.put("webinar_list 2", page(2, 2, webinar(3, "Архив", 0, 1, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        final RecyclerView schedule = tab(start(), 0);

        assertEquals("Лекция", text(schedule, 0, R.id.title));
        // Webinar 1 opens one day after OPEN and lasts 90 minutes, so the time range comes first
        // and the date follows it on the next line.
        assertEquals("10:00 - 11:30\n06 марта 2024 г.", text(schedule, 0, R.id.date));
        assertEquals("Преподаватель:\nИванов", text(schedule, 0, R.id.tutor_name));
        // Watch is enabled for the live webinar and disabled for the one that is neither live nor
        // archived.
        assertTrue(item(schedule, 0, R.id.btn_watch).isEnabled());
        assertFalse(item(schedule, 1, R.id.btn_watch).isEnabled());
        // The photo is on the service's own host, so its download must carry the wstoken cookie.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return requests.toString().contains("/foto1.png wstoken=token7");
            }
        });

        // Clicking a card expands its info container, which starts out gone.
        assertEquals(View.GONE, item(schedule, 0, R.id.info_container).getVisibility());
        item(schedule, 0, R.id.card_view).performClick();
        assertEquals(View.VISIBLE, item(schedule, 0, R.id.info_container).getVisibility());

        // With replies delayed by a second, the test leaves and returns to the screen while page 2
        // loads. The load-more button must stay hidden meanwhile.
        long picassos = picassoThreads();
        delay = 1000;
        item(schedule, 2, R.id.btn).performClick();
        controller.pause().stop().restart().start().resume(); // left and back while the page loads
        assertEquals(View.GONE, item(schedule, 2, R.id.btn).getVisibility());
        // Four items are the three webinars plus the load-more row. The wait also needs the
        // Picasso thread count back at its earlier value.
        waitFor(() -> schedule.getAdapter().getItemCount() == 4 && picassoThreads() == picassos);
        assertEquals("Архив", text(schedule, 2, R.id.title));
        // The archived webinar can be watched. After the last page, the load-more row's container
        // is gone.
        assertTrue(item(schedule, 2, R.id.btn_watch).isEnabled());
        assertEquals(View.GONE, item(schedule, 3, R.id.container).getVisibility());
    }

    @Test
    public void favouritesFollowTheScheduleAndShowTheirLabelWhenEmpty() throws Exception {
        // Only the plain key is registered, so every page request gets this one-page list.
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        bodies.put("webinar_modify", TestSupport.envelope("true"));
        ActivityWebinarsTabbed activity = start();
        final RecyclerView schedule = tab(activity, 0);
        final RecyclerView favourites = tab(activity, 1);
        // An empty favourites list hides its RecyclerView and shows the label_empty view from the
        // same parent.
        final View label = ((View) favourites.getParent()).findViewById(R.id.label_empty);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.GONE, favourites.getVisibility());

        // Adding from the schedule puts the webinar into favourites and flips the schedule
        // button's label.
        item(schedule, 0, R.id.btn_add_to_favorites).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favourites.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals(View.GONE, label.getVisibility());
        assertEquals("Лекция", text(favourites, 0, R.id.title));
        assertEquals("Убрать из избранного", text(schedule, 0, R.id.btn_add_to_favorites));

        // Removing it from the favourites tab updates the schedule row as well and brings the
        // empty label back.
        item(favourites, 0, R.id.btn_add_to_favorites).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favourites.getAdapter().getItemCount() == 0;
            }
        });
        assertEquals("В избранное", text(schedule, 0, R.id.btn_add_to_favorites));
        assertEquals(View.VISIBLE, label.getVisibility());
        // The first toggle for webinar 1 sends action=1 and the second sends action=2.
        assertTrue(requests.toString().contains("webinar_modify&wstoken=token7&id=1&action=1"));
        assertTrue(requests.toString().contains("webinar_modify&wstoken=token7&id=1&action=2"));
    }

    @Test
    public void addToCalendarStartsTheInsertWithTitleStartAndEnd() throws Exception {
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        ActivityWebinarsTabbed activity = start();
        item(tab(activity, 0), 0, R.id.btn_add_to_calendar).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        // The event title is fixed text, and the webinar name goes into the description.
        assertEquals("Вебинар", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Лекция", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        // Begin and end are epoch milliseconds. Webinar 1 begins at (OPEN + 86400) * 1000 and ends
        // 90 * 60 seconds later.
        assertEquals((OPEN + 86400) * 1000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals((OPEN + 86400 + 90 * 60) * 1000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void watchOpensLiveUrlListsRecordingPartsOrToastsWithoutThem() throws Exception {
        // Webinar 1 is live, webinar 2 is archived with two recording URLs, and webinar 3 is
        // archived with none.
        bodies.put("webinar_list", page(1, 1, webinar(1, "Эфир", 1, 0, 0, ""),
                webinar(2, "Запись", 0, 1, 0, "\"https://rec.example/a\",\"https://rec.example/b\""),
                webinar(3, "Пусто", 0, 1, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        ActivityWebinarsTabbed activity = start();
        RecyclerView schedule = tab(activity, 0);

        // A live webinar opens its url with ACTION_VIEW.
        item(schedule, 0, R.id.btn_watch).performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        assertEquals("https://live.example/1", live.getDataString());

        // An archived webinar with recordings offers one list item per URL. Item 1 is the second
        // part and opens the second URL.
        item(schedule, 1, R.id.btn_watch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Часть 2", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("https://rec.example/b", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the activity is recreated, the latest dialog still lists the parts.
        controller.recreate();
        assertEquals("Часть 2", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
        // Views must be fetched again from the recreated activity, because the old ones belong to
        // the destroyed instance.
        activity = controller.get();
        schedule = tab(activity, 0);

        // An archived webinar without recordings only shows a toast.
        item(schedule, 2, R.id.btn_watch).performClick();
        assertEquals("Запись вебинара пока недоступна", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsResultsWithLoadMoreAndTogglesAndTheTabsReloadOnReturn() throws Exception {
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        bodies.put("webinar_modify", TestSupport.envelope("true"));
        ActivityWebinarsTabbed activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Submitting the query starts the results screen for a result, with request code 3 and the
        // query as search_query.
        searchView.setQuery("Лек", true);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals("Лек", started.intent.getStringExtra("search_query"));

        // The results screen pages too, so page 1 of 2 and page 2 are registered before it opens.
        bodies.put("webinar_list 1", page(1, 2, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_list 2", page(2, 2, webinar(4, "Лекция 2", 0, 0, 0, "")));
        ActivityWebinarsSearchResults search = Robolectric.buildActivity(ActivityWebinarsSearchResults.class,
                started.intent).setup().get();
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.webinars_recycler_view);
        // Two items are the single result plus the load-more row.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() == 2;
            }
        });
        // The search asks for page 1 with isarchive=0, and the query goes URL-encoded in name.
        assertTrue(requests.toString().contains("isarchive=0&page=1&name=%D0%9B%D0%B5%D0%BA"));
        // Load more appends webinar 4, and after the last page the row after it has a hidden
        // container.
        item(results, 1, R.id.btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals("Лекция 2", text(results, 1, R.id.title));
        assertEquals(View.GONE, item(results, 2, R.id.container).getVisibility());

        // Toggling a favourite inside the results makes the screen finish with RESULT_OK.
        item(results, 1, R.id.btn_add_to_favorites).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Убрать из избранного".equals(text(results, 1, R.id.btn_add_to_favorites));
            }
        });
        search.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // On that result the tabbed screen reloads its lists. Favourites now return webinar 4,
        // which must appear there.
        bodies.put("webinar_favorite", page(1, 1, webinar(4, "Лекция 2", 0, 0, 1, "")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        final RecyclerView favourites = tab(activity, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return favourites.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, favourites.getVisibility());
        assertEquals("Лекция 2", text(favourites, 0, R.id.title));
    }

    @Test
    public void tutorPhotosOfAnotherHostGoWithoutTokenAndACardWithoutPhotoShowsThePlaceholder() throws Exception {
        String photo = server.url("/foto2.png").toString();
        // Swaps localhost and 127.0.0.1. Both reach the same mock server, but the photo is now on
        // a different host from the service.
        String other = photo.replace(server.getHostName(), server.getHostName().equals("localhost") ? "127.0.0.1" : "localhost");
        bodies.put("webinar_list", page(1, 1, webinar(2, "Лекция", 0, 0, 1, "").replace(photo, other)));
        // Favourites return the same list, so both tabs show the card and load its photo.
        bodies.put("webinar_favorite", bodies.get("webinar_list"));
        bodies.put("/foto2.png", BMP);
        ActivityWebinarsTabbed activity = start();
        RecyclerView schedule = tab(activity, 0);
        RecyclerView favourites = tab(activity, 1);
        // Both tabs show the photo, and its request went without a cookie, never with the wstoken.
        waitFor(() -> photoShown(schedule) && photoShown(favourites));
        assertTrue(requests.toString().contains("/foto2.png null"));
        assertFalse(requests.toString().contains("/foto2.png wstoken"));

        // Erasing webinar 3's photo URL leaves foto empty, so neither tab may show a bitmap.
        bodies.put("webinar_list", page(1, 1, webinar(3, "Семинар", 0, 0, 1, "").replace(server.url("/foto3.png").toString(), "")));
        bodies.put("webinar_favorite", bodies.get("webinar_list"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Сем", true);
        // Returning from the search with RESULT_OK makes both tabs reload with the new lists.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> "Семинар".equals(text(schedule, 0, R.id.title)) && "Семинар".equals(text(favourites, 0, R.id.title)));
        assertFalse(photoShown(schedule));
        assertFalse(photoShown(favourites));
    }

    @Test
    public void aToggleAnsweredAfterTheSearchClosedIsNoFailure() throws Exception {
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_modify", TestSupport.envelope("true"));
        // The results screen is opened directly with a query; no tabbed screen is needed.
        ActivityController<ActivityWebinarsSearchResults> search = Robolectric.buildActivity(ActivityWebinarsSearchResults.class,
                new Intent().putExtra("search_query", "Лек")).setup();
        RecyclerView results = (RecyclerView) search.get().findViewById(R.id.webinars_recycler_view);
        waitFor(() -> results.getAdapter().getItemCount() == 2);
        // The toggle's reply arrives 500 ms later, after the results screen is destroyed. The late
        // reply must be handled without showing a toast.
        delay = 500;
        item(results, 0, R.id.btn_add_to_favorites).performClick();
        search.pause().stop().destroy();
        long answered = System.currentTimeMillis() + 2000; // the answer comes 500 ms after the request
        // The wait well past 500 ms gives the late reply time to be handled before the check.
        waitFor(() -> System.currentTimeMillis() > answered);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedNextPageToastsAndTheSamePageIsAskedAgain() throws Exception {
        // Only page 1 has a body, so the first load-more request fails with a 500.
        bodies.put("webinar_list 1", page(1, 2, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        final RecyclerView schedule = tab(start(), 0);

        item(schedule, 1, R.id.btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Не удалось загрузить следующие вебинары".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure the load-more button is visible again, so the same page can be asked
        // for.
        assertEquals(View.VISIBLE, item(schedule, 1, R.id.btn).getVisibility());

        // Once page 2 is registered, a second click loads it: the first webinar, the new one and
        // the load-more row.
        bodies.put("webinar_list 2", page(2, 2, webinar(2, "Семинар", 0, 0, 0, "")));
        item(schedule, 1, R.id.btn).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedule.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals("Семинар", text(schedule, 1, R.id.title));
    }

    @Test
    public void aNextPageAnsweredAfterTheScreenClosedIsDropped() throws Exception {
        bodies.put("webinar_list 1", page(1, 2, webinar(1, "Лекция", 0, 0, 0, "")));
        // Page 2's body cannot be parsed. The test passes when this late reply, arriving after
        // destroy, causes no failure.
        bodies.put("webinar_list 2", "{");
        bodies.put("webinar_favorite", page(1, 1));
        RecyclerView schedule = tab(start(), 0);
        delay = 500;
        item(schedule, 1, R.id.btn).performClick();
        controller.pause().stop().destroy();
        long answered = System.currentTimeMillis() + 2000; // the answer comes 500 ms after the request
        waitFor(() -> System.currentTimeMillis() > answered);
    }

    @Test
    public void failedToggleToastsAndClearsTheSpinner() throws Exception {
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        // A reply with an exception and no result counts as a failed toggle.
        bodies.put("webinar_modify", "{\"exception\":\"invalid_parameter_exception\"}");
        ActivityWebinarsTabbed activity = start();
        final RecyclerView schedule = tab(activity, 0);

        item(schedule, 0, R.id.btn_add_to_favorites).performClick();
        // The button is disabled while the toggle runs. It is enabled again once the failure has
        // been handled, which is what the wait detects.
        assertFalse(item(schedule, 0, R.id.btn_add_to_favorites).isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(schedule, 0, R.id.btn_add_to_favorites).isEnabled();
            }
        });
        assertEquals("Не удалось изменить избранное", ShadowToast.getTextOfLatestToast());
        // The spinner is gone, the label is unchanged, and favourites stay empty.
        assertEquals(View.GONE, item(schedule, 0, R.id.progress_bar).getVisibility());
        assertEquals("В избранное", text(schedule, 0, R.id.btn_add_to_favorites));
        assertEquals(0, tab(activity, 1).getAdapter().getItemCount());
    }

    @Test
    public void failedFirstLoadToastsShowsTheLabelAndAReloadShowsTheList() throws Exception {
        // No bodies are registered, so every request gets a 500 and the first load fails.
        ActivityWebinarsTabbed activity = start();
        final RecyclerView schedule = tab(activity, 0);
        assertEquals("Не удалось загрузить вебинары", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, schedule.getVisibility());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("Лек", true);
        bodies.put("webinar_list", page(1, 1, webinar(1, "Лекция", 0, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return schedule.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, schedule.getVisibility());
        assertEquals(View.GONE, ((View) schedule.getParent()).findViewById(R.id.label_empty).getVisibility());
    }

    @Test
    public void searchWithoutResultsShowsItsLabelAndReturnsNoChange() throws Exception {
        // A single page holding no webinars.
        bodies.put("webinar_list", page(1, 1));
        final ActivityWebinarsSearchResults search = Robolectric.buildActivity(ActivityWebinarsSearchResults.class,
                new Intent().putExtra("search_query", "Нет")).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.findViewById(R.id.label_empty).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, search.findViewById(R.id.webinars_recycler_view).getVisibility());
        // Nothing was changed in the search, so it finishes with RESULT_CANCELED.
        search.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void withoutCalendarOrBrowserTheButtonsToast() throws Exception {
        bodies.put("webinar_list", page(1, 1, webinar(1, "Эфир", 1, 0, 0, "")));
        bodies.put("webinar_favorite", page(1, 1));
        ActivityWebinarsTabbed activity = start();
        // With checkActivities on, starting an intent that no activity resolves fails. Both
        // buttons must then fall back to a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        RecyclerView schedule = tab(activity, 0);

        item(schedule, 0, R.id.btn_add_to_calendar).performClick();
        assertEquals("Не найдено приложение календаря", ShadowToast.getTextOfLatestToast());
        item(schedule, 0, R.id.btn_watch).performClick();
        assertEquals("Для просмотра нужен веб-браузер", ShadowToast.getTextOfLatestToast());
    }
}
