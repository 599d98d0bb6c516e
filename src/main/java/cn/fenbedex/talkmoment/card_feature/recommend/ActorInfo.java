package cn.fenbedex.talkmoment.card_feature.recommend;

/**
 * A user who took part in a recommended session (an entry of its "actors"), with the kind of
 * action they took.
 */
public class ActorInfo {

    private int uid;
    private String name;
    private String avatar;
    private int actionType;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
