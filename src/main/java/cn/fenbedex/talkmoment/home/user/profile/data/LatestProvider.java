/*
 * A DataProvider that switches refresh mode on at construction, reports itself as latest and
 * starts from a fixed start value of 1.
 */
package cn.fenbedex.talkmoment.home.user.profile.data;

import unnamed.DataProvider;
import unnamed.Item;

/**
 * 代表最为新鲜的数据源
 */
public class LatestProvider<M extends Item> extends DataProvider<M> {

    public LatestProvider() {
        refreshMode = true;
    }

    @Override
    protected boolean isLatest() {
        return true;
    }

    @Override
    protected long getStartValue() {
        return 1L;
    }
}
