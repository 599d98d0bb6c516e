package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;

import unnamed.Item;

/**
 * Lets a user entry be sorted by its created_at JSON value. getTime and getSortValue both return
 * that same timestamp, so display order follows creation time.
 */
public class WaSortableUserInfoModel extends WaUserInfoModel implements Item {

    @JsonField(name = "created_at")
    private long mCreatedAt;

    @Override
    public long getTime() {
        return mCreatedAt;
    }

    @Override
    public long getSortValue() {
        return mCreatedAt;
    }

    public long getmCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }
}
