package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;

/**
 * An activity being written into a post, before it is published: the same card, not yet open
 * to take part in.
 */
public class WaGroupStreamCombinationActivityEditCard extends WaGroupStreamCombinationActivityCard {

    public WaGroupStreamCombinationActivityEditCard(Context context) {
        super(context);
        setUnpublished();
    }
}
