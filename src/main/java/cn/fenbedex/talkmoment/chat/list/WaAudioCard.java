/*
 * Binds an audio message card. The data JSON is parsed once into an AudioDataModel and cached on
 * the CardModel. That model goes to the audio bar content view, and the first image is loaded into
 * the avatar.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.chat.bar.AudioBarView;
import cn.fenbedex.talkmoment.chat.data.AudioDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.RequestOptions;

public class WaAudioCard extends WaChatBasicCard{
    private AudioDataModel mFireworksModel;

    private AudioBarView.AudioBarContentView mCardContent;

    @Override
    public ViewGroup getContent() {
        return mCardContent;
    }

    @Override
    public void setModel(CardModel model) {
        super.setModel(model);

        // Rebinding the same model skips all work unless release has marked the state as changed.
        if (mIsSameModel && !mIsStateChanged) {
            return;
        }

        mIsStateChanged = false;

        try {
            // The JSON is parsed only on the first bind, and later binds reuse the cached data
            // model.
            if (model.getDataModel() == null) {
                JSONObject jsonObject = new JSONObject(model.getData());
                mFireworksModel = new AudioDataModel(jsonObject);
                model.setDataModel(mFireworksModel);
            } else {
                mFireworksModel = (AudioDataModel) model.getDataModel();
            }

            mCardContent.setModel(mFireworksModel);
            mCardContent.refresh();
            if (mFireworksModel.images.size() > 0) {
                ImageLoader.with(this.getContext())
                        .load(mFireworksModel.images.getUrl(0, true))
                        .apply(new RequestOptions().strategy(ImageOptions.AVATAR))
                        .into(mAvatar);

            }

        } catch (JSONException e) {
            // On malformed JSON the error is only printed, and the content view keeps its previous
            // model.
            e.printStackTrace();
        }
    }

    public WaAudioCard(Context context) {
        super(context, "audio");

        mCardContent = new AudioBarView.AudioBarContentView(context);
    }

    @Override
    public void release() {
        super.release();
        // Forces the next setModel to rebuild even when the same model is bound again.
        mIsStateChanged = true;
    }
}
