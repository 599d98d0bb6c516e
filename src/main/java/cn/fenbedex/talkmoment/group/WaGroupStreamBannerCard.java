/*
 * Shows a one-image banner in the group stream. The model's title holds a JSON object: jump_type
 * and jump_key drive the click-through through AppController, and url is the image to load. If
 * parsing fails, the image and click listener are cleared so a reused card shows nothing stale.
 * The height follows the width at a fixed ratio, plus a 12dp gap.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.talkmoment.AppController;
import unnamed.ImageRequestManager;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;

public class WaGroupStreamBannerCard extends WaGroupStreamBasicCard {

    private ImageView mBannerView;

    public WaGroupStreamBannerCard(Context context) {
        super(context, 2);
        setBackgroundColor(0x08000000);
        mBannerView = new ImageView(context);
        addView(mBannerView);
    }

    @Override
    public void setModel(CardData model) {
        try {
            // getString throws JSONException when jump_type or jump_key is missing, so either one
            // missing sends control to the clearing branch. A missing url does not, because
            // optString returns an empty string instead.
            JSONObject object = new JSONObject(model.getTitle());

            final String jumpType = object.getString("jump_type");
            final String jumpKey = object.getString("jump_key");
            String imaUrl = object.optString("url");

            // The listener captures this bind's jump values, so each setModel replaces the
            // previous target.
            mBannerView.setOnClickListener(new OnSafeClickListener(true) {

                @Override
                public void onSafeClick(View v) {
                    AppController.getInstance().handleJump(getContext(), jumpType, jumpKey);

                }
            });
            ImageRequestManager.loadImage(mBannerView, imaUrl);
        } catch (JSONException e) {
            ImageRequestManager.clear(mBannerView);
            mBannerView.setOnClickListener(null);
        }
    }

    @Override
    public void release() {
        super.release();
        // Clears the banner's image request when the card is released.
        ImageRequestManager.clear(mBannerView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a width of 720 px gives round(720 * 80 / 360) = 160 px for the banner, and the
        // card reports 160 px plus 12dp of extra height.
        int height = Math.round(width * 80.0f / 360.0f);
        LayoutUtil.measure(mBannerView, width, height);
        setMeasuredDimension(width, height + LayoutUtil.dpToPx(12));
    }
}
