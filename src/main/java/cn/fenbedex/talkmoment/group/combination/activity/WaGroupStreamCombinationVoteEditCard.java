package cn.fenbedex.talkmoment.group.combination.activity;

import android.content.Context;

/**
 * A vote being written into a post, before it is published: the same card, not yet open to
 * vote in.
 */
public class WaGroupStreamCombinationVoteEditCard extends WaGroupStreamCombinationVoteCard {

    public WaGroupStreamCombinationVoteEditCard(Context context) {
        super(context);
        setUnpublished();
    }
}
