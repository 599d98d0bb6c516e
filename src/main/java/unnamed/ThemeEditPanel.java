/*
 * Holds the picked colours in two fields and draws two fixed palettes as rows of tappable discs;
 * every pick, from a tap or from reset, goes through setBgColor or setHighlightColor, which store
 * it, redraw every disc's ring and then tell the listener. setThemeModel has to come first for the
 * saved theme to count: until then isChanged is false and reset does nothing. Measuring and layout
 * share the same padding, row and disc sizes, so the height computed in onMeasure matches where
 * onLayout stacks the rows.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupDetailView2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * The panel that slides up on a group page to pick the group's colours: a row of background
 * colours and a row of highlight colours. A pick is passed to the listeners at once (the page
 * previews it); the page saves the current colours, or {@link #reset()} goes back to the saved
 * theme. Its height is its own, whatever height it is offered.
 */
public class ThemeEditPanel extends ViewGroup {

    private static final int[] BG_COLORS = {
            0xFFF1F3F5, 0xFFFFFFFF, 0xFFFFF4E5, 0xFFFDECEF, 0xFFEAF4FF, 0xFFE8F7EE, 0xFF2B2B2B
    };
    private static final int[] HIGHLIGHT_COLORS = {
            0xFF117BFD, 0xFFFF7A00, 0xFFFF4D6A, 0xFF24B30E, 0xFF8E5CF7, 0xFF00B8C4, 0xFF424242
    };

    /** The page that opened the panel; dismissing the panel hides it there. */
    public FansGroupDetailView2 owner;

    private final TextView bgLabel;
    private final TextView highlightLabel;
    private final View[] bgSwatches = new View[BG_COLORS.length];
    private final View[] highlightSwatches = new View[HIGHLIGHT_COLORS.length];

    private FansGroupModel.Theme theme;
    private int currentBgColor = BG_COLORS[0];
    private int currentHighlightColor = HIGHLIGHT_COLORS[0];
    private ResultCallback2<Integer> bgColorListener;
    private ResultCallback2<Integer> highlightColorListener;

