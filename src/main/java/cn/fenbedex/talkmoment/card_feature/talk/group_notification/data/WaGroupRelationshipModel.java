/*
 * Notification data for a request that links two fan groups as parent and child. It is also a
 * sortable Item.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.data;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.Item;

public class WaGroupRelationshipModel extends WaJSONModel implements NotificationData, Item{

    @JsonField(name = "source_user")
    private WaUserInfoModel mSourceUser;

    /**
     * The parent and child groups have no JSON binding, so they stay null until setmParentGroup
     * and setmChildGroup are called.
     */
    private FansGroupModel mParentGroup;

    private FansGroupModel mChildGroup;

    @JsonField(name = "created_at")
    private long mCreatedAt;

    @JsonField(name = "relation_type")
    private String mRelationType;

    @JsonField(name = "status")
    private int mStatus;

    public WaUserInfoModel getmSourceUser() {
        return mSourceUser;
    }

    public void setmSourceUser(WaUserInfoModel mSourceUser) {
        this.mSourceUser = mSourceUser;
    }

    public FansGroupModel getmParentGroup() {
        return mParentGroup;
    }

    public void setmParentGroup(FansGroupModel mParentGroup) {
        this.mParentGroup = mParentGroup;
    }

    public FansGroupModel getmChildGroup() {
        return mChildGroup;
    }

    public void setmChildGroup(FansGroupModel mChildGroup) {
        this.mChildGroup = mChildGroup;
    }

    public long getmCreatedAt() {
        return mCreatedAt;
    }

    public void setmCreatedAt(long mCreatedAt) {
        this.mCreatedAt = mCreatedAt;
    }

    public String getmRelationType() {
        return mRelationType;
    }

    public void setmRelationType(String mRelationType) {
        this.mRelationType = mRelationType;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public long getTime() {
        return mCreatedAt;
    }

    @Override
    public long getSortValue() {
        return mCreatedAt;
    }

    /**
     * A relation type of "parent" selects one wording; any other value, including null, selects
     * the child-group wording. Both branches read the names of both groups, so both groups must be
     * set before this is called.
     */
    public String getSummary() {
        if ("parent".equals(mRelationType)) {
            return "「" +mParentGroup.name + "」申请收编你管理的「" + mChildGroup.name + "」" ;
        } else {
            return "「" + mChildGroup.name + "」申请成为你管理的「" + mParentGroup.name + "」的子圈";
        }
    }

    @Override
    public String getListItemSummary() {
        // Builds exactly the same text as getSummary, with the same need for both groups to be
        // set.
        if ("parent".equals(mRelationType)) {
            return "「" +mParentGroup.name + "」申请收编你管理的「" + mChildGroup.name + "」" ;
        } else {
            return "「" + mChildGroup.name + "」申请成为你管理的「" + mParentGroup.name + "」的子圈";
        }
    }
}
