/*
 * Shows helpdesk topics from a JSON array in a ListView, most recently edited first. The
 * constructor caches the inflater, the status and category labels and a highlight color. It then
 * converts each JSON object into a Topic and sorts the list by edit time. getView binds the title
 * and date string, then builds a status line and a category line, coloring only the label part of
 * each. Category names come from the JSON object passed in, keyed by the topic's category id.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.R;

public class HelpdeskAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Topic> subjectsArray = new ArrayList<Topic>();
    /**
     * Maps category id strings to display names. Because it is read with optString, an unknown id
     * leaves an empty name after the label.
     */
    private JSONObject categories;
    /**
     * The unnumbered label is a shared prefix, and the numbered ones name statuses 1 to 5.
     */
    private String statusTitleText;
    private String statusTitleText1;
    private String statusTitleText2;
    private String statusTitleText3;
    private String statusTitleText4;
    private String statusTitleText5;
    private String categoryTitleText;
    /**
     * Highlight color applied to the label part of the status and category lines.
     */
    private int color;

    public HelpdeskAdapter(Context context, JSONArray subjectsArray, JSONObject categoriesList) {

        this.categories = categoriesList;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        statusTitleText = context.getResources().getString(R.string.activity_helpdesk_status);
        statusTitleText1 = context.getResources().getString(R.string.activity_helpdesk_status_1);
        statusTitleText2 = context.getResources().getString(R.string.activity_helpdesk_status_2);
        statusTitleText3 = context.getResources().getString(R.string.activity_helpdesk_status_3);
        statusTitleText4 = context.getResources().getString(R.string.activity_helpdesk_status_4);
        statusTitleText5 = context.getResources().getString(R.string.activity_helpdesk_status_5);
        categoryTitleText = context.getResources().getString(R.string.activity_helpdesk_category);
        color = context.getResources().getColor(R.color.color_main);

        this.subjectsArray = convertFromJsonToArrayList(subjectsArray);
    }

    @Override
    public int getCount() {
        return subjectsArray.size();
    }

    @Override
    public Object getItem(int position) {
        return subjectsArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        try {
            // Uses the numeric topic id when it parses; otherwise it falls back to the negated
            // position. For example, id "x" at position 3 gives -3.
            return Long.parseLong(subjectsArray.get(position).id);
        } catch (NumberFormatException nfe) {
            return -position;
        }
    }

    /**
     * Exposes the raw status code to callers, since the Topic class itself is private.
     */
    public int getItemStatus(int position) {
        return subjectsArray.get(position).status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_support, null);

            viewHolder.title = (TextView) convertView.findViewById(R.id.question_title);
            viewHolder.date = (TextView) convertView.findViewById(R.id.question_date);
            viewHolder.category = (TextView) convertView.findViewById(R.id.question_category);
            viewHolder.status = (TextView) convertView.findViewById(R.id.question_status);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(subjectsArray.get(position).name);
        viewHolder.date.setText(subjectsArray.get(position).timeString);
        Spannable word;

        // Status values outside 1 to 5 show the status 1 label. This includes 0, which optInt
        // yields when the JSON lacks the key.
        switch (subjectsArray.get(position).status){
            case 1:
                word = new SpannableString(statusTitleText + " " + statusTitleText1);
                break;
            case 2:
                word = new SpannableString(statusTitleText + " " + statusTitleText2);
                break;
            case 3:
                word = new SpannableString(statusTitleText + " " + statusTitleText3);
                break;
            case 4:
                word = new SpannableString(statusTitleText + " " + statusTitleText4);
                break;
            case 5:
                word = new SpannableString(statusTitleText + " " + statusTitleText5);
                break;
            default:
                word = new SpannableString(statusTitleText + " " + statusTitleText1);
                break;
        }
        // Only the prefix characters get the color. EXCLUSIVE_EXCLUSIVE keeps the span from
        // spreading to text inserted at its edges.
        word.setSpan(new ForegroundColorSpan(color), 0, statusTitleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.status.setText(word);

        // The category id is looked up in the categories object, and the result is appended after
        // the label.
        Spannable wordCategory = new SpannableString(categoryTitleText + " " + categories.optString(subjectsArray.get(position).categoryId));
        wordCategory.setSpan(new ForegroundColorSpan(color), 0, categoryTitleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.category.setText(wordCategory);

        return convertView;
    }

    /**
     * Holds one parsed topic. Missing string fields become empty strings and missing numbers
     * become 0, following the optString and optInt defaults.
     */
    private class Topic {
        String id;
        String name;
        int createTime;
        int editTime;
        int unreadCount;
        int messagesCount;
        String categoryId;
        String curatorFirstName;
        String curatorLastName;
        String timeString;
        int status;
    }

    private ArrayList<Topic> convertFromJsonToArrayList(JSONArray topicsArray) {

        ArrayList<Topic> topics = new ArrayList<Topic>();

        for (int i = 0; i < topicsArray.length(); i++) {
            Topic topicInfo = new Topic();

            // Each field re-reads optJSONObject(i), so every entry of the array must be a JSON
            // object.
            topicInfo.id = topicsArray.optJSONObject(i).optString("id");
            topicInfo.name = topicsArray.optJSONObject(i).optString("name");
            topicInfo.categoryId = topicsArray.optJSONObject(i).optString("category_id");
            topicInfo.timeString = topicsArray.optJSONObject(i).optString("time_string");
            topicInfo.curatorFirstName = topicsArray.optJSONObject(i).optString("curator_firstname");
            topicInfo.curatorLastName = topicsArray.optJSONObject(i).optString("curator_lastname");
            topicInfo.messagesCount = topicsArray.optJSONObject(i).optInt("messages_count");
            topicInfo.unreadCount = topicsArray.optJSONObject(i).optInt("unread_count");
            topicInfo.editTime = topicsArray.optJSONObject(i).optInt("edit_time");
            topicInfo.createTime = topicsArray.optJSONObject(i).optInt("create_time");
            topicInfo.status = topicsArray.optJSONObject(i).optInt("status");

            topics.add(topicInfo);
        }
        // Sorting happens once here, so positions, ids and getItemStatus all refer to the sorted
        // order.
        Collections.sort(topics, new TopicTimeComparator());

        return topics;
    }

    private class TopicTimeComparator implements Comparator<Topic> {

        @Override
        public int compare(Topic topic, Topic topic2) {

            // Reversed subtraction sorts in descending order. Edit times 100 and 200 give
            // compare(t100, t200) = 100, so the topic edited at 200 comes first.
            return (topic2.editTime - topic.editTime);
        }

    }

    /**
     * Caches the four text views of a row so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        TextView date;
        TextView category;
        TextView status;
    }

}
