package ru.edu.velmetia.mtimobile;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.model.pojo.webinars.ScheduleResult;
import ru.edu.velmetia.mtimobile.mvp.temp.WebinarsViewModel;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.v2.activities.webinars.WebinarsTabsAdapter;
import ru.edu.velmetia.mtimobile.v2.arch.ApiFactory;
import ru.edu.velmetia.mtimobile.v2.arch.LmsService;

/**
 * Supplies its own LifecycleRegistry so lifecycle-aware components can observe this activity.
 */
public class ActivityWebinarsTabbed extends BaseActivity implements LifecycleRegistryOwner {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private WebinarsTabsAdapter tabsAdapter;
    private WebinarsViewModel webinarsViewModel;
    private String searchQuery = "";
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        setProgressDialogCancelable(false);
        updateDrawerList(-1);
        setTitle(R.string.activity_webinars_title);

        // Списки и фрагменты создаются до того, как фрагменты построят свои вью
        webinarsViewModel = ViewModelProviders.of(this).get(WebinarsViewModel.class);
        webinarsViewModel.init();

        webinarsViewModel.getScheduleNotifyLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer count) {
                ((WebinarsScheduleFragment) webinarsViewModel.getFragments().get(0)).notifyAdapter();
            }
        });
        webinarsViewModel.getFavoritesNotifyLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer count) {
                ((WebinarsFavoritesFragment) webinarsViewModel.getFragments().get(1)).notifyAdapter();
            }
        });

        // После пересоздания данные уже в WebinarsViewModel
        if (webinarsViewModel.isRequestSent()) {
            showTabs();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!webinarsViewModel.isRequestSent()) {
            webinarsViewModel.setRequestSent(true);
            showProgressDialog();
            loadWebinars();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // В поиске изменилось избранное - перезагружаем списки
        if (requestCode == MtiVars.SAFR_WEBINARS_SEARCH_ACTIVITY && resultCode == RESULT_OK) {
            loadWebinars();
        }
    }

    // Первая страница расписания, затем избранное. Вкладки показываются после загрузки
    private void loadWebinars() {
        final LmsService lmsService = ApiFactory.getLmsService(AccountManager.getClientInfo());
        lmsService.webinars(AccountManager.getInstance().getToken(), webinarsViewModel.getIsArchive(),
                1, webinarsViewModel.getSearchQuery()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    ScheduleResult schedule = getScheduleResult(response);
                    webinarsViewModel.getWebinarsScheduleList().clear();
                    webinarsViewModel.getWebinarsScheduleList().addAll(schedule.getWebinarList());
                    webinarsViewModel.setCurrentPage(schedule.getCurrentPage());
                    webinarsViewModel.setTotalPages(schedule.getNumberOfPages());
                    webinarsViewModel.notifyScheduleAdapter();
                } catch (Exception e) {
                    onLoadFailed(e);
                    return;
                }
                loadFavoriteWebinars(lmsService);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onLoadFailed(t);
            }
        });
    }

    private void loadFavoriteWebinars(LmsService lmsService) {
        lmsService.favoriteWebinars(AccountManager.getInstance().getToken()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    ScheduleResult favorites = getScheduleResult(response);
                    webinarsViewModel.getWebinarsFavoritesList().clear();
                    webinarsViewModel.getWebinarsFavoritesList().addAll(favorites.getWebinarList());
                    webinarsViewModel.notifyFavoritesAdapter();
                } catch (Exception e) {
                    onLoadFailed(e);
                    return;
                }
                onWebinarsLoaded();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                onLoadFailed(t);
            }
        });
    }

    // Ответ вида {"result": {...}}
    private ScheduleResult getScheduleResult(Response<String> response) throws Exception {
        if (!response.isSuccessful()) throw new Exception();
        String JSONString = new JSONObject(response.body()).getString("result");
        return new Gson().fromJson(JSONString, ScheduleResult.class);
    }

    private void onLoadFailed(Throwable t) {
        t.printStackTrace();
        Toast.makeText(this, R.string.cant_load_webinars, Toast.LENGTH_LONG).show();
        onWebinarsLoaded();
    }

    private void onWebinarsLoaded() {
        hideProgressDialog();
        if (tabsAdapter == null) {
            showTabs();
        }
    }

    private void showTabs() {
        tabsAdapter = new WebinarsTabsAdapter(getSupportFragmentManager(), webinarsViewModel.getFragments(),
                getResources().getStringArray(R.array.webinars_tabs));
        viewPager.setAdapter(tabsAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_webinars_tabbed;
    }
}
