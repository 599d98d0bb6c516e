/*
 * Keeps a timestamp in ms and shows it in the row's value text, as a date or as a date and time. A
 * tap opens a date picker that starts at the stored value, or at now when none is set. With
 * enableHM a time picker follows. The picked value then goes through changeTo, which clamps it to
 * initTime before storing it, showing it and telling the listener. Times of zero or less show as
 * empty text.
 */
package cn.fenbedex.talkmoment.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cn.fenbedex.corelib.core.ResultCallback2;

/**
 * A setting row holding a point in time (ms): a tap picks the date, and with hours and minutes
 * enabled the time of day too; it cannot go before the initial time. The listener hears each new
 * time.
 */
public class TimeSettingItem extends TextSettingItem {

    private long time;
    private long initTime;
    private boolean enableHM;
    private ResultCallback2<Long> timeChangedListener;

    public TimeSettingItem(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate();
            }
        });
    }

    public void setTimeChangedListener(ResultCallback2<Long> listener) {
        this.timeChangedListener = listener;
    }

    /** Whether hours and minutes are picked and shown. */
    public void setEnableHM(boolean enableHM) {
        this.enableHM = enableHM;
        // Formats the stored time again so the shown text switches pattern at once.
        setTime(time);
    }

    /** The earliest time one may pick. */
    public void setInitTime(long initTime) {
        this.initTime = initTime;
    }

    public void setTime(long time) {
        this.time = time;
        String pattern = enableHM ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        // Example: 0 shows as empty text; with enableHM off, a stored time keeps its hours and
        // minutes but shows only yyyy-MM-dd.
        setValue(time <= 0 ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time)));
    }

    public long getTime() {
        return time;
    }

    private void pickDate() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time > 0 ? time : System.currentTimeMillis());
        DatePickerDialog dialog = new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            // Only year, month and day are replaced, so without the time picker the hour, minute
            // and second of the starting time carry over into the result.
            calendar.set(year, month, day);
            if (enableHM) {
                new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    changeTo(calendar.getTimeInMillis());
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            } else {
                changeTo(calendar.getTimeInMillis());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (initTime > 0) {
            // The min date limits only the day; an earlier time of day on the initTime day is
            // still caught by the clamp in changeTo.
            dialog.getDatePicker().setMinDate(initTime);
        }
        dialog.show();
    }

    private void changeTo(long newTime) {
        // Example: with initTime 1000, a pick of 800 stores 1000; an initTime of 0 leaves any
        // positive pick as it is.
        setTime(Math.max(newTime, initTime));
        if (timeChangedListener != null) {
            // The listener gets the clamped, stored value, not the raw pick.
            timeChangedListener.onResult(time);
        }
    }
}
