/*
 * Shows a quiz's attempts as non-clickable rows, each with its finish time and grade. The
 * constructor sorts the caller's list in place by ascending attempt number, so the rows appear in
 * that order. getView reuses rows through a tag-stored holder. It formats the finish time, given
 * in Unix seconds, as "yyyy-MM-dd HH:mm:ss" in GMT+3, and shows a mark of "0" as "-" after a
 * localized grade label.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.quizattempts.Attempt;

public class QuizAttemptsAdapter extends BaseAdapter {

    private Context context;
    /**
     * Sorted in place by the constructor, which also reorders the caller's list.
     */
    private List<Attempt> attemptsList;
    private LayoutInflater layoutInflater;

    public QuizAttemptsAdapter(Context context, List<Attempt> attemptsList) {
        this.context = context;
        this.attemptsList = attemptsList;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For attempts numbered 3, 1, 2 this gives the order 1, 2, 3.
        Collections.sort(attemptsList, new AttemptNumComparator());
    }

    @Override
    public int getCount() {
        return attemptsList.size();
    }

    @Override
    public Object getItem(int position) {
        return attemptsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // New rows are inflated and their two text views cached in the tag; recycled rows reuse
        // that holder.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_attempt, null);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.list_item_title);
            holder.grade = (TextView) convertView.findViewById(R.id.list_item_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Attempt currentAttempt = (Attempt) getItem(position);

        String mark = currentAttempt.getMark();

        // Parsing unix-seconds to normal date view
        long unixSeconds = currentAttempt.getTimefinish().intValue();
        // Seconds are multiplied as a long, so 1500000000 becomes 1500000000000 ms without
        // overflowing an int.
        Date date = new Date(unixSeconds * 1000L); // *1000 is to convert seconds to milliseconds
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // the format of your date
        // A fixed zone is used, so the shown time does not depend on the device's time zone
        // setting.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        String dateString = sdf.format(date);

        // Parsing mark to get "-" instead of "0"
        String markString = mark.equals("0") ? "-" : mark;

        holder.date.setText(dateString);
        // For example, a mark of "0" is shown as the grade label followed by "-", and any other
        // mark is shown as it is.
        holder.grade.setText(context.getResources().getString(R.string.label_grade) + " " + markString);

        return convertView;
    }

    /**
     * Every row is disabled, so rows cannot be selected or clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    static class ViewHolder{
        TextView date;
        TextView grade;
    }

    private class AttemptNumComparator implements Comparator<Attempt> {

        @Override
        public int compare(Attempt o1, Attempt o2) {
            // Ascending by attempt number, for example compare(1, 3) = -2, so attempt 1 comes
            // first.
            return o1.getNum().intValue() - o2.getNum().intValue();
        }
    }
}
