/*
 * Hosts a single-line search field in a white bar whose measured height is the top inset plus 52
 * dp, with the field 36 dp tall inside it. Callers set the hint, attach text watchers, read the
 * text and move focus through this view. The field is given the bar's width less the default
 * padding on each side and is centred vertically in the 52 dp band below the inset.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import unnamed.LayoutUtil;

/**
 * A search field at the top of a page, below the status bar: a rounded grey box with a hint.
 */
public class SearchBarView extends FrameLayout {

    private final EditText input;
    /**
     * The band the field sits in, not counting the top inset. onMeasure adds the inset to it, so
     * the band always starts below the inset.
     */
    private final int barHeight = LayoutUtil.dp(52);

    public SearchBarView(Context context) {
        super(context);
        setBackgroundColor(0xFFFFFFFF);
        input = new EditText(context);
        input.setSingleLine();
        input.setTextSize(14);
        input.setTextColor(0xFF222222);
        input.setHintTextColor(0xFFB0B0B0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        // This only puts a search key on the keyboard. SearchPage searches on text changes, not on
        // this key.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(LayoutUtil.dp(12), 0, LayoutUtil.dp(12), 0);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFFF2F2F2);
        box.setCornerRadius(LayoutUtil.dp(18));
        input.setBackgroundDrawable(box);
        addView(input);
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    public void addTextWatcher(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return input.getText();
    }

    /** Puts the cursor in the field. */
    public void focus() {
        input.requestFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int padding = LayoutUtil.getDefaultPadding();
        // Math.max keeps the width from going negative. For example, a 20 px bar with 16 px
        // padding gives the field 0 px instead of -12.
        LayoutUtil.measureExactly(input, Math.max(0, width - padding * 2), LayoutUtil.dp(36));
        // The height spec is ignored, so the bar always takes the inset plus 52 dp.
        setMeasuredDimension(width, LayoutUtil.getTopInset() + barHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With a 36 dp field, (52 - 36) / 2 puts its top 8 dp below the inset.
        LayoutUtil.layout(input, LayoutUtil.getDefaultPadding(),
                LayoutUtil.getTopInset() + (barHeight - input.getMeasuredHeight()) / 2);
    }
}
