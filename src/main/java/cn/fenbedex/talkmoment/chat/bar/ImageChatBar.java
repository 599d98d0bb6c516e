/*
 * Chat item whose content is one image, loaded from the "src" field of the message text parsed as
 * JSON. ImageContent sizes the image to an avatarSize square pinned at the top-left. It reports
 * iconSize more width and sideMargin more height than the image, so blank space is left to the
 * right and below. When "src" cannot be read, bindModel clears the image and loads nothing.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.R;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;

public class ImageChatBar extends ChatBarItem {

    class ImageContent extends FrameLayout {

        public ImageContent(@NonNull Context context) {
            super(context);

            image = new ImageView(context);
            addView(image);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutUtil.measureExactly(image, avatarSize, avatarSize);

            // The extra width and height are empty, because only the image is laid out, at 0,0.
            setMeasuredDimension(avatarSize + iconSize, avatarSize + sideMargin);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            LayoutUtil.layoutAt(image, 0, 0);
        }

        int avatarSize = LayoutUtil.getDimen(R.dimen.chat_image_bar_size);
        int sideMargin = LayoutUtil.getDimen(R.dimen.chat_item_side_margin);

        ImageView image;
    }

    public ImageChatBar(@NonNull Context context, OnItemClickListener listener) {
        super(context, listener);
        // The base class shows this view through getContent.
        contentView = new ImageContent(context);
    }

    @Override
    protected void bindModel(ChatMessage message) {
        String source = null;
        try {
            JSONObject json = new JSONObject(message.text);
            // getString throws when "src" is missing, which leaves source null.
            source = json.getString("src");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Clears any image from an earlier bind, so a message without a source shows nothing.
        if (source == null) {
            contentView.image.setImageDrawable(null);
            return;
        }

        // Caches on disk and center-crops so the image fills the square.
        RequestOptions options = new RequestOptions().diskCacheStrategy(ImageOptions.DISK_CACHE).centerCrop();

        ImageLoader.with(getContext())
                .load(source).apply(options).into(contentView.image);
    }

    @Override
    protected View getContent() {
        return contentView;
    }

    ImageContent contentView;
}
