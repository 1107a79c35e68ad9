/*
 * Feeds a ListView with a flat list that holds every given Category followed by every given Forum,
 * and draws each kind with its own row layout. The constructor caches the inflater and two prefix
 * strings, then builds the list once. getItemViewType tells rows apart by their runtime class, and
 * getViewTypeCount reports two types, so a recycled row always comes back with a matching layout
 * and holder. getView fills a category row with its name and description. It fills a forum row
 * with its name, intro, discussion count and a relative last-post time, each of the last two
 * behind a bold prefix.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Category;
import ru.edu.velmetia.mtimobile.model.pojo.forumcategory.Forum;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class ForumsAdapter extends BaseAdapter {

    /**
     * Must equal the number of distinct values getItemViewType can return (TYPE_CATEGORY and
     * TYPE_FORUM), because the list sizes its row-recycling pools from it.
     */
    private static final int TYPES_COUNT = 2;
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_FORUM = 1;

    /**
     * Mixed list of Category and Forum objects. The class of each element decides its row type,
     * and any non-Category element is later cast to Forum.
     */
    private ArrayList<Object> itemsArray = new ArrayList<>();
    private ArrayList<Category> categories;

    private Context context;
    private LayoutInflater layoutInflater;

    /**
     * Both prefixes are loaded once in the constructor, and their lengths set where the bold span
     * ends in forum rows.
     */
    private String discussionsCountPrefixString = "";
    private String lastPostPrefixString = "";

    public ForumsAdapter(Context context, List<Category> categories, List<Forum> forums) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        discussionsCountPrefixString = context.getString(R.string.forum_discussions_count);
        lastPostPrefixString = context.getString(R.string.forum_last_time);

        fillItemsArray(categories, forums);
    }

    @Override
    public int getCount() {
        return itemsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return itemsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions. The list is only assigned during construction, so positions do
        // not shift while the adapter lives.
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Category is treated as a forum row.
        return getItem(position) instanceof Category ? TYPE_CATEGORY : TYPE_FORUM;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        int viewType = getItemViewType(position);
        // A non-null recycled view has the same type as this position, because types are reported
        // per position, so its tag holds the matching holder class.
        View rowView = v;

        switch (viewType) {
            case TYPE_CATEGORY:
                CategoryViewHolder catHolder;

                if (rowView == null) {
                    rowView = layoutInflater.inflate(R.layout.list_item_forum_categories, null);

                    // Child views are looked up once per inflated row and kept in the tag, so
                    // later binds skip findViewById.
                    catHolder = new CategoryViewHolder();
                    catHolder.title = (TextView) rowView.findViewById(R.id.category_title);
                    catHolder.description = (TextView) rowView.findViewById(R.id.category_description);

                    rowView.setTag(catHolder);
                } else {
                    catHolder = (CategoryViewHolder) rowView.getTag();
                }

                Category category = (Category) itemsArray.get(position);

                String categoryTitle = category.getName();
                String categoryDescription = category.getDescription();

                // Visibility is set in both branches because a recycled row may still be GONE from
                // an earlier item with no title.
                if ((categoryTitle != null) && (!categoryTitle.isEmpty())) {
                    catHolder.title.setText(categoryTitle);
                    catHolder.title.setVisibility(View.VISIBLE);
                } else {
                    catHolder.title.setVisibility(View.GONE);
                }

                // The same hide-when-empty rule applies to the description.
                if ((categoryDescription != null) && (!categoryDescription.isEmpty())) {
                    catHolder.description.setText(categoryDescription);
                    catHolder.description.setVisibility(View.VISIBLE);
                } else {
                    catHolder.description.setVisibility(View.GONE);
                }

                break;

            case TYPE_FORUM:
                ForumViewHolder viewHolder;

                if (rowView == null) {
                    rowView = layoutInflater.inflate(R.layout.list_item_forum, null);

                    viewHolder = new ForumViewHolder();
                    viewHolder.title = (TextView) rowView.findViewById(R.id.forum_title);
                    viewHolder.description = (TextView) rowView.findViewById(R.id.forum_description);
                    viewHolder.topicsCount = (TextView) rowView.findViewById(R.id.forum_discussions_count);
                    viewHolder.lastPostTime = (TextView) rowView.findViewById(R.id.forum_discussions_last_time);

                    rowView.setTag(viewHolder);
                } else {
                    viewHolder = (ForumViewHolder) rowView.getTag();
                }

                Forum forum = (Forum) itemsArray.get(position);

                String forumTitle = forum.getName();
                String forumDescription = forum.getIntro();

                // Forum rows follow the same hide-when-empty rule as category rows, for the name
                // and then the intro.
                if ((forumTitle != null) && (!forumTitle.isEmpty())) {
                    viewHolder.title.setText(forumTitle);
                    viewHolder.title.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                }

                if ((forumDescription != null) && (!forumDescription.isEmpty())) {
                    viewHolder.description.setText(forumDescription);
                    viewHolder.description.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.description.setVisibility(View.GONE);
                }

                String discussionsCountString;

                // A null count is shown as 0 after the prefix.
                if (forum.getDiscussionCount() != null ) {
                    discussionsCountString = discussionsCountPrefixString + " " + forum.getDiscussionCount();
                } else {
                    discussionsCountString = discussionsCountPrefixString + " " + 0;
                }

                SpannableString discussionsCount = new SpannableString(discussionsCountString);

                // Bold covers only the prefix characters. For example, a 7-character prefix and 12
                // discussions give a 10-character string whose characters 0 to 6 are bold.
                discussionsCount.setSpan(new StyleSpan(Typeface.BOLD), 0, discussionsCountPrefixString.length(), 0);
                viewHolder.topicsCount.setText(discussionsCount);

                String lastPostTime;

                // A null timestamp shows the unknown string after the prefix instead of a relative
                // time.
                if (forum.getLastDiscussionTime() != null) {
                    lastPostTime = lastPostPrefixString + " " +
                            RelativeDateBuilder.getTimeAgo(context, forum.getLastDiscussionTime().intValue(), false);
                } else {
                    lastPostTime = lastPostPrefixString + " " + context.getString(R.string.unknown);
                }

                SpannableString timeAgo = new SpannableString(lastPostTime);

                // The bold span again stops at the prefix length, so the time text stays regular.
                timeAgo.setSpan(new StyleSpan(Typeface.BOLD), 0, lastPostPrefixString.length(), 0);
                viewHolder.lastPostTime.setText(timeAgo);

                break;
        }

        return rowView;
    }

    static class CategoryViewHolder {
        TextView title;
        TextView description;
    }

    static class ForumViewHolder {
        TextView title;
        TextView description;
        TextView topicsCount;
        TextView lastPostTime;
    }

    /**
     * Builds the list in two blocks, every category first and then every forum, each block in
     * input order. Forums are not placed under their categories here. Both lists must be non-null,
     * or the enhanced for loops throw.
     */
    private void fillItemsArray(List<Category> categories, List<Forum> forums){
        itemsArray = new ArrayList<>();

        for (Category category : categories) {
            itemsArray.add(category);
        }

        for (Forum forum : forums) {
            itemsArray.add(forum);
        }

    }

}
