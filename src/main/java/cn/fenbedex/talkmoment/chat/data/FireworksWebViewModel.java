/*
 * Maps a webview card's JSON payload onto fields through @JsonField keys, and adds getters with
 * fallbacks. getUrl prefers webviewUrl over source, and getVideoTitle prefers videoTitle over
 * title. The field initializers give a 240 by 135 landscape size.
 */
package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import org.json.JSONObject;

import unnamed.StringUtils;

public class FireworksWebViewModel extends WaJSONModel {
    private static final String URL = "webviewUrl";
    private static final String WIDTH = "webviewWidth";
    private static final String HEIGHT = "webviewHeight";
    private static final String PORTRAIT = "portrait";

    private static final String TITLE = "title";
    private static final String RESULT = "result";
    private static final String COVER_IMG = "cover_img";
    private static final String SOURCE = "source";
    private static final String VIDEOTITLE = "videoTitle";
    private static final String TOTAL = "total";
    private static final String TYPE = "type";


    @JsonField(name = TITLE)
    public String mTitle;
    @JsonField(name = COVER_IMG)
    public JSONObject mCoverImg;
    @JsonField(name = VIDEOTITLE)
    public String mVideoTitle;
    @JsonField(name = TYPE)
    public String mType;
    @JsonField(name = SOURCE)
    public String mSource;
    @JsonField(name = URL)
    public String mWebViewUrl;
    /**
     * Initial height 135 and width 240, with portrait false, are the values kept unless the mapped
     * JSON supplies others.
     */
    @JsonField(name = HEIGHT)
    public int mWebViewHeight = 135;
    @JsonField(name = WIDTH)
    public int mWebViewWidth = 240;
    @JsonField(name = PORTRAIT)
    public boolean mIsPortrait = false;

    public String getUrl() {
        // When StringUtils.isEmpty reports the webview URL empty, source is returned unchecked.
        // For example, {"source":"a"} with no webviewUrl yields "a".
        if(StringUtils.isEmpty(mWebViewUrl)) {
            return mSource;
        } else {
            return mWebViewUrl;
        }
    }

    public int getHeight() {
        return mWebViewHeight;
    }

    public int getWidth() {
        return mWebViewWidth;
    }

    public String getVideoTitle() {
        // Only a null videoTitle falls back to title; an empty string is returned as is.
        return null == mVideoTitle ? mTitle : mVideoTitle;
    }

    public String getType() {
        return mType;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }
}
