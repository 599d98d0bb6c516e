package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;

/**
 * Static sizing and placement helpers for the views that are built in code: dp conversion,
 * screen-scaled sizes, measuring a child to a size and placing it at a point, resource lookups
 * and a few image and background shortcuts.
 * <p>
 * Measuring: {@code measure}, {@code setSize} and their square forms take a size as EXACTLY and
 * 0 as UNSPECIFIED (the child picks its own size); {@code measureExactly}, {@code measureExact}
 * and {@code measureView} always measure EXACTLY. Placing: {@code layout}, {@code layoutAt},
 * {@code layoutView}, {@code setPosition} and {@code place} put a measured child's top-left
 * corner at (x, y).
 * <p>
 * Callers grew several names for the same helper; each name is kept and runs the same code.
 */
public class LayoutUtil {

    /** The design width that screen-scaled sizes refer to. */
    private static final float DESIGN_WIDTH_DP = 375f;

    private static final int DEFAULT_PADDING_DP = 16;

    protected LayoutUtil() {
    }

    private static Context context() {
        return WaApplication.appContext;
    }

    static Resources resources() {
        Context context = context();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    private static DisplayMetrics metrics() {
        return resources().getDisplayMetrics();
    }

    // ---- dp and screen-scaled sizes

    public static float density() {
        return metrics().density;
    }

    public static int dp(float dp) {
        return Math.round(dp * density());
    }

    public static int dp(int dp) {
        return dp((float) dp);
    }

    public static int dpToPx(float dp) { return dp(dp); }

    public static int dpToPx(int dp) { return dp(dp); }

    public static int dpToPxFloat(float dp) { return dp(dp); }

    public static int dip2px(int dp) { return dp(dp); }

    public static int dipToPx(int dp) { return dp(dp); }

    public static int dp2px(int dp) { return dp(dp); }

    public static int dpRounded(int dp) { return dp(dp); }

    public static int dpToPxRounded(int dp) { return dp(dp); }

    public static int dpToSize(int dp) { return dp(dp); }

    public static int dpSize(int dp) { return dp(dp); }

    public static int px(int dp) { return dp(dp); }

    public static int toPx(int dp) { return dp(dp); }

    /**
     * A design size on a 375-wide layout, scaled to this screen's width: on a 375dp-wide screen
     * it equals dp(size), on a 414dp-wide screen it is 10% larger.
     */
    public static int scaleToScreen(int size) {
        DisplayMetrics dm = metrics();
        return Math.round(size * dm.widthPixels / DESIGN_WIDTH_DP);
    }

    public static int dpScaled(int size) { return scaleToScreen(size); }

    public static int scaledDp(int size) { return scaleToScreen(size); }

    public static int scaleSize(int size) { return scaleToScreen(size); }

    public static int scaledPx(int size) { return scaleToScreen(size); }

    public static int scaledSize(int size) { return scaleToScreen(size); }

    // ---- screen, bars and common spacing

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The height of the system status bar. */
    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        return height > 0 ? height : dp(24);
    }

    public static int statusBarHeight() {
        return getStatusBarHeight();
    }

    /**
     * The space a page leaves at its top for the status bar: the bar's height while the window
     * draws under a translucent status bar (SystemBarUtils), else 0.
     */
    public static int getTopInset() {
        return SystemBarUtils.isImmersive() ? getStatusBarHeight() : 0;
    }

    public static int getTopOffset() { return getTopInset(); }

    public static int topInset() { return getTopInset(); }

    public static int getActionBarHeight() {
        return dp(56);
    }

    public static int getTitleBarHeight() {
        return dp(48);
    }

    public static int getDefaultPadding() {
        return dp(DEFAULT_PADDING_DP);
    }

    public static int getDefaultMargin() { return getDefaultPadding(); }

    public static int getBasePadding() { return getDefaultPadding(); }

    public static int getHorizontalMargin() { return getDefaultPadding(); }

    public static int getEdgePadding() { return getDefaultPadding(); }

    public static int getPagePadding() { return getDefaultPadding(); }

    /** The gap between stacked blocks of a page. */
    public static int gap() {
        return dp(10);
    }

