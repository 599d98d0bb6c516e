package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.AppController;

/**
 * A sheet that rises from the bottom over the dimmed page, in the app's overlay layer. Its
 * content is any view, or the item list that ListDialogBuilder makes. A tap on the dimmed part
 * closes a cancelable sheet.
 */
public class ActionSheet extends FrameLayout {

    /** Hears the item picked from a list sheet: its title, its index and its id (the index). */
    public interface ListDialogListener {
        void onItemClick(String title, int index, int id);
    }

    /** Builds a list sheet. */
    public static class ListDialogBuilder {
        private String title;
        private List<String> items = new ArrayList<>();
        private boolean cancelable = true;
        private ListDialogListener listener;

        public ListDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ListDialogBuilder setItems(List<String> items) {
            this.items = items == null ? new ArrayList<String>() : items;
            return this;
        }

        public ListDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ListDialogBuilder setListener(ListDialogListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet build(Context context) {
            ActionSheet sheet = new ActionSheet(context);
            sheet.setCancelable(cancelable);
            sheet.setList(title, items, listener);
            return sheet;
        }

        public ActionSheet create(Context context) {
            return build(context);
        }
    }

    private final FrameLayout container;
    private View contentView;
    private boolean cancelable = true;

    public ActionSheet(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        container = new FrameLayout(context);
        container.setClickable(true);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setContentView(View view) {
        container.removeAllViews();
        contentView = view;
        if (view != null) {
            container.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The item list of a list sheet, or null when the sheet holds another view. */
    public ActionSheetContentView getContentView() {
        return contentView instanceof ActionSheetContentView ? (ActionSheetContentView) contentView : null;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Shows the items; a pick closes the sheet and tells the listener. */
    void setList(String title, List<String> items, final ListDialogListener listener) {
        setContentView(new ActionSheetContentView(getContext(), title, items,
                new ActionSheetContentView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String item, int index) {
                        dismiss();
                        if (listener != null) {
                            listener.onItemClick(item, index, index);
                        }
                    }
                }));
    }

    public void show() {
        if (getParent() != null) {
            return;
        }
        AppController.getInstance().overlay.addOverlay(this);
        TranslateAnimation rise = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        rise.setDuration(200);
        container.startAnimation(rise);
    }

    public void dismiss() {
        AppController.getInstance().overlay.removeOverlay(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && cancelable) {
            if (getContentView() != null) {
                getContentView().cancel();
            } else {
                dismiss();
            }
        }
        return true;
    }
}
