/*
 * Stacks a topic input bar along the bottom of a fixed-height frame, with a chip bar of tips inset
 * above it. showTopicBar collapses the chips and makes the topic bar visible. setChatBarInterface
 * keeps the callback and passes it to the chip bar, so a tapped chip reaches it. Both children are
 * measured first and then placed relative to the frame's bottom edge.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.topic.TopicInputBar;

import unnamed.LayoutUtil;

public class ChatBarLayout2 extends FrameLayout {

    public ChatBarLayout2(Context context) {
        super(context);
        // This is the frame height in pixels, and onMeasure reports it whatever height spec the
        // parent passes.
        height = LayoutUtil.dp(100);
        sidePadding = LayoutUtil.dp(16);
        bottomOffset = LayoutUtil.dp(52);
        tipBar = new ChipBar(context);
        addView(tipBar);
        // Its classify button opens the hot topic panel, whose bar writes to the room.
        topicBar = new TopicInputBar(context, true);
        addView(topicBar);
    }

    public void showTopicBar() {
        // Besides hiding the chips, collapse clears their tips and unpauses the chat room.
        tipBar.collapse();

        topicBar.setVisibility(VISIBLE);
    }

    public void setBottomEnabled(boolean enabled) {

    }

    public void setLocked(boolean locked) {

    }

    public void setChatBarInterface(ChatInputCallback bar) {
        chatBar = bar;
        tipBar.attach(bar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The topic bar gets the parent's specs unchanged, so its own measured height decides
        // where onLayout puts it.
        topicBar.measure(widthMeasureSpec, heightMeasureSpec);

        // The chip bar is inset by sidePadding on each side: with w = 1080 and sidePadding = 48,
        // it is measured at 984.
        LayoutUtil.measureExactly(tipBar, w - sidePadding * 2, 0);

        setMeasuredDimension(w, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int bh = topicBar.getMeasuredHeight();

        // The topic bar is bottom-aligned, with its top at frame height minus its own height.
        LayoutUtil.layoutAt(topicBar, 0, getMeasuredHeight() - bh);
        // The chip bar's bottom edge sits bottomOffset above the frame bottom, whatever the topic
        // bar's height.
        LayoutUtil.layoutAt(tipBar, sidePadding, getMeasuredHeight() - bottomOffset - tipBar.getMeasuredHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    }

    public boolean isTipOpen() {
        // The null check keeps this from failing if it is called before tipBar is assigned.
        return tipBar != null && tipBar.isOpen();
    }

    private int height;
    private int sidePadding;
    private int bottomOffset;

    private ChipBar tipBar;
    private TopicInputBar topicBar;
    private ChatInputCallback chatBar;
}
