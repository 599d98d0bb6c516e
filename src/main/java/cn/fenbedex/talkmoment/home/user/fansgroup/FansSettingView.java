/*
 * Builds one 42dp settings row in one of two styles chosen by mode. Mode 0 is a highlighted pink
 * row with a prompt and a switch. Mode 1 is a blue row whose text and arrow are centred together.
 * Measure, layout and setUnauditNum all branch on the same mode, and each measure and layout
 * method touches only the views built by the matching init method.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.widget.HighlightView;
import unnamed.ViewUtils;

public class FansSettingView extends FrameLayout {
    private HighlightView bgView;
    private TextView titleView;
    private Switch switchView;
    private ImageView arrowView;

    private final int itemHeight = ViewUtils.dpToPx(42);
    /**
     * The last count passed to setUnauditNum; it is stored only for mode 1.
     */
    private int unauditNum = 0;

    // mode 0: text with a switch, mode 1: centered text with an arrow
    public FansSettingView(@NonNull Context context, int mode) {
        super(context);
        this.mode = mode;

        // Any other mode creates no child views.
        if (this.mode == 0) {
            initSwitchRow();
        } else if (this.mode == 1) {
            initArrowRow();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The background always fills the full width and is exactly itemHeight tall.
        bgView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY));
        if (this.mode == 0) {
            measureSwitchRow();
        } else if (this.mode == 1) {
            measureArrowRow();
        }
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewUtils.layoutView(bgView, 0, 0);
        if (this.mode == 0) {
            layoutSwitchRow();
        } else if (this.mode == 1) {
            layoutArrowRow();
        }

    }

    private void measureSwitchRow() {
        // A spec of 0 is UNSPECIFIED, so the title and switch take their natural size.
        titleView.measure(0, 0);
        switchView.measure(0, 0);
    }

    private void layoutSwitchRow() {
        // The title sits 16dp from the left and the switch 16dp from the right, both vertically
        // centred.
        ViewUtils.layoutView(titleView, ViewUtils.dpToPx(16), (getMeasuredHeight() - titleView.getMeasuredHeight()) / 2);
        ViewUtils.layoutView(switchView, getMeasuredWidth() - ViewUtils.dpToPx(16) - switchView.getMeasuredWidth(), (getMeasuredHeight() - switchView.getMeasuredHeight()) / 2);
    }

    private void measureArrowRow() {
        titleView.measure(0, 0);
        ViewUtils.measureView(arrowView, ViewUtils.dpToPx(10), ViewUtils.dpToPx(10));
    }

    private void layoutArrowRow() {
        // Combined width of the title, the 2dp gap and the arrow, used to centre the pair.
        // Example: a 100dp title and a 10dp arrow in a 300dp row make a 112dp group, so the title
        // starts at 94dp.
        int arrowWidth = titleView.getMeasuredWidth() + arrowView.getMeasuredWidth() + ViewUtils.dpToPx(2);
        ViewUtils.layoutView(titleView, (getMeasuredWidth() - arrowWidth) / 2, (getMeasuredHeight() - titleView.getMeasuredHeight()) / 2);
        ViewUtils.layoutView(arrowView, titleView.getRight() + ViewUtils.dpToPx(2), (getMeasuredHeight() - arrowView.getMeasuredHeight()) / 2);
    }

    private int mode;

    private void initSwitchRow() {
        bgView = new HighlightView(getContext(), true);
        bgView.setBackgroundColor(0xffff1e5b);
        bgView.setHighLightColor(0xffff5b10);
        addView(bgView);

        titleView = new TextView(getContext());
        titleView.setTextSize(14);
        titleView.setTextColor(0xffffffff);
        titleView.setText("接收该圈子的新内容推送");
        addView(titleView);

        // The root of the inflated layout must be a Switch, because it is cast directly.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.switch_view, null);
        switchView = (Switch) view;
        addView(switchView);
    }

    private void initArrowRow() {
        bgView = new HighlightView(getContext(), false);
        bgView.setBackgroundColor(0xff00a6e5);
        addView(bgView);

        titleView = new TextView(getContext());
        titleView.setTextSize(14);
        titleView.setTextColor(0xffffffff);
        // Stays empty until setUnauditNum fills it.
        titleView.setText("");
        addView(titleView);

        arrowView = new ImageView(getContext());
        arrowView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowView.setImageResource(R.mipmap.setting_arrow);
        addView(arrowView);
    }

    public void setUnauditNum(int unauditNum) {
        // Only a mode-1 row shows the count. Counts above 999 are shown as "999+": 1500 shows
        // "999+", while 42 shows 42.
        if (this.mode == 1) {
            this.unauditNum = unauditNum;
            String unauditNumString = "你有";
            if (this.unauditNum > 999) {
                unauditNumString += "999+";
            } else {
                unauditNumString += String.valueOf(this.unauditNum);
            }
            unauditNumString += "条帖子正在等待管理员挑选";

            titleView.setText(unauditNumString);
        }
    }

    /**
     * switchView exists only in mode 0, so this method and the two after it need a switch row.
     */
    public void setOnSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

}
