/*
 * Supplies one QuestionFragment per question to a ViewPager, titling each tab with its one-based
 * number (position 0 shows "1"). The fragments receive only the index and read the question from
 * the view model. isAnswered reports whether any answer of a question is selected, and null flags
 * count as unselected. getItemPosition returns POSITION_NONE, so a data-set change makes the pager
 * treat every page as gone and rebuild it.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Answer;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Question;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {

    private List<Question> questions;

    public QuestionPagerAdapter(FragmentManager fm, List<Question> questions) {
        super(fm);
        this.questions = questions;
    }

    @Override
    public Fragment getItem(int position) {
        return QuestionFragment.createFragment(position);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Integer.toString(position + 1);
    }

    public boolean isAnswered(int position) {
        for (Answer answer : questions.get(position).getAnswers()) {
            if (Boolean.TRUE.equals(answer.isSelected())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
