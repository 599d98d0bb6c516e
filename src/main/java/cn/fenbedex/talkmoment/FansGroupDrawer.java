package cn.fenbedex.talkmoment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side drawer: the menu lies under the main view on the left, and opening slides the main view
 * right to show it. A tap on the main view while open closes the drawer.
 */
public class FansGroupDrawer extends FrameLayout {

    private static final float MENU_WIDTH_RATIO = 0.8f;
    private static final long DURATION = 250;

    private View menuView;
    private View mainView;
    private boolean open = false;

    public FansGroupDrawer(Context context) {
        super(context);
    }

    public void setMenuView(View view) {
        if (menuView != null) {
            removeView(menuView);
        }
        menuView = view;
        // Index 0, so the main view draws above the menu.
        addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMainView(View view) {
        if (mainView != null) {
            removeView(mainView);
        }
        mainView = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setTranslationX(open ? getMenuWidth() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menuView != null) {
            menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    private int getMenuWidth() {
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth() : getResources().getDisplayMetrics().widthPixels;
        return (int) (width * MENU_WIDTH_RATIO);
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        open = true;
        if (mainView != null) {
            mainView.animate().translationX(getMenuWidth()).setDuration(DURATION).start();
        }
    }

    public void close() {
        open = false;
        if (mainView != null) {
            mainView.animate().translationX(0).setDuration(DURATION).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While open, a touch on the uncovered part of the main view goes to the drawer.
        return open && mainView != null && ev.getX() >= mainView.getTranslationX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (open && event.getAction() == MotionEvent.ACTION_UP) {
            close();
        }
        return open || super.onTouchEvent(event);
    }
}
