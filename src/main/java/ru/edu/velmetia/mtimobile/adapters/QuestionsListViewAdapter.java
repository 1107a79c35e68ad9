/*
 * Lists a test's questions as rows titled with a localized label and a 1-based number, and flags
 * each row as unanswered or bookmarked. getView inflates a row only when no view is offered for
 * reuse, and caches its child views in a tag-stored holder. The status flag comes from
 * wasAnswered, which checks the question's answers for a selected one.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.quiz.TestAnswer;
import ru.edu.velmetia.mtimobile.model.pojo.quiz.TestQuestion;

/**
 * List adapter for the questions of a test.
 */
public class QuestionsListViewAdapter extends BaseAdapter {

    private Context _context;
    private LayoutInflater _layoutInflater;

    private ArrayList<TestQuestion> _questionsArrayList;
    /**
     * Read once in the constructor and prefixed to each row number.
     */
    private String _questionItemString;

    public QuestionsListViewAdapter(Context context, ArrayList<TestQuestion> questions) {
        _context = context;
        _questionsArrayList = questions;
        _layoutInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        _questionItemString = _context.getResources().getString(R.string.toolbar_title_test_question);
    }


    @Override
    public int getCount() {
        return _questionsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return _questionsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not follow a question if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up views only for new rows; recycled rows get their holder back from
        // the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _layoutInflater.inflate(R.layout.list_item_test_question, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.text_view);
            holder.status = (TextView) convertView.findViewById(R.id.text_view_status);
            holder.bookmark = (ImageView) convertView.findViewById(R.id.image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Position 0 is shown as question 1.
        holder.title.setText(_questionItemString + " " + (position + 1));
        // The status mark appears when no answer is selected. INVISIBLE rather than GONE keeps the
        // row layout the same either way.
        holder.status.setVisibility(wasAnswered(position) ? View.INVISIBLE : View.VISIBLE );
        // The bookmark icon shows only for bookmarked questions and keeps its space when hidden.
        holder.bookmark.setVisibility(!_questionsArrayList.get(position).isBookmarked() ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }


    /**
     * View holder for this adapter to make it smoother.
     */
    private class ViewHolder {
        private TextView title;
        private TextView status;
        private ImageView bookmark;
    }

    /**
     * Checks question if it was answered or not.
     * @param question Current question.
     * @return True if question answered, otherwise false.
     */
    private boolean wasAnswered(int question) {
        // Returns true at the first selected answer; a question whose answers list is empty counts
        // as unanswered.
        TestQuestion currentQuestion = _questionsArrayList.get(question);

        for (TestAnswer answer : currentQuestion.getAnswers()) {
            if (answer.getSelected()) {
                return true;
            }
        }

        return false;
    }
}
