package lv.inbox.mailapp.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class DateUtil {

    /**
     * The time alone for today, otherwise the medium date and the time, in the user's formats.
     */
    public static String dateToLongString(long epochMillis, Context context) {
        Date date = new Date(epochMillis);
        String time = DateFormat.getTimeFormat(context).format(date);
        if (DateUtils.isToday(epochMillis)) {
            return time;
        }
        return DateFormat.getMediumDateFormat(context).format(date) + " " + time;
    }
}
