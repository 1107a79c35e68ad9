/*
 * Shows one Module's chapters and quizzes in a single ListView, with a header row in front of each
 * group that has items. Row positions map to items by arithmetic on the chapter and quiz counts
 * taken in the constructor. getCount, getItem and getItemViewType all follow the same layout: a
 * materials header, then chapters sorted by weight, then a quiz header, then quizzes. getView
 * chooses one of three layouts by row type. Chapter rows show a progress bar, and quiz rows show a
 * control or training label with the grade in bold.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Chapter;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Module;
import ru.edu.velmetia.mtimobile.model.pojo.learnbook.Quize;

public class LearnbookSectionAdapter extends BaseAdapter {

    public static final int TYPE_SECTION = 0;
    public static final int TYPE_CHAPTER = 1;
    public static final int TYPE_QUIZ = 2;

    /**
     * Compared with a quiz's step: this value selects the control label, and any other step gets
     * the training label.
     */
    private final String QUIZ_TYPE_CONTROL = "control";
    private final String QUIZ_TYPE_TRAINING = "training";

    /**
     * Must equal the number of TYPE_ constants so that ListView keeps a recycle pool for each
     * type.
     */
    private final int TYPES_COUNT = 3;



    private Context context;
    private LayoutInflater layoutInflater;

    private List<Chapter> chaptersList;
    private List<Quize> quizesList;

    /**
     * Sizes are cached once at construction, and getCount and every position calculation use these
     * cached values.
     */
    private int chaptersCount;
    private int quizesCount;

    public LearnbookSectionAdapter(Context context, Module module) {

        this.context = context;
        this.chaptersList = module.getChapters();
        this.quizesList = module.getQuizes();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        chaptersCount = chaptersList.size();
        quizesCount = quizesList.size();

        // Sorts chaptersList by ascending weight before any row is drawn; quizzes keep the order
        // the module gives them.
        Collections.sort(chaptersList, new ChapterWeightComparator());
    }

    @Override
    public int getCount() {
        // Each group that has items adds its items plus one header. Three chapters and two quizzes
        // give (2+1)+(3+1) = 7 rows.
        int count = 0;
        if (quizesCount > 0) {
            count += quizesCount + 1; //+(один заголовок)
        }
        if (chaptersCount > 0) {
            count += chaptersCount + 1; //+(один заголовок)
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        // With chapters, position 0 is the materials header, 1 to chaptersCount are chapters,
        // chaptersCount+1 is the quiz header, and quizzes start at chaptersCount+2. With three
        // chapters, position 6 is quiz index 1.
        if (chaptersCount > 0) {
            if (i == 0) {
                return context.getResources().getString(R.string.label_materials);
            }
            if (i <= chaptersCount) {
                return chaptersList.get(i - 1);
            }
            if (quizesCount > 0 && i == chaptersCount + 1) {
                return context.getResources().getString(R.string.label_quiz);
            }

            return quizesList.get(i - chaptersCount - 2);
        }

        // With no chapters, the quiz header sits at position 0 and quizzes start at position 1.
        if (quizesCount > 0) {
            if (i == 0) {
                return context.getResources().getString(R.string.label_quiz);
            }
            return quizesList.get(i - 1);
        }

        // Reached only when both lists are empty; getCount is then 0, so ListView does not ask for
        // items.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        if (chaptersCount > 0) {
            // Uses the same header positions as getItem, so the type always matches the object
            // getItem returns.
            if (position == 0 || (quizesCount > 0 && position == chaptersCount + 1)) {
                return TYPE_SECTION;
            }
            return position <= chaptersCount ?  TYPE_CHAPTER : TYPE_QUIZ;
        }

        if (quizesCount > 0) {
            return position == 0 ? TYPE_SECTION : TYPE_QUIZ;
        }

        // Returned only when both lists are empty; getView then falls through to its default
        // branch.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES_COUNT;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        final int itemType = getItemViewType(i);

        View view;
        ChapterViewHolder chapterViewHolder;
        QuizViewHolder quizViewHolder;
        final SectionViewHolder sectionViewHolder;

        Chapter chapter;
        Quize quize;

        String label;
        Spannable spannable;

        switch (itemType) {
            case TYPE_SECTION:
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.list_item_2, null);
                    sectionViewHolder = new SectionViewHolder();
                    sectionViewHolder.title = (TextView) view.findViewById(R.id.list_item_title);
                    view.setTag(sectionViewHolder);
                } else {
                    view = convertView;
                    sectionViewHolder = (SectionViewHolder) view.getTag();
                }

                // A header's item is the label string that getItem loads from resources.
                label = (String) getItem(i);
                sectionViewHolder.title.setText(label);

                break;

            case TYPE_CHAPTER:
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.list_item_progress_circle, null);
                    chapterViewHolder = new ChapterViewHolder();
                    chapterViewHolder.title = (TextView) view.findViewById(R.id.list_item_title);
                    chapterViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                    view.setTag(chapterViewHolder);
                } else {
                    view = convertView;
                    chapterViewHolder = (ChapterViewHolder) view.getTag();
                }

                // At a TYPE_CHAPTER position getItem returns a Chapter, so this cast matches the
                // layout rules.
                chapter = (Chapter) getItem(i);
                int progress = chapter.getProgress();

                chapterViewHolder.title.setText(chapter.getName());

                chapterViewHolder.progressBar.setProgress(1);
                chapterViewHolder.progressBar.setProgress(progress);

                break;

            case TYPE_QUIZ:
                if (convertView == null) {
                    view = layoutInflater.inflate(R.layout.list_item_test, null);
                    quizViewHolder = new QuizViewHolder();
                    quizViewHolder.label = (TextView) view.findViewById(R.id.grade_label);
                    quizViewHolder.grade = (TextView) view.findViewById(R.id.grade_value);
                    view.setTag(quizViewHolder);
                } else {
                    view = convertView;
                    quizViewHolder = (QuizViewHolder) view.getTag();
                }

                quize = (Quize) getItem(i);

                String controlQuizLabel = context.getResources().getString(R.string.label_quiz_type_control);
                String trainingQuizLabel = context.getResources().getString(R.string.label_quiz_type_training);

                label = quize.getStep().equals(QUIZ_TYPE_CONTROL) ? controlQuizLabel : trainingQuizLabel;
                quizViewHolder.label.setText(label);

                int quizGrade = quize.getGrade();
                int quizWeight = quize.getWeight();
                int quizWeightPart = quize.getWeightpart();

                int startGradePos = 0;
                int endGradePos;

                // A grade of 0 is shown as "-".
                String gradeString = "-";

                if (quizGrade != 0) {
                    gradeString = "" + quizGrade;
                }

                endGradePos = gradeString.length();

                // The weight suffix is added only when both values are positive. Grade 8, part 3
                // and weight 5 give "8 (3/5)"; grade 0 with the same weights gives "- (3/5)".
                if (quizWeight > 0 && quizWeightPart > 0) {
                    spannable = new SpannableString(gradeString + " (" + quizWeightPart + "/" + quizWeight + ")");
                } else {
                    spannable = new SpannableString(gradeString);
                }

                // Only the grade text is bold, because the span ends at the length of gradeString;
                // the suffix stays regular.
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startGradePos, endGradePos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                quizViewHolder.grade.setText(spannable);

                break;

            default:
                view = convertView;
        }

        return view;
    }

    static class SectionViewHolder {
        TextView title;
    }

    static class ChapterViewHolder {
        TextView title;
        ProgressBar progressBar;
    }

    static class QuizViewHolder {
        TextView label;
        TextView grade;
    }

    /**
     * Orders chapters by ascending weight, with each weight string parsed as an int; weights "2"
     * and "5" give -3.
     */
    private class ChapterWeightComparator implements Comparator<Chapter> {
        @Override
        public int compare(Chapter chapter, Chapter chapter2) {
            return Integer.parseInt(chapter.getWeight()) - Integer.parseInt(chapter2.getWeight());
        }
    }
}
