package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Category;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.ForumsPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.ForumsView;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;

/**
 * Shows the forum category tree. The root category is the first fragment; every opened category
 * adds one ForumCategoryFragment to the back stack, so Back returns to the parent category.
 */
public class ForumsActivity extends MvpActivity<ForumsView, ForumsPresenter> implements ForumsView, View.OnClickListener {

    private FrameLayout fragmentContainer;
    private RelativeLayout progressLayout;
    private LinearLayout errorLayout;
    private TextView errorMessageTextView;
    private Button repeatBtn;

    public static void start(Context context) {
        Intent intent = new Intent(context, ForumsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forums);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorMessageTextView = (TextView) findViewById(R.id.error_message);
        repeatBtn = (Button) findViewById(R.id.btn_repeat);
    }

    @Override
    protected ForumsPresenter createPresenter() {
        return new ForumsPresenter();
    }

    /**
     * Returns null before the first successful load or for an unknown id.
     */
    public Category getCategoryById(int categoryId) {
        return getPresenter().getCategoryById(categoryId);
    }

    @Override
    public void showContent(Category content) {
        if (content == null) {
            showError(RequestExecutor.Status.HTTP_UNKNOWN, true);
            return;
        }
        showFragment();

        // Новое дерево: убираем открытые ранее категории и показываем корневую
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ForumCategoryFragment.newInstance(content.getId()))
                .commitAllowingStateLoss();
    }

    @Override
    public void showLoading(boolean isLoading) {
        if (isLoading) {
            fragmentContainer.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            showFragment();
        }
    }

    @Override
    public void showError(RequestExecutor.Status status, boolean retryVisible) {
        fragmentContainer.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        ErrorsVisualizer.setTextViewErrorText(this, errorMessageTextView, status);
        repeatBtn.setOnClickListener(this);

        ErrorsVisualizer.enableAuthRedirect(this, status);
    }

    @Override
    public void openCategory(int categId) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ForumCategoryFragment.newInstance(categId))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The fragments themselves are kept by the fragment manager, so only the container is shown.
     */
    @Override
    public void showFragment() {
        fragmentContainer.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_repeat:
                getPresenter().repeatApiRequest();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }
}
