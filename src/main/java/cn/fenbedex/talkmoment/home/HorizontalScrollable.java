package cn.fenbedex.talkmoment.home;

/**
 * 子视图是否可以在横向滑动
 */
public interface HorizontalScrollable
{

}