    public ThemeEditPanel(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // A clickable view takes the touches it gets, so taps on the panel's empty space stop here
        // rather than reaching the page below.
        setClickable(true);

        bgLabel = createLabel(context, "背景色");
        highlightLabel = createLabel(context, "主题色");

        for (int i = 0; i < BG_COLORS.length; i++) {
            // Each listener keeps its own palette entry, so a tap reports that disc's colour and
            // not the loop's last one.
            final int color = BG_COLORS[i];
            bgSwatches[i] = createSwatch(context, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBgColor(color);
                }
            });
        }
        for (int i = 0; i < HIGHLIGHT_COLORS.length; i++) {
            final int color = HIGHLIGHT_COLORS[i];
            highlightSwatches[i] = createSwatch(context, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHighlightColor(color);
                }
            });
        }
        updateSwatches();
    }

    private TextView createLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(14);
        label.setTextColor(0xFF424242);
        label.setGravity(Gravity.CENTER_VERTICAL);
        addView(label);
        return label;
    }

    private View createSwatch(Context context, OnClickListener listener) {
        View swatch = new View(context);
        swatch.setOnClickListener(listener);
        addView(swatch);
        return swatch;
    }

    /** Starts from the group's saved colours. */
    public void setThemeModel(FansGroupModel.Theme theme) {
        this.theme = theme;
        // The saved colours need not be palette entries; when one is not, no disc in its row gets
        // the ring, since updateSwatches matches by exact value.
        currentBgColor = theme.getBgColor();
        currentHighlightColor = theme.getHighlightColor();
        updateSwatches();
    }

    public void setBgColorChangedListener(ResultCallback2<Integer> listener) {
        bgColorListener = listener;
    }

    public void setHighlightColorChangedListener(ResultCallback2<Integer> listener) {
        highlightColorListener = listener;
    }

    private void setBgColor(int color) {
        currentBgColor = color;
        updateSwatches();
        if (bgColorListener != null) {
            bgColorListener.onResult(color);
        }
    }

    private void setHighlightColor(int color) {
        currentHighlightColor = color;
        updateSwatches();
        if (highlightColorListener != null) {
            highlightColorListener.onResult(color);
        }
    }

    public int getCurrentBgColor() {
        return currentBgColor;
    }

    public int getCurrentHighlightColor() {
        return currentHighlightColor;
    }

    /** Whether the picked colours differ from the group's saved ones. */
    public boolean isChanged() {
        // Compares against the saved theme, not against the last pick, so picking a colour and
        // then its saved one again counts as unchanged.
        return theme != null && (currentBgColor != theme.getBgColor() || currentHighlightColor != theme.getHighlightColor());
    }

    /** Goes back to the group's saved colours, and tells the listeners when they differ. */
    public void reset() {
        if (theme == null) {
            return;
        }
        // Each colour is reset on its own, so a listener is called only for the colour that
        // actually moves back.
        if (currentBgColor != theme.getBgColor()) {
            setBgColor(theme.getBgColor());
        }
        if (currentHighlightColor != theme.getHighlightColor()) {
            setHighlightColor(theme.getHighlightColor());
        }
    }

    /** Closes the panel through its page. */
    public void dismiss() {
        if (owner != null) {
            owner.hideEditPanel();
        } else {
            // With no page to ask, the panel just hides itself.
            setVisibility(GONE);
        }
    }

    private void updateSwatches() {
        for (int i = 0; i < bgSwatches.length; i++) {
            bgSwatches[i].setBackgroundDrawable(swatch(BG_COLORS[i], BG_COLORS[i] == currentBgColor));
        }
        for (int i = 0; i < highlightSwatches.length; i++) {
            highlightSwatches[i].setBackgroundDrawable(swatch(HIGHLIGHT_COLORS[i], HIGHLIGHT_COLORS[i] == currentHighlightColor));
        }
    }

    /** A colour disc, ringed when it is the current pick. */
    private static GradientDrawable swatch(int color, boolean current) {
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(color);
        // The current pick gets a 3dp dark ring, every other disc a 1dp light grey one.
        disc.setStroke(LayoutUtil.dp(current ? 3 : 1), current ? 0xFF424242 : 0xFFE5E5E5);
        return disc;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is taken from the spec whatever its mode, and heightMeasureSpec is ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int padding = LayoutUtil.getDefaultPadding();
        int swatchSize = LayoutUtil.dp(32);
        int rowHeight = LayoutUtil.dp(40);
        LayoutUtil.measureExactly(bgLabel, width - padding * 2, rowHeight);
        LayoutUtil.measureExactly(highlightLabel, width - padding * 2, rowHeight);
        for (View swatch : bgSwatches) {
            LayoutUtil.measureExactly(swatch, swatchSize, swatchSize);
        }
        for (View swatch : highlightSwatches) {
            LayoutUtil.measureExactly(swatch, swatchSize, swatchSize);
        }
        // Worked through with padding p, row 40dp and disc 32dp: p + 2 × (72dp + p) + 16dp = 3p +
        // 160dp. onLayout starts at p + 16dp and its second row ends at 2p + 160dp, so exactly one
        // padding stays below.
        int height = padding + (rowHeight + swatchSize + padding) * 2 + LayoutUtil.dp(16);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutUtil.getDefaultPadding();
        int y = padding + LayoutUtil.dp(16);
        y = layoutRow(bgLabel, bgSwatches, y, padding);
        // The highlight row starts one padding below the end of the background row.
        layoutRow(highlightLabel, highlightSwatches, y + padding, padding);
    }

    /** Places a label and its swatches spread across the width; returns the row's bottom. */
    private int layoutRow(TextView label, View[] swatches, int y, int padding) {
        LayoutUtil.layout(label, padding, y);
        y += label.getMeasuredHeight();
        // Every disc was measured to the same size, so the first one gives the size for the row;
        // this relies on the palettes never being empty.
        int swatchSize = swatches[0].getMeasuredWidth();
        // The gaps share the width left after the padding and one disc, so the last disc ends at
        // the right padding. For example, a width of 1080, padding 48, discs 96 and 7 of them give
        // a step of 888 / 6 = 148, so the last disc spans 936 to 1032.
        int step = swatches.length > 1 ? (getMeasuredWidth() - padding * 2 - swatchSize) / (swatches.length - 1) : 0;
        for (int i = 0; i < swatches.length; i++) {
            LayoutUtil.layout(swatches[i], padding + i * step, y);
        }
        return y + swatchSize;
    }
}
