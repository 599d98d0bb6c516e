package cn.fenbedex.talkmoment.activity.vote;
// SKELETON
public class WaVoteStyleSelectView extends android.widget.FrameLayout {
    public WaVoteStyleSelectView(android.content.Context c) { super(c); }
}