    public static int getBackgroundColor() {
        return getColor(R.color.colorBackground);
    }

    public static int getPageBackgroundColor() { return getBackgroundColor(); }

    // ---- resources

    public static int getColor(int resId) {
        return resources().getColor(resId);
    }

    public static int getColorValue(int resId) { return getColor(resId); }

    public static int getDimen(int resId) {
        return resources().getDimensionPixelSize(resId);
    }

    public static int getDimension(int resId) { return getDimen(resId); }

    public static int getDimensionPixelSize(int resId) { return getDimen(resId); }

    public static int getDimenPixels(int resId) { return getDimen(resId); }

    public static int dimen(int resId) { return getDimen(resId); }

    public static String getString(int resId) {
        return resources().getString(resId);
    }

    // ---- measuring

    private static int spec(int size) {
        return size > 0 ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static int exactSpec(int size) {
        return View.MeasureSpec.makeMeasureSpec(Math.max(0, size), View.MeasureSpec.EXACTLY);
    }

    /** Measures the view to width x height; a size of 0 lets the view pick that side. */
    public static void measure(View view, int width, int height) {
        view.measure(spec(width), spec(height));
    }

    /** Measures the view as a square of the given side. */
    public static void measure(View view, int size) {
        measure(view, size, size);
    }

    public static void setSize(View view, int width, int height) { measure(view, width, height); }

    public static void setSize(View view, int size) { measure(view, size, size); }

    public static void setViewSize(View view, int width, int height) { measure(view, width, height); }

    public static void measureSquare(View view, int size) { measure(view, size, size); }

    public static void measureSize(View view, int size) { measure(view, size, size); }

    /** Measures the view to exactly width x height, 0 included. */
    public static void measureExactly(View view, int width, int height) {
        view.measure(exactSpec(width), exactSpec(height));
    }

    /** Measures the view as a square of exactly the given side. */
    public static void measureExactly(View view, int size) { measureExactly(view, size, size); }

    public static void measureExact(View view, int width, int height) { measureExactly(view, width, height); }

    public static void measureView(View view, int width, int height) { measureExactly(view, width, height); }

    // ---- placing

    /** Places the measured view with its top-left corner at (x, y) of its parent. */
    public static void layout(View view, int x, int y) {
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    public static void layoutAt(View view, int x, int y) { layout(view, x, y); }

    public static void layoutView(View view, int x, int y) { layout(view, x, y); }

    public static void setPosition(View view, int x, int y) { layout(view, x, y); }

    public static void setViewPosition(View view, int x, int y) { layout(view, x, y); }

    public static void place(View view, int x, int y) { layout(view, x, y); }

    /** The offset that centres a length inside a container length. */
    public static int centerOffset(int container, int length) {
        return (container - length) / 2;
    }

    // The reference is either the view's parent (its own box starts at 0) or a laid-out sibling.
    private static int refTop(View view, View ref) {
        return ref == view.getParent() ? 0 : ref.getTop();
    }

    private static int refLeft(View view, View ref) {
        return ref == view.getParent() ? 0 : ref.getLeft();
    }

    private static int refHeight(View view, View ref) {
        return ref == view.getParent() ? ref.getMeasuredHeight() : ref.getHeight();
    }

    private static int refWidth(View view, View ref) {
        return ref == view.getParent() ? ref.getMeasuredWidth() : ref.getWidth();
    }

    /** Places the view at x, centred vertically on the reference (its parent or a sibling). */
    public static void layoutVerticalCenter(View view, View ref, int x) {
        layout(view, x, refTop(view, ref) + (refHeight(view, ref) - view.getMeasuredHeight()) / 2);
    }

    public static void layoutCenterVertical(View view, View ref, int x) { layoutVerticalCenter(view, ref, x); }

    public static void layoutAlignCenter(View view, View ref, int x) { layoutVerticalCenter(view, ref, x); }

    public static void layoutCenterAligned(View view, View ref, int x) { layoutVerticalCenter(view, ref, x); }

    public static void placeNear(View view, View ref, int x) { layoutVerticalCenter(view, ref, x); }

    public static void placeAfter(View view, View ref, int x) { layoutVerticalCenter(view, ref, x); }

    /** Places the view at y, centred horizontally on the reference (its parent or a sibling). */
    public static void layoutHorizontalCenter(View view, View ref, int y) {
        layout(view, refLeft(view, ref) + (refWidth(view, ref) - view.getMeasuredWidth()) / 2, y);
    }

    /** Centres the view on the reference in both directions. */
    public static void layoutCenter(View view, View ref) {
        layout(view, refLeft(view, ref) + (refWidth(view, ref) - view.getMeasuredWidth()) / 2,
                refTop(view, ref) + (refHeight(view, ref) - view.getMeasuredHeight()) / 2);
    }

    /** Centres the view in its parent. */
    public static void layoutCenter(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            layoutCenter(view, (View) parent);
        }
    }

    // ---- showing, hiding and removing

    public static void showViews(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideViews(View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    /** Detaches the view from its parent, if it has one. */
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void removeView(View view) { removeFromParent(view); }

    public static void removeSelf(View view) { removeFromParent(view); }

    // ---- touch and screen positions

    /** The view's top edge in screen coordinates. */
    public static int getTopOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /** True when the event's raw point lies inside the view's box on screen. */
    public static boolean isTouchInside(MotionEvent ev, View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }

    public static boolean isTouchInView(MotionEvent ev, View view) { return isTouchInside(ev, view); }

    // ---- backgrounds and images

    /** Gives the view a solid background with rounded corners. */
    public static void setRoundBackground(View view, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        view.setBackgroundDrawable(drawable);
    }

    public static void setRoundedBackground(View view, int color, int radius) { setRoundBackground(view, color, radius); }

    /** Shows a solid rounded shape in the image view until an image replaces it. */
    public static void setRoundPlaceholder(ImageView view, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        view.setImageDrawable(drawable);
    }

    /** Loads the image at url into the view, cropped to width x height with all corners round. */
    public static void loadRoundImage(ImageView view, String url, int width, int height, int radius) {
        loadImage(view, url, width, height, radius, true, true, true, true);
    }

    /** Like loadRoundImage, with only the named corners round. */
    public static void loadRoundImage(ImageView view, String url, int width, int height, int radius,
                                      boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        loadImage(view, url, width, height, radius, topLeft, topRight, bottomRight, bottomLeft);
    }

    public static void loadImage(ImageView view, String url, int width, int height, int radius) {
        loadImage(view, url, width, height, radius, true, true, true, true);
    }

    /**
     * Loads the image at url into the view, cropped to width x height, with the named corners
     * round; the corner flags go clockwise from the top left.
     */
    public static void loadImage(ImageView view, String url, int width, int height, int radius,
                                 boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        ImageLoader.with(view.getContext()).load(url)
                .apply(new RequestOptions().transform(roundCorners(view.getContext(),
                        width, height, radius, topLeft, topRight, bottomRight, bottomLeft)))
                .into(view);
    }

    /** Like loadImage, for an image resource. */
    public static void loadImage(ImageView view, int resId, int width, int height, int radius,
                                 boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        ImageLoader.with(view.getContext()).load(Integer.valueOf(resId))
                .apply(new RequestOptions().transform(roundCorners(view.getContext(),
                        width, height, radius, topLeft, topRight, bottomRight, bottomLeft)))
                .into(view);
    }

    public static void loadImageWithCorners(ImageView view, String url, int width, int height, int radius,
                                            boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        loadImage(view, url, width, height, radius, topLeft, topRight, bottomRight, bottomLeft);
    }

    private static RoundCornerTransform roundCorners(Context context, int width, int height, int radius,
                                                     boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        RoundCornerTransform.Config config = new RoundCornerTransform.Config();
        config.width = width;
        config.height = height;
        config.cornerRadius = radius;
        config.roundTopLeft = topLeft;
        config.roundTopRight = topRight;
        config.roundBottomRight = bottomRight;
        config.roundBottomLeft = bottomLeft;
        return new RoundCornerTransform(context, config);
    }
}
