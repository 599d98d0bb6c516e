package cn.fenbedex.corelib.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sizing and placing helpers for views built in code.
 * <p>
 * dp conversion: {@code dp}, {@code dpToPx}, {@code dipToPx} and {@code dp2px} are one helper.
 * Measuring: {@code measure} takes a size as EXACTLY and 0 as UNSPECIFIED (the view picks that
 * side); {@code measureExactly} and {@code measureView} always measure EXACTLY. Placing:
 * {@code layout}, {@code layoutAt} and {@code layoutView} put a measured view's top-left corner
 * at (x, y).
 */
public class ViewLayoutUtils {

    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(Context context, float dp) {
        return dp(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dp(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dp(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The height of the system status bar. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        return height > 0 ? height : dp(context, 24);
    }

    /**
     * The space a page leaves at its top for the status bar: the bar's height when the window
     * draws under the status bar, else 0.
     */
    public static int getTopInset(Context context) {
        if (!(context instanceof Activity)) {
            return 0;
        }
        Window window = ((Activity) context).getWindow();
        boolean underStatusBar = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        return underStatusBar ? getStatusBarHeight(context) : 0;
    }

    /** The theme's action bar height, 56dp when the theme gives none. */
    public static int getActionBarHeight(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return height > 0 ? height : dp(context, 56);
    }

    public static int getTitleBarHeight(Context context) {
        return dp(context, 48);
    }

    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /** Measures the view to width x height; a size of 0 lets the view pick that side. */
    public static void measure(View view, int width, int height) {
        view.measure(spec(width), spec(height));
    }

    /** Measures the view to exactly width x height, 0 included. */
    public static void measureExactly(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, width), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, height), View.MeasureSpec.EXACTLY));
    }

    public static void measureView(View view, int width, int height) {
        measureExactly(view, width, height);
    }

    /** Places the measured view with its top-left corner at (x, y) of its parent. */
    public static void layout(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    public static void layoutAt(View view, int x, int y) {
        layout(view, x, y);
    }

    public static void layoutView(View view, int x, int y) {
        layout(view, x, y);
    }
}
