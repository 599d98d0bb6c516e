package cn.fenbedex.talkmoment.home.user.behavior;
// SKELETON
public class WaHeaderScrollBehavior extends android.support.design.widget.CoordinatorLayout.Behavior<android.view.View> {
    public WaHeaderScrollBehavior() {  }
}
