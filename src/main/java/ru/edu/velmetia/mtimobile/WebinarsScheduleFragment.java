/*
 * Shows the shared schedule list with a paged load-more footer and a search action that opens the
 * search results screen. Tapping the footer requests page currentPage+1 through the LMS service,
 * with this fragment as the retrofit callback. A successful answer appends its webinars to the
 * view model list and advances currentPage, and after either outcome the footer is hidden once
 * currentPage reaches totalPages. The loadingMore field carries the spinner state across adapter
 * rebuilds, because onResume creates a new adapter each time.
 */
package ru.edu.velmetia.mtimobile;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.adapters.SWebinarsRecyclerViewAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.ScheduleResult;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.Webinar;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsViewModel;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

public class WebinarsScheduleFragment extends Fragment implements SWebinarsRecyclerViewAdapter.ILoadMoreListener, SWebinarsRecyclerViewAdapter.IToggleFavorites, Callback {

    private SWebinarsRecyclerViewAdapter adapter;

    /**
     * True from the footer tap until onLoadMoreFinished runs; onResume copies it into each new
     * adapter.
     */
    private boolean loadingMore;

    private WebinarsViewModel webinarsViewModel;

    private List<Webinar> webinarsList;

    private RecyclerView webinarsRecyclerView;

    private TextView labelNotFound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        webinarsViewModel = ViewModelProviders.of(getActivity()).get(WebinarsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webinars_schedule, container, false);

        labelNotFound = (TextView) view.findViewById(R.id.label_empty);

        // The view model's own list; onResponse appends pages to it, so the adapter sees them
        // without being given a new list.
        webinarsList = webinarsViewModel.getWebinarsScheduleList();

        webinarsRecyclerView = (RecyclerView) view.findViewById(R.id.webinars_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(container.getContext());
        webinarsRecyclerView.setLayoutManager(llm);

        // Only hides the list when it is empty; notifyAdapter shows it again once items exist.
        if (webinarsList.size() == 0) {
            webinarsRecyclerView.setVisibility(View.GONE);
            labelNotFound.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume over the same list, with this fragment as both
        // the load-more and the toggle listener.
        adapter = new SWebinarsRecyclerViewAdapter(getContext(), webinarsList, this, this);
        // Checks only totalPages, so with more than one page the footer is shown even when
        // currentPage has already reached the last page.
        if (webinarsViewModel.getTotalPages() > 1) {
            adapter.setFooterVisible(true);
            adapter.setLoadingMore(loadingMore);
        }

        webinarsRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.toolbar_webinars_search, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);

        searchView.setQueryHint(getContext().getResources().getString(R.string.search_webinar));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Collapses the search field before leaving, so it is closed when the user comes
                // back.
                myActionMenuItem.collapseActionView();

                Intent intent = new Intent(getContext(), ActivityWebinarsSearchResults.class);
                intent.putExtra("search_query", query);

                // Started from the activity, so the result with code SAFR_WEBINARS_SEARCH_ACTIVITY
                // is delivered to the activity rather than to this fragment.
                getActivity().startActivityForResult(intent, MtiVars.SAFR_WEBINARS_SEARCH_ACTIVITY);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the SearchView; a search starts only on submit.
                return false;
            }
        });
    }

    @Override
    public void onLoadMoreClick() {
        loadingMore = true;
        adapter.setLoadingMore(true);
        // The footer is taken as the last adapter position, so only that row is redrawn to show
        // the spinner.
        adapter.notifyItemChanged(adapter.getItemCount() - 1);
        loadMoreWebinars();
    }

    @Override
    public void onToggle(int webinarId, boolean setToFavorites) {
        webinarsViewModel.onToggleFavorites(getContext(), webinarId, setToFavorites);
    }

    public void notifyAdapter() {
        if (adapter != null) {
            // A full refresh, because the change may add or remove items anywhere in the list.
            adapter.notifyDataSetChanged();
            webinarsRecyclerView.setVisibility(webinarsList.size() == 0 ? View.GONE : View.VISIBLE);
            labelNotFound.setVisibility(webinarsList.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webinarsRecyclerView.setAdapter(null);
    }

    /**
     * On the last page the footer is removed; otherwise the spinner is cleared and only the footer
     * row is redrawn.
     */
    private void onLoadMoreFinished(boolean isLastPage) {
        loadingMore = false;
        if (isLastPage) {
            adapter.setFooterVisible(false);
        } else {
            adapter.setLoadingMore(false);
            adapter.notifyItemChanged(adapter.getItemCount() - 1);
        }
    }

    private void loadMoreWebinars() {
        // Uses the same archive flag and search query as the list on screen, so the appended page
        // continues the same listing.
        ApiFactory.getLmsService(getContext())
                .moreWebinars(AccountManager.getInstance().getToken(),
                        webinarsViewModel.getIsArchive(),
                        webinarsViewModel.getCurrentPage()+1,
                        webinarsViewModel.getSearchQuery())
                .enqueue(this);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The screen was closed before the answer came: nothing to show it on.
        if (getContext() == null) return;
        if (response.isSuccessful()) {
            try {
                // The body's string form is parsed as JSON, and its "result" field, read as text,
                // is then mapped by Gson into ScheduleResult.
                String JSONString = new JSONObject(response.body().toString()).getString("result");
                ScheduleResult schedule = new Gson().fromJson(JSONString, ScheduleResult.class);
                // currentPage advances only after the items are appended; a parse error keeps it,
                // so the next tap asks for the same page again.
                webinarsViewModel.getWebinarsScheduleList().addAll(schedule.getWebinarList());

                adapter.notifyDataSetChanged();
                webinarsViewModel.setCurrentPage(webinarsViewModel.getCurrentPage()+1);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), R.string.cant_load_webinars_more, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.cant_load_webinars_more, Toast.LENGTH_LONG).show();
        }

        // Runs after success and after a failed answer alike; for example, page 2 of 3 loaded
        // successfully becomes 3, and 3 >= 3 hides the footer.
        onLoadMoreFinished(webinarsViewModel.getCurrentPage() >= webinarsViewModel.getTotalPages());
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // A network failure leaves currentPage unchanged, so while pages remain the footer stays
        // available for another attempt; no message is shown here.
        onLoadMoreFinished(webinarsViewModel.getCurrentPage() >= webinarsViewModel.getTotalPages());
    }
}
