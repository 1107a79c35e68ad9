/*
 * Formats a past timestamp as a Russian relative or calendar phrase: "now", N minutes or hours in
 * the right plural form, "yesterday at HH:mm", or day and month with the year added outside the
 * current year. Timestamps in seconds and in milliseconds are both accepted. setupTimestampDiff
 * stores the client-minus-server clock offset in static state, and getTimeAgo subtracts it from
 * the device clock so ages are measured against server time. Until setupTimestampDiff runs, the
 * offset is 0 and the device clock is used as is.
 */
package ru.edu.velmetia.mtimobile.utils;

import android.content.Context;
import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import ru.edu.velmetia.mtimobile.R;

public class RelativeDateBuilder {

    public enum Unit {
        MINUTE,
        HOUR,
        DAY
    }

    /**
     * Unit lengths are in milliseconds.
     */
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;

    /**
     * Milliseconds the device clock runs ahead of the server (negative if behind), shared by all
     * calls.
     */
    private static long timestampDiff = 0;

    public static String getTimeAgo(Context context, long timestamp_value, boolean useTime) {
        // Values below 10^12 are taken as seconds and scaled to milliseconds, so 1700000000
        // becomes 1700000000000.
        if (timestamp_value < 1000000000000L) {
            timestamp_value *= SECOND;
        }

        final long now = System.currentTimeMillis() - timestampDiff;
        // A timestamp in the future after correction, or one that is zero or negative, renders as
        // "now".
        if (timestamp_value > now || timestamp_value <= 0) {
            return context.getResources().getString(R.string.data_unit_now);
        }
        Resources resources = context.getResources();
        final long diff = now - timestamp_value;

        Date nowTime = new Date(now);
        Date dateTime = new Date(timestamp_value);

        //Дни
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(nowTime);
        int nowDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        int nowYear = mCalendar.get(Calendar.YEAR);

        mCalendar.setTime(dateTime);
        int postDay = mCalendar.get(Calendar.DAY_OF_YEAR);
        int postYear = mCalendar.get(Calendar.YEAR);

        //если вчера, пишем "вчера в hh:mm"
        if (nowDay == postDay + 1 && nowYear == postYear) {
            String myFormatString = "HH:mm";
            SimpleDateFormat formatter = new SimpleDateFormat(myFormatString);
            return resources.getString(R.string.data_unit_yesterday) + " в " + formatter.format(dateTime);
        }

        //если в этом же году, пишем "d MMMM в HH:mm"
        if (diff < MINUTE) {
            return resources.getString(R.string.data_unit_now);
        } else if (diff < HOUR) {
            return getUnitString(context, (int)diff / MINUTE, Unit.MINUTE);
        } else if (diff < DAY) {
            return getUnitString(context, (int)diff / HOUR, Unit.HOUR);
        } else if (nowYear == postYear) {
            // Month names come from the Russian locale, and the time suffix appears only when
            // useTime is set.
            return new SimpleDateFormat("d MMMM" + (useTime ? " в HH:mm" : ""), new Locale("ru")).format(dateTime);
        } else {
            return new SimpleDateFormat("d MMMM yyyy г." + (useTime ? " в HH:mm" : ""), new Locale("ru")).format(dateTime);
        }
    }

    /**
     * Takes seconds or milliseconds like getTimeAgo. It should run before getTimeAgo calls that
     * are meant to use server time.
     */
    public static void setupTimestampDiff(long server_timestamp) {
        if (server_timestamp < 1000000000000L) {
            server_timestamp *= SECOND;
        }

        long client_timestamp = System.currentTimeMillis();

        timestampDiff = client_timestamp - server_timestamp;
    }

    /**
     * Picks the plural form by the last digit: index 0 for 1, index 1 for 2–4, and index 2
     * otherwise, with 10–20 always index 2. For example 21→0, 23→1, 12→2, 25→2. Each array needs
     * at least three entries.
     */
    private static String getUnitString(Context context, int value, Unit unit) {
        String[] minutes_array = context.getResources().getStringArray(R.array.minutes_array);
        String[] hours_array = context.getResources().getStringArray(R.array.hours_array);
        String[] days_array = context.getResources().getStringArray(R.array.days_array);
        StringBuilder stringDate = new StringBuilder();

        HashMap<Unit, String[]> units = new HashMap<>();
        units.put(Unit.MINUTE, minutes_array);
        units.put(Unit.HOUR, hours_array);
        units.put(Unit.DAY, days_array);

        int lastDigit = value % 10;
        if ((lastDigit == 1) && !(value >= 10 && value <= 20)) {
            stringDate.append(value).append(" ").append(units.get(unit)[0]);
        } else if ((lastDigit > 1) && (lastDigit < 5) && !(value >= 10 && value <= 20)) {
            stringDate.append(value).append(" ").append(units.get(unit)[1]);
        } else {
            stringDate.append(value).append(" ").append(units.get(unit)[2]);
        }
        return stringDate.toString();
    }
}
