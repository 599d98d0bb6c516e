package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;
import android.view.View;

import cn.fenbedex.talkmoment.activity.WaGroupEventModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

/**
 * A published card whose payload is a group event (an activity or a vote) and whose button acts
 * on it. In a post still being written the button can't be pressed and says it starts once
 * published.
 */
abstract class WaPublishedEventCard<T extends WaGroupEventModel> extends WaPublishedCard {

    private final Class<T> modelClass;
    private boolean unpublished;

    WaPublishedEventCard(Context context, Class<T> modelClass) {
        super(context);
        this.modelClass = modelClass;
        mActionBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });
    }

    /** The card's payload: the parsed model, else one read from the card's JSON; null if neither. */
    protected T readEvent() {
        Object model = mModel.getDataModel();
        return modelClass.isInstance(model) ? modelClass.cast(model) : JsonMapper.fromJson(modelClass, mModel.getData());
    }

    /** Marks the card as part of a post still being written. */
    protected void setUnpublished() {
        unpublished = true;
        mActionBtn.setOnClickListener(null);
        mActionBtn.setClickable(false);
    }

    protected String buttonText() {
        return unpublished ? "发布后开始" : actionText();
    }

    /** The button's text once the post is published. */
    protected abstract String actionText();

    /** Opens the event. */
    protected abstract void onAction();
}
