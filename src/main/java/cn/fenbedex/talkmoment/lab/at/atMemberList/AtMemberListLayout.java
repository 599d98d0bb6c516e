/*
 * Sizes a title bar to a fixed 64dp height and a member list to the height left below it, both
 * spanning the full width the parent offers.
 */
package cn.fenbedex.talkmoment.lab.at.atMemberList;

import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import com.tencent.open.yyb.TitleBar;

import unnamed.ViewUtils;

public class AtMemberListLayout extends ViewGroup {

    private TitleBar titleBar;
    private WaRecycleView<AtMember> memberList;



    protected AtMemberListLayout() {
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int allH = MeasureSpec.getSize(heightMeasureSpec);
        int allW = MeasureSpec.getSize(widthMeasureSpec);

        ViewUtils.measureExactly(titleBar, allW, ViewUtils.dipToPx(64));
        // The list's height depends on the title bar's measured height, so the title bar must be
        // measured first; at 2px per dp, a 1000px-tall layout gives 1000 - 40 - 128 = 832px to the
        // list.
        ViewUtils.measureExactly(memberList, allW, allH - ViewUtils.dipToPx(20) - titleBar.getMeasuredHeight());

        setMeasuredDimension(allW,allH);


    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }
}
