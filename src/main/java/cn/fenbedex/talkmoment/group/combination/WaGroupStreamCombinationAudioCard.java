/*
 * Plays card audio in a compact bar. setModel parses the card JSON into an AudioDataModel and
 * hands it to the bar view, while measure and layout place that bar inside the card with side
 * insets and a bottom gap.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.talkmoment.chat.bar.AudioBarView;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;
import cn.fenbedex.talkmoment.chat.list.CardModel;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LayoutUtil;
import unnamed.StringUtils;

public class WaGroupStreamCombinationAudioCard extends WaGroupStreamCombinationBasicCard {

    private AudioDataModel mFireworksModel;
    private AudioBarView.AudioBarContentView mContentView;
    /**
     * Cleared on every bind, so a value from a previous card never carries over.
     */
    public boolean mDidStartClick;

    public WaGroupStreamCombinationAudioCard(Context context) {
        super(context);

        mContentView =  new AudioBarView.AudioBarContentView(context);
        mContentView.setTextVisible(false);
        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The bar is toPx(34) narrower than the card and is placed toPx(14) from the left in
        // onLayout, leaving toPx(20) on the right.
        LayoutUtil.setSize(mContentView, width - LayoutUtil.toPx(34), 0);

        setMeasuredDimension(width, mContentView.getMeasuredHeight() + 0 + mGap );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.setPosition(mContentView, LayoutUtil.toPx(14), 0);
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);
        mDidStartClick = false;
        mModel = model;

        try {
            JSONObject obj = new JSONObject(model.getData());
            mFireworksModel = new AudioDataModel(obj);
            if (mFireworksModel == null) {
                return;
            }
            String title = mFireworksModel.title;
            String url = mFireworksModel.url;
            // Without a URL the bar keeps whatever model it showed before, and bad JSON is only
            // logged.
            if (StringUtils.isEmpty(url)) {
                return;
            }
            mContentView.setModel(mFireworksModel);
            DebugLog.log("yyy_video","setModel " +  url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

}
