/*
 * Shows one centered line of status text (loading, empty, retry, login limit or any custom text)
 * and reports taps to a listener as retry requests. showRetry is the only method that makes the
 * text tappable. showEmpty, clearText, setStateText and showLoginLimit turn taps off, and the
 * other setters leave that setting as it was. onMeasure picks the height from the text on screen,
 * so changing the text can change the view's size. currentStateText holds the text that
 * showCurrentState restores; it starts as the loading text and resetCurrentState sets it back to
 * that.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.ColorUtils;

import unnamed.LayoutUtil;

public class FlowStateView extends FrameLayout implements FlowActions {

    private TextView textView;
    private FlowActions.ActionListener actionListener;

    private String emptyText = "~我是有底线的~";
    private String loadingText = "正在加载中...";
    private String currentStateText = loadingText;

    private int height;

    public FlowStateView(@NonNull Context context) {
        super(context);

        textView = new TextView(context);
        textView.setText(loadingText);
        textView.setGravity(Gravity.CENTER);
        // Setting a click listener also makes the TextView clickable, so the initial loading text
        // triggers onRetry until some method turns taps off.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that come before setActionInterface is called are dropped.
                if (actionListener != null) {
                    actionListener.onRetry();
                }
            }
        });
        addView(textView);
    }

    public void applyTextColor(int color, int commonTextColor) {
        textView.setTextColor(ColorUtils.getColor(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only this one exact text gets a tall 180dp slot; every other text, the empty string
        // included, gets 48dp.
        if (textView.getText().toString().equals("期待神评出现～")){
            height = LayoutUtil.dpToPx(180);
        }else {
            height = LayoutUtil.dpToPx(48);
        }
        LayoutUtil.measureExactly(textView, widthSize, height);
        setMeasuredDimension(widthSize, height);
    }

    public void showCurrentState() {
        textView.setText(currentStateText);

    }

    public void showRetry() {
        textView.setText("点击重试");
        textView.setClickable(true);
    }

    public void showEmpty() {
        textView.setText(emptyText);
        textView.setClickable(false);
    }

    public void clearText(){
        textView.setText("");
        textView.setClickable(false);
    }

    public void setStateText(String text){
        textView.setText(text);
        // Asks for a new layout so that onMeasure can choose again between 48dp and 180dp for the
        // new text.
        textView.requestLayout();
        textView.setClickable(false);
    }


    public void showLoginLimit() {
        textView.setText("未登录最多查看10条，登录可查看更多");
        textView.setClickable(false);
    }

    public void setActionInterface(ActionListener actionInterface) {
        this.actionListener = actionInterface;
    }

    public void setEmptyText(String text) {
        emptyText = text;
        textView.setText(emptyText);
    }

    /**
     * Also changes what showCurrentState shows on its later calls.
     */
    public void setCurrentStateText(String text) {
        currentStateText = text;
        textView.setText(currentStateText);

    }

    public void resetCurrentState() {
        setCurrentStateText(loadingText);
    }
}
