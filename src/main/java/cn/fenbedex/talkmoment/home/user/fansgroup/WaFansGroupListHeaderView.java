/*
 * Section title row for FansGroupListRecycleView: 40 dp high, with a bold 15 sp title taken from
 * the model's title, 4 dp from the left edge and centred vertically.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import unnamed.LayoutUtil;

public class WaFansGroupListHeaderView extends WaBaseRecycleItem<FansGroupModel> {

    private TextView mTitle;

    public WaFansGroupListHeaderView(Context context) {
        super(context);

        mTitle = new TextView(context);
        mTitle.setTextColor(0xff424242);
        mTitle.setTextSize(15);
        mTitle.getPaint().setFakeBoldText(true);
        addView(mTitle);
    }

    @Override
    protected void onModelChanged(FansGroupModel fansGroupModel) {
        setData(fansGroupModel.title);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) MeasureSpec.getSize(widthMeasureSpec);
        int h =LayoutUtil.dp(40);

        // Spec 0 measures the title at its natural size, with no limit from the row's width.
        mTitle.measure(0, 0);
        setMeasuredDimension(w, h);
    }

    public void setData(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int titleL =LayoutUtil.dp(4);
        // Vertical centring: a 120 px row with a 45 px title puts the title's top at (120 − 45) /
        // 2 = 37.
        int titleT = (getMeasuredHeight() - mTitle.getMeasuredHeight()) / 2;
        LayoutUtil.setPosition(mTitle,titleL,titleT);

    }

}
