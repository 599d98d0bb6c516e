/*
 * Chat-list card that plays a video inline through a VideoPlayerView held in VideoContentView.
 * setModel parses the card data into a FireworksWebViewModel, records whether the video is
 * portrait, sets the title and data source, and then chooses how the cover is set up. play, stop
 * and release forward to the player, and detaching from the window stops playback. The player's
 * event listener reports start and end events to EventTracker, and it reports the end only while
 * mDidStartClick is true.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.chat.data.CardData;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.media.MediaCoverConfig;
import cn.fenbedex.talkmoment.framework.media.MediaEventListener;
import cn.fenbedex.talkmoment.framework.media.MediaManager;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventTracker;
import unnamed.FeatureSwitch;
import unnamed.LayoutUtil;
import unnamed.Logger2;
import unnamed.StringUtils;
import unnamed.UserManager;

public class WaVideoCard extends WaChatBasicCard implements View.OnLongClickListener, Playable {

    private FireworksWebViewModel mFireworksWebViewModel;
    private VideoPlayerView mMediaView;
    private VideoContentView mContentView;
    /**
     * Public flag reset to false on every setModel; while it is false, the player's end event is
     * not tracked.
     */
    public boolean mDidStartClick;
    private boolean mIsPortrait;

    /**
     * Model of the current bind; the event listener reads it to derive the tracking time.
     */
    private CardModel mModel;

    /**
     * VideoContentView creates mMediaView, so the player exists before setModel or any lifecycle
     * callback uses it.
     */
    public WaVideoCard(Context context) {
        super(context, "video");
        mContentView = new VideoContentView(context);
        mContentView.setOnLongClickListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mMediaView.stopPlayback();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);

        mDidStartClick = false;

        mModel = model;

        mFireworksWebViewModel = JsonMapper.parse(FireworksWebViewModel.class, model.getData());

        if (mFireworksWebViewModel == null) {
            return;
        }

        mFireworksWebViewModel.getWidth();
        mFireworksWebViewModel.getHeight();

        String type = mFireworksWebViewModel.getType();
        mIsPortrait = mFireworksWebViewModel.isPortrait();

        String videoUrl = mFireworksWebViewModel.getUrl();

        if (StringUtils.isEmpty(videoUrl)) {
            mMediaView.showEmptyState();
            return;
        }

        Logger2.debug("yyy_video", "setModel " + videoUrl);

        mMediaView.setTitle(getTitle(mModel.getData()));
        mMediaView.setDataSource(videoUrl);

        // Sets the cover from the data first; the branch below then makes a second setCover or
        // load call with its own config.
        String coverUrl = genCoverImg(mModel.getData());
        if (coverUrl != null) {
            mMediaView.setCover(videoUrl, new MediaCoverConfig(videoUrl).setCover(coverUrl));
        }

        // Only a type of "video" whose address contains neither of the two listed strings takes
        // the direct path. Anything else goes through MediaManager, and the data's cover address,
        // if there is one, is copied onto the config that call returns.
        if ("video".equals(type) && !videoUrl.contains("bilibili.com") && !videoUrl.contains("http://www.miaopai.com")) {
            mMediaView.setCover(videoUrl, new MediaCoverConfig(videoUrl).setVideoUrl(videoUrl));
        } else {
            MediaCoverConfig config = MediaManager.getInstance().load(videoUrl, mMediaView, false, mModel.getStateModel().getLegoId());
            if (coverUrl != null) {
                config.coverUrl = coverUrl;
            }
        }
    }

    @Override
    public void play() {
        mMediaView.startPlayback();
    }

    private void loadImageUrl() {
    }

    /**
     * Reads cover_img either as an object or as a plain string. For an object, src is used, then
     * source when src is empty, and a non-empty thumb replaces both when thumbnails are switched
     * off or forced. An object with none of these fields yields an empty string, which the caller
     * still uses because it checks only for null. A string value is returned as it is, and a
     * missing key or invalid JSON gives null.
     */
    private String genCoverImg(String data) {
        String bgUrl;
        try {
            JSONObject jsonObject = new JSONObject(data);

            JSONObject coverImgObject = jsonObject.optJSONObject("cover_img");

            if (coverImgObject != null) {
                bgUrl = coverImgObject.optString("src");

                if (StringUtils.isEmpty(bgUrl)) {
                    bgUrl = coverImgObject.optString("source");
                }

                if (!FeatureSwitch.getInstance().isThumbEnabled() || FeatureSwitch.getInstance().isForceThumb()) {
                    String thumbUrl = coverImgObject.optString("thumb");
                    if (!thumbUrl.equals("")) {
                        bgUrl = thumbUrl;
                    }
                }
            } else {
                bgUrl = jsonObject.optString("cover_img", null);
            }
        } catch (JSONException e) {
            bgUrl = null;
            e.printStackTrace();
        }
        return bgUrl;
    }

    @Override
    public void release() {
        super.release();
        mMediaView.releasePlayer();
    }

    @Override
    public void stop() {
        mMediaView.stopPlayback();
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    /**
     * Returns the top-level title, or an empty string when the key is absent or the data cannot be
     * parsed.
     */
    private String getTitle(String data) {
        String title = "";
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("title")) {
                title = json.getString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return title;
    }

    class VideoContentView extends FrameLayout {

        public VideoContentView(Context context) {
            super(context);

            mMediaView = new VideoPlayerView(context);
            // Derives a tracking time from CardData's lastUpdateTime and falls back to the state
            // model's lego id when that value is -1 or 0 or the model is not CardData. Any
            // exception keeps whatever value was set so far. Event 0 starts tracking with the
            // current user id, and event 1 ends it.
            mMediaView.setEventListener(new MediaEventListener() {
                @Override
                public void onEvent(int type, Object event) {
                    long lastUpdateTime = -1;
                    try {
                        if (mModel.getModel() instanceof CardData) {
                            CardData data = (CardData) mModel.getModel();
                            lastUpdateTime = data.lastUpdateTime;
                        } else {
                            lastUpdateTime = -1;
                        }

                        if (lastUpdateTime == -1 || lastUpdateTime == 0) {
                            lastUpdateTime = mModel.getStateModel().getLegoId();
                        }
                    } catch (Exception e) {
                        //ignore
                    }

                    switch (type) {
                        case 0:
                            EventTracker.getInstance().trackStart(this, UserManager.getInstance().getUserId(), lastUpdateTime);
                            break;
                        case 1:
                            if (WaVideoCard.this.mDidStartClick)
                                EventTracker.getInstance().trackEnd(this);
                            break;
                    }
                }
            });
            addView(mMediaView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int fullWidth = MeasureSpec.getSize(widthMeasureSpec);

            if (mIsPortrait) {
                LayoutUtil.setSize(mMediaView, fullWidth, Math.round(fullWidth * 1.77F));
            } else {
                LayoutUtil.setSize(mMediaView, fullWidth, Math.round(fullWidth * 9.0F / 16.0F));
            }

            setMeasuredDimension(fullWidth, mMediaView.getMeasuredHeight());
        }
    }
}
