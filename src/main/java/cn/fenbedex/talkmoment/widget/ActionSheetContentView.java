/*
 * Builds a list sheet's rows from top to bottom: a grey 13sp title when one is given, a 52dp white
 * row per item that reports its text and index, and a cancel row set 6dp below the items.
 * Cancelling, by the cancel row or by ActionSheet on a tap of the dimmed area, tells the cancel
 * listener, then the close listener, then closes the enclosing sheet.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import unnamed.LayoutUtil;

/**
 * The list of an action sheet: an optional title, one row per item and a cancel row.
 */
public class ActionSheetContentView extends LinearLayout {

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    /** Hears the row picked, by title and index. */
    interface OnItemSelectedListener {
        void onItemSelected(String title, int index);
    }

    private OnCloseListener closeListener;
    private OnCancelListener cancelListener;

    ActionSheetContentView(Context context, String title, List<String> items, final OnItemSelectedListener itemListener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFEFF1F4);

        if (title != null) {
            TextView titleView = createRow(title, 0xFF999999);
            titleView.setTextSize(13);
            addView(titleView);
        }
        // items must not be null here. ActionSheet.ListDialogBuilder turns a null list into an
        // empty one, which leaves only the cancel row.
        for (int i = 0; i < items.size(); i++) {
            // The index and item are captured once per row, so each click listener reports its own
            // row.
            final int index = i;
            final String item = items.get(i);
            TextView row = createRow(item, 0xFF424242);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemSelected(item, index);
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutUtil.dp(52));
            // The 1px gap lets the grey background of this layout show between the white rows as a
            // divider line.
            params.bottomMargin = 1;
            addView(row, params);
        }

        TextView cancelRow = createRow("取消", 0xFF424242);
        cancelRow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutUtil.dp(52));
        params.topMargin = LayoutUtil.dp(6);
        addView(cancelRow, params);
    }

    private TextView createRow(String text, int color) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(16);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(Color.WHITE);
        row.setMinHeight(LayoutUtil.dp(52));
        return row;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    /** The user cancelled: the listeners hear it, then the sheet closes. */
    void cancel() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        // Inside ActionSheet this view sits in the sheet's inner container, so the sheet is its
        // grandparent. Anywhere else, the listeners are told but nothing is dismissed.
        if (getParent() != null && getParent().getParent() instanceof ActionSheet) {
            ((ActionSheet) getParent().getParent()).dismiss();
        }
    }
}
