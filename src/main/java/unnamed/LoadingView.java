/*
 * Holds the content view at child index 0 with the state layer on top of it, both sized to the
 * full measured area, and setState is the single place that sets their visibility. The content is
 * made INVISIBLE in every state but the content state, while the layer is GONE only there. The
 * icon and message views are built lazily the first time an error or empty state needs them. A tap
 * on the layer reaches the retry listener only in the error state, or in an empty state whose
 * config enables retry.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;

/**
 * A state container for a page's content: it shows the content, or over it a loading spinner, an
 * error with "tap to retry", or an empty state from its {@link EmptyConfig}. It starts in the
 * loading state. The callers' several names for each state change all lead to setState.
 */
public class LoadingView extends ViewGroup {

    private static final int STATE_CONTENT = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_EMPTY = 3;

    private static final String ERROR_TEXT = "加载失败，点击重试";
    private static final String EMPTY_TEXT = "空空如也~";

    private View contentView;
    private final FrameLayout stateLayer;
    private final ProgressBar progressBar;
    private LinearLayout messageBlock;
    private ImageView iconView;
    private TextView messageView;

    private EmptyConfig config = new EmptyConfig();
    private OnClickListener retryListener;
    private int textColor = 0xFF999999;
    /**
     * -1 matches no state until the constructor's setState call; setState never compares with the
     * old value, so every call reapplies all visibilities.
     */
    private int state = -1;

