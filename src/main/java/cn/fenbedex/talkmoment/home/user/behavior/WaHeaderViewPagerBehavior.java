package cn.fenbedex.talkmoment.home.user.behavior;
// SKELETON
public class WaHeaderViewPagerBehavior extends android.support.design.widget.CoordinatorLayout.Behavior<android.view.View> {
    public WaHeaderViewPagerBehavior() {  }
}
