package cn.fenbedex.talkmoment.home.user.behavior;

/**
 * Keeps a list right under the page's collapsing header.
 */
public class WaHeaderRecycleViewBehavior extends WaHeaderViewPagerBehavior {
}
