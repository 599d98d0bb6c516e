package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import unnamed.LayoutUtil;

/**
 * Thin bar under a chat room's title telling what another member is doing (typing, looking at a
 * picture...). It shows each state for three seconds; an empty state hides it.
 */
public class LabStateBar extends TextView {

    private static final long SHOW_TIME = 3000;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public LabStateBar(Context context) {
        super(context);
        setTextSize(12);
        setTextColor(0xff757575);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setBackgroundColor(0xf0f1f3f5);
        int padding = LayoutUtil.dp(4);
        setPadding(padding, padding, padding, padding);
    }

    public void showState(String state) {
        removeCallbacks(hide);
        if (TextUtils.isEmpty(state)) {
            setVisibility(GONE);
            return;
        }
        setText(state);
        setVisibility(VISIBLE);
        postDelayed(hide, SHOW_TIME);
    }
}
