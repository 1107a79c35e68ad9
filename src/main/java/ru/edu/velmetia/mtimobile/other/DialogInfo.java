package ru.edu.velmetia.mtimobile.other;

/**
 * Title, message and button labels of a CustomDialog. A null button label leaves that button out.
 */
public class DialogInfo {
    private String title;
    private String message;
    private String positive;
    private String negative;
    private String neutral;

    public DialogInfo(String title, String message, String positive, String negative, String neutral) {
        this.title = title;
        this.message = message;
        this.positive = positive;
        this.negative = negative;
        this.neutral = neutral;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositive() {
        return positive;
    }

    public String getNegative() {
        return negative;
    }

    public String getNeutral() {
        return neutral;
    }
}
