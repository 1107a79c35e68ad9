/*
 * Shows one forum category as a list of its subcategories and forums, taking the category from the
 * hosting ForumsActivity by id on every resume. Picking a subcategory asks the activity to open
 * it, and picking a forum starts ForumActivity. The first visible row is saved on pause and
 * restored on the next resume. The fragment must be hosted by ForumsActivity, because
 * getActivity() is cast to that class.
 */
package ru.edu.velmetia.mtimobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.edu.velmetia.mtimobile.adapters.ForumsAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Category;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Forum;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

public class ForumCategoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_FORUM_CATEGORY_ID = "forum_category_id";
    private int forumCategoryId;
    private ListView listView;
    /**
     * Row index saved in onPause. It is 0 until the first pause, so the list first opens at the
     * top.
     */
    private int listViewPosition;

    public static ForumCategoryFragment newInstance(int forumCategoryId) {
        ForumCategoryFragment fragment = new ForumCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FORUM_CATEGORY_ID, forumCategoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps forumCategoryId and listViewPosition across activity
        // recreation.
        setRetainInstance(true);

        if (getArguments() != null) {
            forumCategoryId = getArguments().getInt(ARG_FORUM_CATEGORY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_category, container, false);

        listView = (ListView) view.findViewById(R.id.list_view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The category is looked up again on each resume, so the list follows the activity's
        // current data. A null result is reported to analytics and shown through the activity as
        // an HTTP_UNKNOWN error layout.
        Category category = ((ForumsActivity) getActivity()).getCategoryById(forumCategoryId);
        if (category == null) {
            Functions.sendAnalyticsException((AppCompatActivity) getActivity(), "ForumsPresenter > getCategoryById > categoriesMap == null ||| forumCategoryId == " + forumCategoryId);
            ((ForumsActivity) getActivity()).showError(RequestExecutor.Status.HTTP_UNKNOWN, true);
        } else {
            // A null or empty name clears the title rather than leaving whatever title was set
            // before.
            if (category.getName() != null && !category.getName().isEmpty()) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(category.getName());
            } else {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
            }

            // The adapter mixes subcategory rows and forum rows; onItemClick tells them apart by
            // view type.
            ForumsAdapter forumsAdapter = new ForumsAdapter(getContext(), category.getCategoriesList(), category.getForumsList());
            listView.setAdapter(forumsAdapter);
            listView.setOnItemClickListener(this);

            //Установить позицию списка
            listView.setSelection(listViewPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //Запоминание позиции списка
        listViewPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Each branch casts getItem's result to match the row type, so the adapter's view types
        // and items must stay in step.
        switch (((ForumsAdapter) listView.getAdapter()).getItemViewType(position)) {
            case ForumsAdapter.TYPE_CATEGORY: // категория
                Category category = (Category) ((ForumsAdapter) listView.getAdapter()).getItem(position);
                ((ForumsActivity) getActivity()).openCategory(category.getId());
                break;
            case ForumsAdapter.TYPE_FORUM: // форум
                Forum forum = (Forum) ((ForumsAdapter) listView.getAdapter()).getItem(position);
                ForumActivity.start(getContext(), forum.getId());
                break;
        }
    }
}
