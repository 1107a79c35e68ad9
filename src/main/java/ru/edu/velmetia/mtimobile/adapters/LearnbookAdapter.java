/*
 * Turns a JSON array of chapters, each of which may hold a "chapters" array of sub-chapters, into
 * one flat list of string maps for a ListView. Each chapter row is followed by its sub-chapter
 * rows, and both levels are sorted by ascending "weight". Every row records its kind under
 * LIST_ITEM_TYPE, and getItemViewType, isEnabled and getView read that kind to choose behaviour
 * and layout. Sub-chapter rows look up their id in the progress map given to the constructor and
 * show either a split progress line or a read icon.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.Functions;

public class LearnbookAdapter extends BaseAdapter {

    /**
     * Key present in every row map; its value is CHAPTER or SUB_CHAPTER written as a decimal
     * string, and getItemViewType parses it back to an int.
     */
    public static final String LIST_ITEM_TYPE = "list_item_type";
    public static final int CHAPTER = 0;
    public static final int SUB_CHAPTER = 1;
    /**
     * ListView recycles views separately for each type, so this count must cover every value
     * getItemViewType returns: 0 for chapters and 1 for sub-chapters.
     */
    private static final int TYPE_MAX_COUNT = 2;

    private LayoutInflater inflater;
    /**
     * Rows in display order. Each row holds "id", "name", "weight" and LIST_ITEM_TYPE, and
     * sub-chapter rows also hold "modified".
     */
    private ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    /**
     * Progress map keyed by sub-chapter id. Its values are read as float fractions; the reference
     * is kept as given.
     */
    private HashMap<String, String> hashMap;
    private Context context;

    public LearnbookAdapter(Context context, JSONArray jobj, HashMap<String, String> progressArray) {

        hashMap = progressArray;
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Runs last in the constructor, so the rows exist before the ListView first calls getCount
        // or getView.
        fillArraylistFromJsonarray(jobj);
    }

    @Override
    public boolean isEnabled(int position) {
        // Chapter rows act as headers: they are disabled, so only sub-chapter rows can be clicked.
        return (getItemViewType(position) != CHAPTER);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    public String getItemName(int position) {
        return arrayList.get(position).get("name").toString();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The string id is parsed as the row id, so an id that is not numeric throws
        // NumberFormatException.
        return Long.parseLong(arrayList.get(position).get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == CHAPTER) {

            ChapterViewHolder holder;

            // getItemViewType and getViewTypeCount make ListView pass back only a view of the same
            // type, which is why the tag cast to ChapterViewHolder holds.
            if (convertView == null) {
                holder = new ChapterViewHolder();

                convertView = inflater.inflate(R.layout.list_item_2, null);

                holder.title = (TextView) convertView.findViewById(R.id.list_item_title);

                convertView.setTag(holder);
            } else {
                holder = (ChapterViewHolder) convertView.getTag();
            }

            holder.title.setText(arrayList.get(position).get("name"));

        } else {
            SubChapterViewHolder holder;

            if (convertView == null) {
                holder = new SubChapterViewHolder();

                convertView = inflater.inflate(R.layout.list_item_with_progress, null);

                holder.title = (TextView) convertView.findViewById(R.id.list_item_title);
                holder.leftProgressLine = convertView.findViewById(R.id.custom_progressbar_left);
                holder.rightProgressLine = convertView.findViewById(R.id.custom_progressbar_right);
                holder.progressBar = (LinearLayout) convertView.findViewById(R.id.custom_progressbar_container);
                holder.hasReadIcon = (ImageView) convertView.findViewById(R.id.ic_has_read);

                convertView.setTag(holder);
            } else {
                holder = (SubChapterViewHolder) convertView.getTag();
            }

            // A progress line is drawn only when the id is present and maps to a non-null value;
            // otherwise the final else hides both the bar and the icon.
            if (hashMap.containsKey(arrayList.get(position).get("id")) && (hashMap.get(arrayList.get(position).get("id")) != null)) {

                holder.progressBar.setVisibility(View.VISIBLE);

                // The fraction becomes a whole percent: "0.456" gives 45.6, which rounds to 46.
                int percent = Math.round(Float.parseFloat(hashMap.get(arrayList.get(position).get("id")))*100);

                // Both lines have zero width and split the container by weight; at 46 the left
                // line gets 46 parts and the right line gets 54.
                holder.leftProgressLine.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percent));
                holder.rightProgressLine.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - percent));

                // A value of 0.985 or more rounds to at least 99 and counts as read: the icon is
                // shown, the bar is hidden and the title turns grey.
                if (percent >= 99) {
                    holder.hasReadIcon.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.title.setTextColor(context.getResources().getColor(R.color.color_grey_light));
                } else {
                    holder.hasReadIcon.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.title.setTextColor(context.getResources().getColor(android.R.color.black));
                }
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.hasReadIcon.setVisibility(View.INVISIBLE);
                holder.title.setTextColor(context.getResources().getColor(android.R.color.black));
            }

            holder.title.setText(arrayList.get(position).get("name"));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return Integer.parseInt(arrayList.get(position).get(LIST_ITEM_TYPE));
    }

    /**
     * Works in two passes. The first pass parses each chapter into a map that holds its sorted
     * sub-chapters under "chapters". The chapters are then sorted, and the second pass flattens
     * them into arrayList.
     */
    private void fillArraylistFromJsonarray(JSONArray jobj) {
        arrayList.clear();

        ArrayList<HashMap<String, Object>> chaptersList = new ArrayList<>();

        for (int i = 0; i < jobj.length(); i++) {
            JSONObject c = null;
            // The try covers one chapter. A JSONException from a missing "id" or "name" on the
            // chapter, or a missing "id", "name" or "modified" on a sub-chapter, drops the whole
            // chapter, logs it and moves on to the next one.
            try {
                c = jobj.getJSONObject(i);

                HashMap<String, Object> map = new HashMap<>();

                map.put("id", c.getString("id"));
                map.put("name", c.getString("name"));
                // A missing weight defaults to "0", because the comparators parse every weight
                // with Integer.parseInt.
                map.put("weight", c.optString("weight", "0"));
                map.put(LIST_ITEM_TYPE, "" + CHAPTER);

                ArrayList<HashMap<String, String>> subChaptersList = new ArrayList<>();

                if (c.has("chapters")) {
                    JSONArray j_sub_chapters = c.getJSONArray("chapters");

                    for (int j = 0; j < j_sub_chapters.length(); j++) {
                        JSONObject c_subchap = j_sub_chapters.getJSONObject(j);
                        HashMap<String, String> sub_chap = new HashMap<>();
                        sub_chap.put("id", c.getString("id"));
                        sub_chap.put("id", c_subchap.getString("id"));
                        sub_chap.put("name", c_subchap.getString("name"));
                        sub_chap.put("weight", c_subchap.optString("weight", "0"));
                        sub_chap.put("modified", c_subchap.getString("modified"));
                        sub_chap.put(LIST_ITEM_TYPE, "" + SUB_CHAPTER);

                        subChaptersList.add(sub_chap);
                    }
                }

                //Сортировка под-глав

                Collections.sort(subChaptersList, new SubChapterWeightComparator());
                // Holding the list under "chapters" is why the values of this intermediate map are
                // typed Object.
                map.put("chapters", subChaptersList);

                chaptersList.add(map);

            } catch (JSONException e) {
                Functions.mtiLog(getClass().getName(), "Какая-то хрень с JSON");
                e.printStackTrace();
            }
        }

        //Сортировка глав
        Collections.sort(chaptersList, new ChapterWeightComparator());

        // заполняем основной ArrayList

        for (int i = 0; i < chaptersList.size(); i++) {

            // Only string fields are copied into the row; the nested "chapters" list never reaches
            // arrayList.
            HashMap<String, String> chapter = new HashMap<>();
            chapter.put("id", (String) chaptersList.get(i).get("id"));
            chapter.put("name", (String) chaptersList.get(i).get("name"));
            chapter.put("weight", (String) chaptersList.get(i).get("weight"));
            chapter.put(LIST_ITEM_TYPE, "" + CHAPTER);

            arrayList.add(chapter);

            // The cast matches the list stored under "chapters" in the first pass.
            ArrayList<HashMap<String, String>> subChapaterList = new ArrayList<>((ArrayList<HashMap<String, String>>) chaptersList.get(i).get("chapters"));

            for (int j = 0; j < subChapaterList.size(); j++) {
                HashMap<String, String> subChapter = new HashMap<>();

                subChapter.put("id", subChapaterList.get(j).get("id"));
                subChapter.put("id", subChapaterList.get(j).get("id"));
                subChapter.put("name", subChapaterList.get(j).get("name"));
                subChapter.put("weight", subChapaterList.get(j).get("weight"));
                subChapter.put("modified", subChapaterList.get(j).get("modified"));
                subChapter.put(LIST_ITEM_TYPE, "" + SUB_CHAPTER);

                arrayList.add(subChapter);
            }
        }
    }

    /**
     * Orders by ascending integer weight using subtraction: weights "3" and "1" give 2, so the
     * second map sorts first. Collections.sort is stable, so equal weights keep their JSON order.
     */
    private class ChapterWeightComparator implements Comparator<HashMap<String, Object>> {
        @Override
        public int compare(HashMap<String, Object> hashMap1, HashMap<String, Object> hashMap2) {
            return Integer.parseInt((String) hashMap1.get("weight")) - Integer.parseInt((String) hashMap2.get("weight"));
        }
    }

    /**
     * Same ordering as the chapter comparator, applied to sub-chapter maps within one chapter.
     */
    private class SubChapterWeightComparator implements Comparator<HashMap<String, String>> {
        @Override
        public int compare(HashMap<String, String> hashMap1, HashMap<String, String> hashMap2) {
            return Integer.parseInt(hashMap1.get("weight")) - Integer.parseInt(hashMap2.get("weight"));
        }
    }

    /**
     * Holds the view lookup for a chapter row; it is stored as the view's tag and reused when the
     * view is recycled.
     */
    static class ChapterViewHolder {

        TextView title;
    }

    /**
     * Holds the lookups for a sub-chapter row, including the two weighted halves of the progress
     * line and their container.
     */
    static class SubChapterViewHolder {

        TextView title;
        View leftProgressLine;
        View rightProgressLine;
        LinearLayout progressBar;
        ImageView hasReadIcon;
    }
}
