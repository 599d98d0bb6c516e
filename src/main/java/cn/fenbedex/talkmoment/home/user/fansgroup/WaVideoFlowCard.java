/*
 * Shows a recommended video post as a list item: a member footer above a video player whose height
 * follows the clip's orientation. setModel reads the first card of the post's chat message and
 * gives its URL and cover to the player. Plain videos are configured with their URL directly;
 * other sources let the media manager attach a player. Playback is driven from outside through
 * play and stop, stops on detach, and the player is released in release.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.View;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.media.MediaCoverConfig;
import cn.fenbedex.talkmoment.framework.media.MediaEventListener;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventTracker;
import unnamed.FeatureSwitch;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaVideoFlowCard extends WaBaseRecycleItem<RecommendCard> implements View.OnLongClickListener, Playable {

    private VideoPlayerView mMediaView;
    private FansMemberView mFooter;
    /**
     * Reset to false by setModel; while true, the player's event 1 removes this listener from
     * EventTracker.
     */
    public boolean mDidStartClick;
    /**
     * Taken from the data model in setModel and read in onMeasure to choose the player's aspect
     * ratio.
     */
    private boolean mIsPortrait;

    public WaVideoFlowCard(Context context) {
        super(context);

        mMediaView = new VideoPlayerView(context);
        mMediaView.setEventListener(new MediaEventListener() {
            @Override
            public void onEvent(int event, Object body) {
                switch (event) {
                    case 1:
                        if(mDidStartClick) {
                            EventTracker.getInstance().removeListener(this);
                        }
                }
            }
        });

        this.addView(mMediaView);

        mFooter = new FansMemberView(getContext());
        this.addView(mFooter);
    }

    @Override
    protected void onModelChanged(RecommendCard model) {
        setModel(model);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMediaView.stop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setModel(RecommendCard model){
        super.setModel(model);

        // The footer is filled before any early return, so it shows the model even when there is
        // no playable video.
        mFooter.setData(model);

        ChatMessage message = model.message;
        // Stops quietly at a missing message, an empty card list or a null first card. The first
        // card must be a CardData holding a FireworksWebViewModel, or the casts throw
        // ClassCastException.
        if(message == null)return;
        if(message.cards != null && message.cards.size() != 0){
            CardData card = (CardData) message.cards.get(0);
            if (card == null)
                return;

            FireworksWebViewModel dataModel = (FireworksWebViewModel) card.dataModel;

            mDidStartClick = false;
            mModel = model;

            dataModel.getWidth();
            dataModel.getHeight();
            String type = dataModel.getType();
            mIsPortrait = dataModel.mIsPortrait;

            String url = dataModel.getUrl();
            // An empty URL resets the player so the previous video does not stay shown.
            if(StringUtils.isEmpty(url)){
                mMediaView.reset();
                return;
            }

            DebugLog.log("yyy_video", "setModel " + url);

            mMediaView.setDataSource(url);

            // The cover is applied before the type branch so both paths get it.
            String cover = genCoverImg(card.data);
            if (cover != null) {
                mMediaView.setCoverConfig(url, new MediaCoverConfig(url).setCover(cover));
            }

            // 普通视频直接播放地址，其余交给播放器管理
            if("video".equals(type)
                    && !url.contains("bilibili.com")
                    && !url.contains("http://www.miaopai.com")) {
                // Only plain videos off those two hosts get their URL set directly; everything
                // else goes through MediaManager, whose returned config also receives the cover.
                MediaCoverConfig videoConfig = new MediaCoverConfig(url).setVideoUrl(url);
                if (cover != null) {
                    videoConfig.cover = cover;
                }
                mMediaView.setCoverConfig(url, videoConfig);
                return;
            }

            MediaCoverConfig config = MediaManager.getInstance().attachPlayer(url, mMediaView, false, mModel.message.legoId);
            if (cover != null) {
                config.cover = cover;
            }
        }
    }

    @Override
    public void play() {
        mMediaView.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height derives from width: at 360px wide, portrait gives round(637.2) = 637 and
        // landscape round(202.5) = 203.
        int easyWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (mIsPortrait){
            LayoutUtil.setSize(mMediaView, easyWidth, Math.round(easyWidth * 1.77f));
        } else {
            LayoutUtil.setSize(mMediaView, easyWidth, Math.round(easyWidth * 9f / 16f));
        }

        mFooter.measure(widthMeasureSpec, 0);

        // Card height is player plus footer; the footer is measured with the parent's width spec
        // and a 0 (UNSPECIFIED) height.
        setMeasuredDimension(easyWidth, mMediaView.getMeasuredHeight() + mFooter.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The footer is laid out at the top and the player directly beneath it.
        LayoutUtil.setPosition(mFooter, 0, 0);

        LayoutUtil.setPosition(mMediaView, 0, mFooter.getBottom());
    }

    @Override
    public void release() {
        super.release();

        mMediaView.release();
    }

    @Override
    public void stop() {
        mMediaView.stop();
    }

    /**
     * Returns the cover URL from a JSON string. An object cover_img yields src, or source when src
     * is empty, replaced by a non-empty thumb when the feature switch is off or forces thumbnails.
     * A cover_img that is not an object is returned as text, a missing one as null, and unparsable
     * JSON also yields null.
     */
    private String genCoverImg(String data){
        try {
            JSONObject param = new JSONObject(data);
            JSONObject cover_img = param.optJSONObject("cover_img");
            if(cover_img != null){
                String url = cover_img.optString("src");
                if (StringUtils.isEmpty(url)) {
                    url = cover_img.optString("source");
                }

                // 开启缩略图
                if (!FeatureSwitch.getInstance().isEnabled() || FeatureSwitch.getInstance().isForceThumb()) {
                    String cover_img_thumb = cover_img.optString("thumb");
                    if (!cover_img_thumb.equals("")) {
                        url = cover_img_thumb;
                    }
                }
                return url;
            } else {
                return param.optString("cover_img", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
