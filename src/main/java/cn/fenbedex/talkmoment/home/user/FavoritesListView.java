package cn.fenbedex.talkmoment.home.user;
// SKELETON
public class FavoritesListView extends android.widget.FrameLayout {
    public FavoritesListView(android.content.Context c) { super(c); }
}
