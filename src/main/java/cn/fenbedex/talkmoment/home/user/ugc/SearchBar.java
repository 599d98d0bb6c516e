package cn.fenbedex.talkmoment.home.user.ugc;
// SKELETON
public class SearchBar extends android.widget.FrameLayout {
    public SearchBar(android.content.Context c, cn.fenbedex.corelib.core.ResultCallback2<String> cb) { super(c); }
}
