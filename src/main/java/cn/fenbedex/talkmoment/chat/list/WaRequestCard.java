/*
 * Shows the user's own sent text as a chat bubble. setModel takes the card data, uses the message
 * text when the data is a JSON chat message and the raw string otherwise, and passes it to the
 * inner RequestTextLayout. That layout sizes itself to the text, with a minimum height, and draws
 * a background of the same size behind it. A long press on the text copies it to the clipboard.
 * When mShowAvatar is set, the user's avatar loads as a circle, and loading retries until the URL
 * exists.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.chat.bar.ChatMessage;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.CircleTransform;
import unnamed.UserManager;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.RequestOptions;

public class WaRequestCard extends WaChatBasicCard implements View.OnLongClickListener, INoProGuard{

    /**
     * Holds the bubble returned by getContent; the base card shows it and setModel writes its
     * text.
     */
    protected RequestTextLayout mItem;

    private boolean mShowAvatar  = false;

    public WaRequestCard(Context context) {
        super(context, "request");

        mItem = new RequestTextLayout(context);

        // This card's onLongClick returns false, so the layout does not consume long presses that
        // reach it.
        mItem.setOnLongClickListener(this);

    }

    @Override
    public ViewGroup getContent() {
        return mItem;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        // mIsSameModel is set by the base setModel; when it is true the bound text is kept and
        // nothing is rebound.
        if (mIsSameModel) return;

        String data = model.getData();
        // JSON-shaped data is parsed as a ChatMessage and only its text field is shown; any other
        // string is shown as it is.
        if (StringUtils.isJsonMessage(data)) {
            ChatMessage message = new ChatMessage(data);
            mItem.setText2(message.text);
        } else {
            mItem.setText2(data);
        }
        if (mShowAvatar) {
            mAvatar.setVisibility(View.VISIBLE);
            loadAvatar();
        }
    }

    /**
     * Reposts itself every 1000 ms through AppController while getAvatarUrlForDisplay returns an
     * empty string, and loads the image on the first call that finds a URL.
     */
    private void loadAvatar() {
        String avatarUrl = UserManager.getInstance().getAvatarUrlForDisplay();
        if (avatarUrl.isEmpty()) {
            // The avatar URL is not available yet, retry later
            AppController.getInstance().postDelayed(new DelayedTask() {
                @Override
                public void run() {
                    loadAvatar();
                }
            }, 1000);
        } else {

            // The avatar is cropped to a circle of mAvatarSize so it matches the size the base
            // card gives mAvatar.
            ImageLoader.with(getContext())
                    .load(avatarUrl)
                    .apply(new RequestOptions()
                            .options(ImageOptions.DEFAULT)
                            .transform(new CircleTransform(WaApplication.appContext, mAvatarSize)))
                    .into(mAvatar);
        }
    }

    @Override
    public void release() {
        // Clears any image request still bound to mAvatar, so a recycled card does not get a late
        // avatar.
        ImageRequestManager.clear(mAvatar);
    }

    public String getText() {
        return mItem.getText2();
    }

    /**
     * Measures the TextView first and then stretches backgroundView to the same box, so the bubble
     * drawable always covers exactly the text area.
     */
    class RequestTextLayout extends FrameLayout {

        Drawable background = getResources().getDrawable(R.drawable.ic_card_request);
        View backgroundView;

        public RequestTextLayout(Context context) {
            super(context);

            backgroundView = new View(context);
            backgroundView.setBackgroundDrawable(background);
            addView(backgroundView);
            textView = new TextView(context);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(R.dimen.text_size_medium));
            textView.setTextColor(getColor(R.color.color_5C5A63));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setIncludeFontPadding(false);
            textView.setPadding(mPaddingX, mPaddingY, mPaddingX, mPaddingY);
            // The text view consumes the long press by returning true. It copies the trimmed text
            // and shows a toast confirming the copy.
            textView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(textView.getText().toString().trim());
                    StringUtils.showToast(getContext(), "复制成功");
                    return true;
                }
            });
            addView(textView);
        }

        TextView textView;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // The text may be narrower than the parent, up to the full width it offers, so short
            // messages give narrow bubbles.
            textView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), -2);
            int width = textView.getMeasuredWidth();
            // The minimum height is 44dp: a 30dp single line still gives a 44dp bubble.
            int height = Math.max(textView.getMeasuredHeight(), ViewLayoutUtils.dp2px(getContext(), 44));
            LayoutUtil.measure(backgroundView,width,height);
            setMeasuredDimension(width, height);

        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

            // Centres the text vertically in the bubble. With a 44dp bubble and a 30dp line, textY
            // = (44 - 30) / 2 = 7dp.
            int textY = (getMeasuredHeight() - textView.getMeasuredHeight())/2;
            LayoutUtil.layout(textView,0,textY);
            LayoutUtil.layout(backgroundView,0,0);
        }

        public void setText2(String text) {
            textView.setText(text);
            // Asks for a new measure pass so the bubble width and height follow the new text.
            textView.requestLayout();
        }

        public String getText2() {
            // Returns the text that setText2 stored in the TextView.
            return (String) textView.getText();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so the long press is not consumed here.
        return false;
    }
}
