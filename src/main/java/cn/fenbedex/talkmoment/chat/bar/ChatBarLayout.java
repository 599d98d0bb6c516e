/*
 * Bottom chat bar container that builds the channel selector, a chip row, a ChatBar input, a send
 * TipView, a show-input IconButton, a 1dp-wide moreButton, a placeholder and a divider as
 * children. setTipShow, setInputVisible and setIsInStory each switch visibility for a group of
 * these views. onLayout arranges them differently for the TALKMOMENT and TALKFOREVER version
 * types. animateCollapse drives slideOffset, which sets both the channel selector's measured
 * height and its position, and every animation frame requests a new layout. setChatBarInterface
 * passes one callback on to both the input bar and the chip row.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.chat.ChatInputCallback;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;
import cn.fenbedex.talkmoment.chat.chatroom.ChatRoomController;
import cn.fenbedex.talkmoment.chat.chatroom.RoomInfo;
import cn.fenbedex.talkmoment.home.WaChannelSelectView;
import cn.fenbedex.talkmoment.widget.TipView;

import unnamed.AppEnvironment;
import unnamed.IconButton;
import unnamed.LayoutUtil;

public class ChatBarLayout extends FrameLayout {
    public ChatBar inputBar;

    public ChatBarListener tipBar;

    private View moreButton;
    private View tipView;
    private View placeholder;
    private View dividerView;
    private TipView sendButton;
    private IconButton showInputButton;

    private ChatInputCallback chatListener;
    private int barHeight;
    private int buttonSize;
    private int buttonSpacing;
    private boolean inputVisible;
    public int slideDistance;

    public ChatBarLayout(Context context) {
        super(context);
        // These sizes are fixed in dp when the view is constructed; slideDistance is where the
        // collapse animation starts.
        barHeight = LayoutUtil.dp(48);
        buttonSize = LayoutUtil.dp(40);
        buttonSpacing = LayoutUtil.dp(8);
        slideDistance = LayoutUtil.dp(64);

        channelSelectView = new WaChannelSelectView(context);
        channelSelectView.setChannelSelectedListener(new WaChannelSelectView.ChannelSelectListener() {
            @Override
            public void onChatRoomSelected(RoomInfo roomInfo) {
                // The next message tells the bots the room changed.
                ChatRoomController.getInstance().setCurrentRoomName(roomInfo.getName());
            }

            @Override
            public void onAvatarClicked(ChatBot bot) {
                // Tapping a bot avatar opens input with that bot already mentioned.
                showMessage(bot);
            }
        });
        addView(channelSelectView);

        ChipBar chips = new ChipBar(context);
        // The same ChipBar instance is held as the listener interface (tipBar) and as the view
        // (tipView).
        tipBar = chips;
        tipView = chips;
        addView(tipView);

        inputBar = new ChatBar(context, 2);
        addView(inputBar);
        sendButton = new TipView(context);
        addView(sendButton);
        showInputButton = new IconButton(context);
        addView(showInputButton);
        moreButton = new View(context);
        addView(moreButton);
        placeholder = new View(context);
        addView(placeholder);
        dividerView = new View(context);
        // ARGB colour: black with alpha 0x19, giving a faint line.
        dividerView.setBackgroundColor(0x19000000);
        addView(dividerView);
    }

    public void setTipShow(boolean isShow) {


        // Switches the four tip-row views together; the input bar's visibility is not changed
        // here.
        if (isShow) {
            showInputButton.setVisibility(VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(VISIBLE);
            tipView.setVisibility(VISIBLE);
        } else {
            showInputButton.setVisibility(GONE);
            sendButton.setVisibility(View.GONE);
            moreButton.setVisibility(GONE);
            tipView.setVisibility(GONE);
        }

    }

    public void showMessage(ChatBot chatBot) {
        // Hides the tip row first, then starts input on inputBar and inserts the mention into it.
        setTipShow(false);
        inputBar.startVoiceInput();
        inputBar.insertMention(chatBot);
    }

    public int getBarHeight() {
        return barHeight;
    }

    public void setChatBarInterface(ChatInputCallback chatBarInterface) {
        this.chatListener = chatBarInterface;
        inputBar.setChatBarInterface(chatListener);

        // The callback reaches the chip row only if tipBar is set.
        if (tipBar != null) {
            tipBar.attach(chatListener);
        }
    }

    public ChatBarListener getTipBarInterface() {
        return tipBar;
    }

    public void setInputVisible(boolean visible) {
        // In the TALKFOREVER version this method does nothing, and inputVisible is not updated.
        if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKFOREVER) {
            return;
        }
        inputVisible = visible;

        if (visible) {
            setVisibility(VISIBLE);
            tipView.setVisibility(GONE);
            inputBar.setVisibility(VISIBLE);
            showInputButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);
        } else {
            // Hides the whole layout but still sets the children to the tip-row state, and stops
            // any voice recording on the input bar.
            setVisibility(GONE);
            tipView.setVisibility(VISIBLE);
            inputBar.setVisibility(GONE);
            showInputButton.setVisibility(VISIBLE);
            moreButton.setVisibility(VISIBLE);

            sendButton.setVisibility(View.VISIBLE);

            inputBar.hideVoiceRecord();
        }


    }

    /**
     * Returns true only when a collapse was started, telling the caller whether the request was
     * handled.
     */
    public boolean tryCollapse() {
        if (expanded) {
            animateCollapse();
            return true;
        }
        return false;
    }

    private boolean expanded;

    private float slideOffset;

    /**
     * expanded is cleared at once, and slideOffset moves from slideDistance to 0 over 300 ms. Each
     * frame calls requestLayout so onMeasure and onLayout read the new offset.
     */
    public void animateCollapse() {
        expanded = false;
        ValueAnimator animator = ValueAnimator.ofFloat(slideDistance, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideOffset = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });

        animator.start();
    }

    public void collapseIfExpanded() {
        if (expanded) {
            animateCollapse();
        }
    }

    private boolean inStory;

    public void setIsInStory(boolean inStory) {
        this.inStory = inStory;
        // The chip row is enabled only while in a story; onMeasure also widens tipView to full
        // width in that state.
        tipBar.setEnabled(this.inStory);

        if (this.inStory) {
            sendButton.setVisibility(GONE);
            showInputButton.setVisibility(GONE);
            moreButton.setVisibility(GONE);

        } else {
            sendButton.setVisibility(VISIBLE);
            showInputButton.setVisibility(VISIBLE);
            moreButton.setVisibility(VISIBLE);

        }

        requestLayout();
    }

    public int getShadowHeight() {
        return 0;
    }

    public void setChatSpeedViewImg(String url) {
    }

    public WaChannelSelectView channelSelectView;

    public View getShowInputButton() {
        return showInputButton;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size of the width spec is used; its mode is ignored.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        if (inputBar.isRecording()) {
            height = inputBar.getMeasuredHeight();
        }

        LayoutUtil.measure(inputBar, size, barHeight);
        // The selector's height follows slideOffset, truncated to int, and reaches 0 when the
        // collapse finishes.
        LayoutUtil.measure(channelSelectView, size, (int) slideOffset);
        LayoutUtil.measure(sendButton, buttonSize, buttonSize);
        LayoutUtil.measure(showInputButton, buttonSize, buttonSize);
        if (tipView != null) {
            // Leaves room for two buttons plus one gap. At density 3 with a width of 1080px: 1080
            // - 2·120 - 24 = 816px.
            int width = size - buttonSize * 2 - buttonSpacing;
            if (inStory || AppEnvironment.getInstance().isTalkForever()) {
                width = size;
            }
            LayoutUtil.measure(tipView, width, barHeight);
        }

        LayoutUtil.measure(placeholder, size, height);
        LayoutUtil.measure(dividerView, size, ViewLayoutUtils.dipToPx(getContext(), 1));
        // moreButton is a 1dp-wide strip as tall as the bar.
        LayoutUtil.measure(moreButton, ViewLayoutUtils.dipToPx(getContext(), 1), barHeight);

        setMeasuredDimension(size, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKMOMENT) {
            // The input bar is aligned to the bottom edge.
            int y = getMeasuredHeight() - inputBar.getMeasuredHeight();
            LayoutUtil.layout(inputBar, 0, y);

            if (tipView != null) {
                LayoutUtil.layout(tipView, 0, 0);
            }
            // The send button is right-aligned and centred in the bar height, e.g. (144 - 120) / 2
            // = 12px at density 3.
            LayoutUtil.layout(sendButton, getMeasuredWidth() - sendButton.getMeasuredWidth(), (barHeight - sendButton.getMeasuredHeight()) / 2);

            // Reads sendButton.getLeft, so the send button must be laid out first.
            LayoutUtil.layout(showInputButton, sendButton.getLeft() - showInputButton.getMeasuredWidth() - buttonSpacing, (barHeight - showInputButton.getMeasuredHeight()) / 2);

            // The 1dp strip sits on the left edge of the show-input button.
            LayoutUtil.layout(moreButton, showInputButton.getLeft(), 0);
        } else if (AppEnvironment.getInstance().getVersionType() == AppEnvironment.VERSION_TALKFOREVER) {
            // The channel selector sits at the bottom, the input bar directly above it
            int y = getMeasuredHeight() - (int) slideOffset;
            LayoutUtil.layout(channelSelectView, 0, y);

            // The input bar is stacked directly on top of the selector's current top edge.
            y -= inputBar.getMeasuredHeight();
            LayoutUtil.layout(inputBar, 0, y);
            LayoutUtil.layout(sendButton, getMeasuredWidth() - sendButton.getMeasuredWidth(), (barHeight - sendButton.getMeasuredHeight()) / 2);

            LayoutUtil.layout(showInputButton, sendButton.getLeft() - showInputButton.getMeasuredWidth() - buttonSpacing, (barHeight - showInputButton.getMeasuredHeight()) / 2);

            LayoutUtil.layout(moreButton, showInputButton.getLeft(), 0);
        }
        // Runs for every version type; other version types position only these two views.
        LayoutUtil.layout(dividerView, 0, 0);
        LayoutUtil.layout(placeholder, 0, 0);
    }


    public void setText(String text) {
        // Input is started before the text is set.
        inputBar.startVoiceInput();
        inputBar.setText(text);
    }
}
