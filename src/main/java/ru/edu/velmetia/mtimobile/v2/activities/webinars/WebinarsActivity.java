package ru.edu.velmetia.mtimobile.v2.activities.webinars;

import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.LifecycleRegistryOwner;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import ru.edu.velmetia.mtimobile.BaseActivity;
import ru.edu.velmetia.mtimobile.R;

/**
 * Supplies its own LifecycleRegistry so lifecycle-aware components can observe this activity.
 */
public class WebinarsActivity extends BaseActivity implements LifecycleRegistryOwner {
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
        // These return null unless a layout containing these ids is already set when
        // super.onCreate returns.
        viewPager = (ViewPager) findViewById(R.id.container);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        setProgressDialogCancelable(false);
        updateDrawerList(-1);
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_webinars_tabbed;
    }
}
