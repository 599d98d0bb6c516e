/*
 * Shows a post's video in a VideoPlayerView sized to the padded card width. setModel parses the
 * card data into a FireworksWebViewModel for the URL, title and orientation, and reads the cover
 * separately from the raw JSON through coverOf. Data without a URL shows the player's empty state
 * instead. The Playable methods pass play, stop and release straight to the player, and onMeasure
 * uses the orientation that setModel stored.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.View;

import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;
import cn.fenbedex.talkmoment.framework.media.MediaCoverConfig;
import cn.fenbedex.talkmoment.framework.media.Playable;
import cn.fenbedex.talkmoment.framework.media.VideoPlayerView;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import org.json.JSONObject;

import unnamed.LayoutUtil;

/**
 * A post's video: a player with the video's title and cover (cover_img, as {src} or a URL),
 * 16:9, or 16:28 when portrait. It plays when its card plays.
 */
public class WaGroupStreamCombinationVideoCard extends WaGroupStreamCombinationBasicCard implements Playable {

    private final VideoPlayerView mPlayerView;
    /**
     * Set from the video in setModel; picks the 28:16 height in onMeasure.
     */
    private boolean mPortrait;

    public WaGroupStreamCombinationVideoCard(Context context) {
        super(context);
        mPlayerView = new VideoPlayerView(context);
        addView(mPlayerView);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        FireworksWebViewModel video = JsonMapper.parse(FireworksWebViewModel.class, model.getData());
        if (video == null || video.getUrl() == null || video.getUrl().isEmpty()) {
            mPlayerView.showEmptyState();
            return;
        }
        mPortrait = video.isPortrait();
        String url = video.getUrl();
        mPlayerView.setTitle(video.mTitle != null ? video.mTitle : video.getVideoTitle());
        mPlayerView.setDataSource(url);
        MediaCoverConfig cover = new MediaCoverConfig(url).setVideoUrl(url);
        String coverUrl = coverOf(model.getData());
        // Without a cover URL from the data, the config carries only the video URL.
        if (!coverUrl.isEmpty()) {
            cover.setCover(coverUrl);
        }
        mPlayerView.setCover(url, cover);
    }

    private static String coverOf(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject cover = json.optJSONObject("cover_img");
            // An object cover_img gives its src, else its source, else an empty string; a plain
            // string cover_img is used as is; data that fails to parse gives an empty string, so
            // no cover is set.
            return cover != null ? cover.optString("src", cover.optString("source")) : json.optString("cover_img");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void play() {
        mPlayerView.startPlayback();
    }

    @Override
    public void stop() {
        mPlayerView.stopPlayback();
    }

    @Override
    public void release() {
        super.release();
        mPlayerView.releasePlayer();
    }

    @Override
    public View getContent() {
        return mPlayerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int videoWidth = width - mPaddingX * 2;
        // Example: a 320px video width gives 180 landscape or 560 portrait.
        int videoHeight = mPortrait ? Math.round(videoWidth * 28f / 16f) : Math.round(videoWidth * 9f / 16f);
        LayoutUtil.measureExactly(mPlayerView, videoWidth, videoHeight);
        setMeasuredDimension(width, videoHeight + mGap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layout(mPlayerView, mPaddingX, 0);
    }
}