    public LoadingView(Context context) {
        super(context);

        stateLayer = new FrameLayout(context);
        stateLayer.setBackgroundColor(0xFFFFFFFF);
        stateLayer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, an empty state whose config has retryEnabled false swallows the
                // tap, while the error state always passes it on if a listener is set.
                boolean retry = state == STATE_ERROR || (state == STATE_EMPTY && config.retryEnabled);
                if (retry && retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
        // The layer is added first; setContent later inserts the content at index 0, so the layer
        // stays drawn above it.
        addView(stateLayer);

        progressBar = new ProgressBar(context);
        stateLayer.addView(progressBar, new FrameLayout.LayoutParams(LayoutUtil.dp(36), LayoutUtil.dp(36), Gravity.CENTER));

        // progressBar must already exist here, since setState sets its visibility.
        setState(STATE_LOADING);
    }

    // ---- content and configuration

    /** Puts the view in as the content, replacing an earlier one. */
    public void setContent(View view) {
        // Only the earlier content is removed; the state layer stays as the top child.
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        if (view != null) {
            // The view is detached from any old parent first, because Android refuses to add a
            // view that still has a parent.
            LayoutUtil.removeFromParent(view);
            addView(view, 0);
            // New content takes the current state at once, so content set after showContent is
            // visible straight away.
            view.setVisibility(state == STATE_CONTENT ? VISIBLE : INVISIBLE);
        }
    }

    public void setConfig(EmptyConfig config) {
        // A null config falls back to the defaults rather than leaving setState to read a null.
        this.config = config != null ? config : new EmptyConfig();
        if (state == STATE_EMPTY) {
            // The empty state is reapplied so that new text, icon and offset show without another
            // state call.
            setState(STATE_EMPTY);
        }
    }

    public void setOnRetryListener(OnClickListener listener) {
        retryListener = listener;
    }

    /** The layer the spinner, error and empty state are drawn on. */
    public View getLoadingView() {
        return stateLayer;
    }

    /** Builds the empty-state views now rather than on first use. */
    public void enableEmptyView() {
        ensureMessageBlock();
    }

    /** The state layer's background and the colour of its text. */
    public void setColors(int backgroundColor, int foregroundColor) {
        stateLayer.setBackgroundColor(backgroundColor);
        textColor = foregroundColor;
        // messageView stays null until the message block is built; the colour kept in textColor is
        // applied when it is.
        if (messageView != null) {
            messageView.setTextColor(foregroundColor);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The layer's default white is replaced too, so the state layer matches the view's own
        // background.
        stateLayer.setBackgroundColor(color);
    }

    // ---- states

    private void setState(int newState) {
        state = newState;
        if (contentView != null) {
            contentView.setVisibility(newState == STATE_CONTENT ? VISIBLE : INVISIBLE);
        }
        stateLayer.setVisibility(newState == STATE_CONTENT ? GONE : VISIBLE);
        // The spinner only shows in the loading state; error and empty use the message block
        // instead.
        progressBar.setVisibility(newState == STATE_LOADING ? VISIBLE : GONE);
        if (newState == STATE_ERROR) {
            showMessage(ERROR_TEXT, R.drawable.chat_card_photo_reload_icon, 0);
        } else if (newState == STATE_EMPTY) {
            String text = config.getText();
            // A null text falls back to the default empty text, an icon of 0 hides the icon, and
            // the offset moves the block vertically.
            showMessage(text != null ? text : EMPTY_TEXT, config.getIcon(), config.offset);
        } else if (messageBlock != null) {
            messageBlock.setVisibility(GONE);
        }
    }

    public void showLoading() { setState(STATE_LOADING); }

    public void startLoading() { setState(STATE_LOADING); }

    public void showContent() { setState(STATE_CONTENT); }

    public void hideLoading() { setState(STATE_CONTENT); }

    public void stopLoading() { setState(STATE_CONTENT); }

    public void hide() { setState(STATE_CONTENT); }

    public void reset() { setState(STATE_LOADING); }

    public void showError() { setState(STATE_ERROR); }

    /** Loading while true, else the content. */
    public void setLoading(boolean loading) {
        setState(loading ? STATE_LOADING : STATE_CONTENT);
    }

    /** While a list loads: the spinner for its first page, the content (with its own footer) after. */
    public void updateLoading(boolean firstPage) {
        setState(firstPage ? STATE_LOADING : STATE_CONTENT);
    }

    /** The load finished; the content shows, guessed results included. */
    public void showLoaded(boolean guessed) {
        setState(STATE_CONTENT);
    }

    /** The empty state when empty, else the content. */
    public void setEmpty(boolean empty) {
        setState(empty ? STATE_EMPTY : STATE_CONTENT);
    }

    public void showEmpty(boolean empty) { setEmpty(empty); }

    public void setEmptyState(boolean empty) { setEmpty(empty); }

    public void showNoData(boolean empty) { setEmpty(empty); }

    /**
     * Unlike showContent(), this overload shows the empty state when empty is true.
     */
    public void showContent(boolean empty) { setEmpty(empty); }

    /**
     * Unlike hideLoading(), this overload can end in the empty state rather than always showing
     * the content.
     */
    public void hideLoading(boolean empty) { setEmpty(empty); }

    private void ensureMessageBlock() {
        // Built only once; later calls reuse the same views and only change their text, icon and
        // offset.
        if (messageBlock != null) {
            return;
        }
        messageBlock = new LinearLayout(getContext());
        messageBlock.setOrientation(LinearLayout.VERTICAL);
        messageBlock.setGravity(Gravity.CENTER_HORIZONTAL);

        iconView = new ImageView(getContext());
        messageBlock.addView(iconView, new LinearLayout.LayoutParams(LayoutUtil.dp(120), LayoutUtil.dp(120)));

        messageView = new TextView(getContext());
        messageView.setTextSize(14);
        messageView.setTextColor(textColor);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, LayoutUtil.dp(12), 0, 0);
        messageBlock.addView(messageView);

        // Hidden on creation, so enableEmptyView alone shows nothing until an error or empty state
        // calls showMessage.
        messageBlock.setVisibility(GONE);
        stateLayer.addView(messageBlock, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void showMessage(String text, int iconRes, int offset) {
        ensureMessageBlock();
        // A resource id of 0 means no icon: the image view is hidden and the text stays centred
        // alone.
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }
        messageView.setText(text);
        // Null or empty text hides the text view, leaving just the icon.
        messageView.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        // translationY shifts the centred block in pixels without a new layout, and is reset to 0
        // for the error state.
        messageBlock.setTranslationY(offset);
        messageBlock.setVisibility(VISIBLE);
    }

    // ---- measuring and placing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's mode is ignored and its size taken as is, so under wrap_content the view
        // fills the parent's offered maximum.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (contentView != null) {
            LayoutUtil.measureExactly(contentView, width, height);
        }
        LayoutUtil.measureExactly(stateLayer, width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children are placed at the top-left corner with the same size, so the layer covers
        // the content exactly.
        if (contentView != null) {
            LayoutUtil.layout(contentView, 0, 0);
        }
        LayoutUtil.layout(stateLayer, 0, 0);
    }
}
