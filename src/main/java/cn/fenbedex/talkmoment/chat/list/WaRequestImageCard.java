/*
 * Shows an image message the user sent, aligned to the right of the row. WaImagesCard does the
 * image binding and the base layout; the constructor marks the card as a request of type
 * "request_image". onLayout then moves the content, and the avatar when mShowAvatar is set,
 * against the right edge. The avatar loading matches the text request card: it retries every
 * second until a URL is available.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.WaApplication;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.CircleTransform;
import unnamed.UserManager;
import unnamed.LayoutUtil;
import unnamed.RequestOptions;

public class WaRequestImageCard extends WaImagesCard {
    private boolean mShowAvatar  = false;

    public WaRequestImageCard(Context context) {
        super(context);
        mIsRequest = true;
        mType = "request_image";

    }

    @Override
    public void setModel(CardModel model) {
        // The base class binds the images first. The avatar is only made visible and loaded when
        // mShowAvatar is true.
        super.setModel(model);
        if (mShowAvatar) {
            mAvatar.setVisibility(View.VISIBLE);
            loadAvatar();
        }
    }

    /**
     * While the avatar URL is empty this method re-posts itself after 1000 ms. The first non-empty
     * URL is loaded as a circle of mAvatarSize.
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
        ImageRequestManager.clear(mAvatar);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs the base layout first, then places mAvatar and mContentView again so that they sit
        // flush right.
        super.onLayout(changed, left, top, right, bottom);

        int cardWidth = getMeasuredWidth();
        if (mShowAvatar) {
            // The avatar sits 16dp from the right edge, and the content ends 8dp to the left of
            // the avatar.
            int avatarX = cardWidth - mAvatar.getMeasuredWidth() - LayoutUtil.dp(16);
            LayoutUtil.layout(mAvatar, avatarX, 0);
            int conX = avatarX - (mContentView.getMeasuredWidth() + LayoutUtil.dp(8));
            LayoutUtil.layout(mContentView, conX, 0);
        } else {
            // With no avatar the content ends 16dp from the right: in a 360-wide card, 200-wide
            // content starts at 360 - (200 + 16) = 144.
            int conX = cardWidth - (mContentView.getMeasuredWidth() + LayoutUtil.dp(16));
            LayoutUtil.layout(mContentView, conX, 0);
        }
    }
}
