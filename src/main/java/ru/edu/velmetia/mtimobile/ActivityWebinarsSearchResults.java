package ru.edu.velmetia.mtimobile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.adapters.SWebinarsRecyclerViewAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.webinars.ScheduleResult;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsSearchResultsPresenter;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsSearchResultsView;
import ru.edu.velmetia.mtimobile.rest.ApiFactory;

/**
 * Результаты поиска вебинаров (extra "search_query"). Если избранное изменилось, результат RESULT_OK.
 */
public class ActivityWebinarsSearchResults extends BaseActivity implements WebinarsSearchResultsView,
        SWebinarsRecyclerViewAdapter.ILoadMoreListener, SWebinarsRecyclerViewAdapter.IToggleFavorites {

    private WebinarsSearchResultsPresenter presenter;
    private SWebinarsRecyclerViewAdapter adapter;
    private RecyclerView webinarsRecyclerView;
    private TextView labelNotFound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new WebinarsSearchResultsPresenter(this);
        presenter.setToken(AccountManager.getInstance().getToken());
        presenter.setSearchQuery(getIntent().getStringExtra("search_query"));
        setTitle(presenter.getSearchQuery());

        labelNotFound = (TextView) findViewById(R.id.label_empty);
        webinarsRecyclerView = (RecyclerView) findViewById(R.id.webinars_recycler_view);
        webinarsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SWebinarsRecyclerViewAdapter(this, presenter.getWebinarsList(), this, this);
        webinarsRecyclerView.setAdapter(adapter);

        loadWebinars();
    }

    // Страницы с 1: загружается страница, следующая за текущей
    private void loadWebinars() {
        ApiFactory.getLmsService(this)
                .moreWebinars(presenter.getToken(),
                        presenter.getIsArchive(),
                        presenter.getCurrentPage() + 1,
                        presenter.getSearchQuery())
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        try {
                            if (!response.isSuccessful()) throw new Exception();
                            String JSONString = new JSONObject(response.body()).getString("result");
                            ScheduleResult schedule = new Gson().fromJson(JSONString, ScheduleResult.class);
                            presenter.getWebinarsList().addAll(schedule.getWebinarList());
                            presenter.setCurrentPage(schedule.getCurrentPage());
                            presenter.setTotalPages(schedule.getNumberOfPages());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityWebinarsSearchResults.this, R.string.cant_load_webinars, Toast.LENGTH_LONG).show();
                        }
                        onWebinarsLoaded();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        Toast.makeText(ActivityWebinarsSearchResults.this, R.string.cant_load_webinars, Toast.LENGTH_LONG).show();
                        onWebinarsLoaded();
                    }
                });
    }

    private void onWebinarsLoaded() {
        adapter.setLoadingMore(false);
        adapter.setFooterVisible(presenter.getCurrentPage() < presenter.getTotalPages());
        notifyAdapter();

        if (presenter.getWebinarsList().size() == 0) {
            webinarsRecyclerView.setVisibility(View.GONE);
            labelNotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMoreClick() {
        adapter.setLoadingMore(true);
        adapter.notifyItemChanged(adapter.getItemCount() - 1);
        loadWebinars();
    }

    @Override
    public void onToggle(int webinarId, boolean setToFavorites) {
        presenter.onToggleFavorites(this, webinarId, setToFavorites);
    }

    @Override
    public void finish() {
        // Вкладки вебинаров перезагружают списки по RESULT_OK
        if (presenter.isSomeWebinarStatusChanged()) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webinarsRecyclerView.setAdapter(null);
        presenter.onDestroy();
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_webinars_search_results;
    }
}
