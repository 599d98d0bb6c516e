/*
 * Stacks item views vertically. Each click is reported to the listener set with
 * setPopMenuClickListener as the item's position and its view id.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A pop-up menu: a column of item views. Tapping an item tells the listener its index and id.
 */
public class PopMenu extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(int index, int id);
    }

    private OnItemClickListener listener;

    public PopMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setPopMenuClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(final View item) {
        // Captured as the child count before adding, e.g. the third addItem reports 2; removing
        // earlier children later does not change it.
        final int index = getChildCount();
        addView(item);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it may be set after the items are added
                // or left null.
                if (listener != null) {
                    listener.onItemClick(index, item.getId());
                }
            }
        });
    }
}
