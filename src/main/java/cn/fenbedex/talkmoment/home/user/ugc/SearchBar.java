/*
 * Wraps one EditText and debounces its text into a callback: each edit reposts one shared Runnable
 * on the view's message queue, and the keyboard's search key runs it at once. The Runnable reads
 * the field when it runs, so the listener always gets the latest input rather than the text of the
 * edit that posted it.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.fenbedex.corelib.core.ResultCallback2;

import unnamed.LayoutUtil;

/**
 * A rounded search field. The listener gets the text 300 ms after typing pauses, and at once on
 * the keyboard's search key.
 */
public class SearchBar extends ViewGroup {

    private static final long DELAY = 300;

    private final EditText input;
    private final ResultCallback2<String> listener;
    /**
     * A single shared instance, so removeCallbacks can cancel the pending run before a new one is
     * posted.
     */
    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            listener.onResult(getText());
        }
    };

    public SearchBar(Context context, ResultCallback2<String> listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(0xffffffff);

        input = new EditText(context);
        input.setTextSize(14);
        input.setSingleLine();
        input.setHint("搜索");
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(LayoutUtil.dp(12), 0, LayoutUtil.dp(12), 0);
        LayoutUtil.setRoundBackground(input, 0xfff1f3f5, LayoutUtil.dp(16));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling first keeps at most one search pending: typing a, b and c 100 ms
                // apart fires once, 300 ms after c, with the text abc.
                removeCallbacks(search);
                postDelayed(search, DELAY);
            }
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            // Other editor actions return false and keep their default handling.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            // The pending delayed search is dropped so the same text is not reported twice.
            removeCallbacks(search);
            search.run();
            return true;
        });
        addView(input);
    }

    public String getText() {
        return input.getText().toString();
    }

    public void setHint(String hint) {
        input.setHint(hint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int padding = LayoutUtil.dp(12);
        // The field is 32 dp high and sits 12 dp in from each side; the bar adds 8 dp above and
        // below, 48 dp high in all.
        LayoutUtil.measureExactly(input, width - 2 * padding, LayoutUtil.dp(32));
        setMeasuredDimension(width, LayoutUtil.dp(32) + 2 * LayoutUtil.dp(8));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(input, LayoutUtil.dp(12), LayoutUtil.dp(8));
    }
}
