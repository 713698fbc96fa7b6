/*
 * Static helpers for showing data in the UI: they convert dp to pixels, byte counts to short size
 * strings and timestamps to absolute or relative dates, add a strike-through to text, and validate
 * email addresses. They also store a show-hidden flag under the "App" shared preferences and pick
 * a greeting by hour of day. Most of them read the global context from App, so App must be set up
 * before they are called.
 */
package com.quaberio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DisplayUtils {


    public static float convertDP2PX(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, App.getContext().getResources().getDisplayMetrics());
    }

    public static boolean setIconFromExtension(ImageView icon, String extension) {

        icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_36dp);

        return false;
    }

    public static String convertBytesToHumanSize(long bytes) {

        String humanSize;

        if (bytes < 1024) {
            humanSize = bytes + " B";
        } else {
            // exp is the whole power of 1024 that fits in bytes; index exp-1 is used because
            // values under 1024 return earlier, so exp is at least 1. For example, 1536 gives exp
            // 1, prefix 'k' and "1.5 kB".
            int exp = (int) (Math.log(bytes) / Math.log(1024));
            String pre = ("" + "kMGTPE".charAt(exp-1));
            humanSize = String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
        }

        return humanSize;
    }

    public static String convertTimeToDateString(long milliseconds) {
        return DateUtils.formatDateTime(App.getContext(), milliseconds, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
    }

    public static String convertTimeToRelativeDateString(long milliseconds) {
        return DateUtils.getRelativeTimeSpanString(milliseconds).toString();
    }

    public static void strikethroughTextView(TextView textView) {
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Written under key "showhidden"; getShowHidden reads it back and falls back to false when it
     * was never set.
     */
    public static void setShowHidden(boolean showHiddenFiles) {
        //Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        //Put into editor
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("showhidden", showHiddenFiles);

        //Save
        editor.commit();
    }

    public static boolean getShowHidden() {
        return App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).getBoolean("showhidden", false);
    }

    public final static boolean isValidEmail(CharSequence target) {
        // A null target returns false before the matcher runs, so missing input counts as invalid.
        return !(target == null) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String getWelcomeMessage() {
        Calendar cal = new GregorianCalendar();
        // The hour comes from the current time in the device's default time zone, on a 24-hour
        // scale. Hours 0–11 give the morning text, 12–17 afternoon and 18–23 evening; hour 17, for
        // example, fails hour < 12 but passes 17 < 18.
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        //Check time
        if(hour < 12) {
            return App.getContext().getResources().getString(R.string.welcome_morning);
        } else if (hour < 6+12) {
            return App.getContext().getResources().getString(R.string.welcome_afternoon);
        } else {
            return App.getContext().getResources().getString(R.string.welcome_evening);
        }
    }
}
