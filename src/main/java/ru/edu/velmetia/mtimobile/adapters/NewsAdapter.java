/*
 * Shows news items built from a JSON array, each row with an image, a title, a formatted date, a
 * read indicator and an attachment icon. The constructor converts every array element into a News
 * record through opt getters, so missing fields become empty strings or zero instead of errors. It
 * then sorts the records by time, newest first. getView reads only this sorted list, so positions
 * follow time order rather than array order. Images are fetched with Picasso into views held by a
 * recycled ViewHolder.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

import ru.edu.velmetia.mtimobile.R;

public class NewsAdapter extends BaseAdapter{
    private Context context;
    private ArrayList<News> newsArray;
    private LayoutInflater inflater;

    public NewsAdapter(Context context, JSONArray jNewsArray){
        this.context = context;
        newsArray = convertFromJsonToArrayList(jNewsArray);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return newsArray.size();
    }

    @Override
    public Object getItem(int i) {
        return newsArray.get(i);
    }

    @Override
    public long getItemId(int i) {
        try{
            // The row id is the discussionid field, which is 0 for items that lack it.
            return newsArray.get(i).discussionId;
        } catch (NumberFormatException e){
            return -i;
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if(view==null){
            view = inflater.inflate(R.layout.list_item_news, viewGroup, false);
            holder = new ViewHolder();
            holder.newsImage = (ImageView)view.findViewById(R.id.news_image);
            holder.attachmentIcon = (ImageView)view.findViewById(R.id.attachment_icon);
            holder.newsIndicator = (ImageView)view.findViewById(R.id.news_indicator);
            holder.newsTitle = (TextView)view.findViewById(R.id.news_title);
            holder.newsDate = (TextView)view.findViewById(R.id.news_date);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        String imageUrl = null;

        // optString gives an empty string for a missing image; that case leaves imageUrl null, so
        // Picasso starts no request and shows the logo placeholder.
        if (!newsArray.get(i).image.isEmpty()) {
            imageUrl = newsArray.get(i).image;
        }

        try{
            // Cancelling first stops an image still loading for this recycled view's previous
            // position from landing on it.
            Picasso.with(context).cancelRequest(holder.newsImage);
            Picasso.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_logo_mti)
                    .into(holder.newsImage);
        }catch (Exception e) {
            e.printStackTrace();
        }

        holder.newsTitle.setText(newsArray.get(i).name);
        holder.newsDate.setText(newsArray.get(i).formattedTime);

        // Only a viewed value of exactly 1 counts as read; 0, a missing field or any other number
        // shows the new indicator.
        if (newsArray.get(i).viewed==1){
            holder.newsIndicator.setImageResource(R.drawable.news_indicator_old);
        } else {
            holder.newsIndicator.setImageResource(R.drawable.news_indicator_new);
        }

        // Visibility is set in both branches because a recycled row may still carry another item's
        // state.
        if (newsArray.get(i).attachmentCount>0){
            holder.attachmentIcon.setVisibility(View.VISIBLE);
        } else {
            holder.attachmentIcon.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Each element is read through optJSONObject and opt getters, which fall back to an empty
     * string for text fields and 0 for integer fields.
     */
    private ArrayList<News> convertFromJsonToArrayList(JSONArray jNewsArray){
        ArrayList<News> newsArray = new ArrayList<>();
        for(int i = 0; i < jNewsArray.length(); i++){
            News news = new News();
            news.id = jNewsArray.optJSONObject(i).optString("id");
            news.name = jNewsArray.optJSONObject(i).optString("name");
            news.image = jNewsArray.optJSONObject(i).optString("image");
            news.formattedTime = jNewsArray.optJSONObject(i).optString("formated_time");
            news.time = jNewsArray.optJSONObject(i).optInt("time");
            news.discussionId = jNewsArray.optJSONObject(i).optInt("discussionid");
            news.attachmentCount = jNewsArray.optJSONObject(i).optInt("attachment_count");
            news.viewed = jNewsArray.optJSONObject(i).optInt("viewed");
            newsArray.add(news);
        }
        // Sorting here fixes the display order once; the adapter never sorts again.
        Collections.sort(newsArray, new NewsTimeComparator());
        return newsArray;
    }

    private class ViewHolder{
        ImageView newsImage;
        ImageView newsIndicator;
        ImageView attachmentIcon;
        TextView newsTitle;
        TextView newsDate;
    }

    /**
     * Holds one news item's parsed fields: time drives sorting, while viewed and attachmentCount
     * drive the row icons.
     */
    private class News{
        String id;
        String name;
        String image;
        String formattedTime;
        int time;
        int attachmentCount;
        int discussionId;
        int viewed;
    }

    // newest first
    private class NewsTimeComparator implements Comparator<News> {

        @Override
        public int compare(News news, News news2) {
            // Subtracting in reverse order gives descending time: for items with times 100 and
            // 200, compare(first, second) returns 100, so the 200 item sorts first.
            return news2.time-news.time;
        }
    }
}
