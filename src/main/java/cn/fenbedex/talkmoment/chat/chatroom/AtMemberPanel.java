/*
 * Stacks a header above a list of AtMember rows, and the panel fills the full size it is given.
 * onMeasure sizes both children, then onLayout places them using those measured heights.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.lab.at.atMemberList.AtMember;
import cn.fenbedex.talkmoment.widget.HeaderView;

import unnamed.LayoutUtils;

public class AtMemberPanel extends ViewGroup {
    private HeaderView header;
    private WaRecycleView<AtMember> memberList;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutUtils.measure(header, width, LayoutUtils.dp2px(64));
        // The list gets the height left after the header and a 20dp gap. For example, a 600px
        // panel with a 64px header at density 1 leaves 600 - 20 - 64 = 516px.
        LayoutUtils.measure(memberList, width, height - LayoutUtils.dp2px(20) - header.getMeasuredHeight());

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtils.layout(header, 0, 0);
        // Placed directly under the header, at the header's height as measured in the last
        // onMeasure pass.
        LayoutUtils.layout(memberList, 0, header.getMeasuredHeight() + 0);
    }

    protected AtMemberPanel() {
        super(null);
    }
}
