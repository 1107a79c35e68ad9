/*
 * Text view used as a button whose label is looked up from a status number. It also carries the
 * row position and the book's stored modified value, so code that receives only the view can read
 * them back.
 */
package ru.edu.velmetia.mtimobile.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.edu.velmetia.mtimobile.R;

/**
 * Button of a learnbook row. Its label follows the status: 1 download, 2 pause, 3 retry,
 * 4 resume, 5 open. It also keeps the row position and the stored "modified" of the book.
 */
public class MultiStatusTextButton extends AppCompatTextView {

    /**
     * Indexed by status; index 0 holds no label, so only 1 to 5 are usable, and a value outside 0
     * to 5 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] STATUS_LABELS = {
            0,
            R.string.multibutton_status_download,
            R.string.multibutton_status_pause,
            R.string.multibutton_status_retry,
            R.string.multibutton_status_resume,
            R.string.multibutton_status_open
    };

    /**
     * Starts at 1, but the label is set only by setCurrentStatus; until then the view shows
     * whatever text its layout gave it.
     */
    private int currentStatus = 1;
    private int position;
    private int learnbookModified;

    public MultiStatusTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
        setText(STATUS_LABELS[currentStatus]);
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setLearnbookModified(int learnbookModified) {
        this.learnbookModified = learnbookModified;
    }

    public int getLearnbookModified() {
        return learnbookModified;
    }
}
