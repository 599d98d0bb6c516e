package cn.fenbedex.talkmoment.framework.yang.recycleview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;

import unnamed.LayoutUtil;

/**
 * The "load more" row at the end of a list. When it comes into view while idle or loading, or is
 * tapped after an error, it asks its listener for more and shows that it is loading; the list then
 * tells it whether loading failed or nothing more is left.
 */
public class RecycleFooterView extends FrameLayout {

    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_MORE = 3;
    private static final int STATE_EMPTY = 4;

    private final TextView textView;
    private final boolean horizontal;
    private FlowActions.ActionListener actionListener;
    private int state = STATE_IDLE;
    private String hintText = "加载更多";

    public RecycleFooterView(Context context) {
        this(context, false);
    }

    /** A horizontal footer closes a sideways list: narrow, and only as tall as its row. */
    public RecycleFooterView(Context context, boolean horizontal) {
        super(context);
        this.horizontal = horizontal;
        textView = new TextView(context);
        textView.setTextSize(13);
        textView.setTextColor(0xFF999999);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_ERROR || state == STATE_IDLE) {
                    requestMore();
                }
            }
        });
        updateText();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (horizontal) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(LayoutUtil.dp(48), MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(LayoutUtil.dp(48), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolled into view: load the next page unless done. A footer the list left loading (more
        // to come) asks again; the owner drops the ask while its request is still out.
        if (state == STATE_IDLE || state == STATE_LOADING) {
            requestMore();
        }
    }

    private void requestMore() {
        if (actionListener == null) {
            return;
        }
        setState(STATE_LOADING);
        actionListener.onAction();
    }

    public void setActionInterface(FlowActions.ActionListener listener) {
        actionListener = listener;
    }

    public void setHintText(String text) {
        hintText = text;
        updateText();
    }

    private void setState(int newState) {
        state = newState;
        updateText();
    }

    private void updateText() {
        switch (state) {
            case STATE_LOADING:
                textView.setText(horizontal ? hintText : "加载中...");
                break;
            case STATE_ERROR:
                textView.setText("加载失败，点击重试");
                break;
            case STATE_NO_MORE:
                textView.setText(horizontal ? "" : "没有更多了");
                break;
            case STATE_EMPTY:
                textView.setText("暂无内容");
                break;
            default:
                textView.setText(hintText);
                break;
        }
    }

    public void showLoading() {
        setVisibility(VISIBLE);
        setState(STATE_LOADING);
    }

    /** Loading ended with more to come: the next scroll to the end loads again. */
    public void hideLoading() {
        setState(STATE_IDLE);
    }

    public void showLoadFinished() {
        setState(STATE_IDLE);
    }

    public void showError() {
        setVisibility(VISIBLE);
        setState(STATE_ERROR);
    }

    public void showLoadFailed() {
        showError();
    }

    public void showNoMore() {
        setState(STATE_NO_MORE);
    }

    public void setNoMore() {
        showNoMore();
    }

    public void showEnd() {
        showNoMore();
    }

    public void showNoMoreData() {
        showNoMore();
    }

    public void showEmpty() {
        setState(STATE_EMPTY);
    }

    /** Back to idle, so the footer loads again when it shows. */
    public void reset() {
        setVisibility(VISIBLE);
        setState(STATE_IDLE);
    }

    public void resetState() {
        reset();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
