package cn.fenbedex.talkmoment;

import android.content.Context;

/**
 * A vote opened on its own page: the vote view with its title and id.
 */
public class VoteDetailView extends VoteView {

    public VoteDetailView(Context context, String title, int voteId) {
        super(context, title, voteId);
    }
}
