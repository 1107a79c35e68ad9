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
