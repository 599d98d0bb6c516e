/*
 * Abstract row item for the chat bar that stacks a subclass-supplied content view under an overlay
 * icon and binds it to one ChatMessage. Clicking the row reports whatever model is bound at that
 * moment. setModel has to run before measuring and layout produce anything, because onMeasure and
 * onLayout return early while content is null.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.talkmoment.R;

import unnamed.LayoutUtil;

public abstract class ChatBarItem extends FrameLayout {
    /**
     * Replaced on every setModel call with a new view from getContent.
     */
    View content;
    /**
     * Read by the click listener when the click happens, so a later setModel changes what is
     * reported.
     */
    ChatMessage model;

    ImageView icon;
    int iconSize = LayoutUtil.getDimensionPixelSize(R.dimen.chat_selection_icon_size);

    public ChatBarItem(@NonNull Context context, final OnItemClickListener listener) {
        super(context);

        icon = new ImageView(context);
        addView(icon);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(model);
                }
            }
        });
    }

    public void setModel(ChatMessage model) {
        // Removes the previous content before adding the new one; the indexOfChild check skips
        // removal if it is no longer a child.
        if (content != null && indexOfChild(content) != -1) {
            removeView(content);
        }

        content = getContent();
        // Index 0 puts the content behind the icon, since FrameLayout draws later children on top.
        addView(content, 0);

        // The check compares references, so bindModel runs only when a different ChatMessage
        // instance is passed.
        if (model != this.model) {
            this.model = model;
            bindModel(model);
        }

        // model is dereferenced here, so a null model throws.
        if (model.normal) {
            icon.setImageDrawable(null);
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
    }

    protected abstract View getContent();

    protected abstract void bindModel(ChatMessage model);

    public interface OnItemClickListener {
        void onItemClick(ChatMessage item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (content == null) {
            return;
        }

        LayoutUtil.measure(icon, iconSize, iconSize);

        // A height spec of 0 is UNSPECIFIED mode, so the content chooses its own height within the
        // given width.
        content.measure(widthMeasureSpec, 0);
        // Example: content 30px tall and icon 40px gives a row height of 40px.
        int height = Math.max(content.getMeasuredHeight(), icon.getMeasuredHeight());

        setMeasuredDimension(content.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (content == null) {
            return;
        }

        if (model.normal) {
            // Pins the icon to the bottom-right corner, and only for normal messages.
            LayoutUtil.layout(icon, getMeasuredWidth() - iconSize, getMeasuredHeight() - iconSize);
        }

        // Centres the content vertically, e.g. a row 40px tall with content 30px tall places it at
        // top 5.
        LayoutUtil.layout(content, 0, (getMeasuredHeight() - content.getMeasuredHeight()) / 2);
    }
}
