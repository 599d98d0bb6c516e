package unnamed;

import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoAuditModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoCommentModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoForwardModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoLikerModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupRelationshipModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One group notification: its key, type and time, and its payload, which {@link #parseModel()}
 * turns into the data model of its type (a post, like, comment, audit, forward or new member).
 */
public class NotificationItem extends WaJSONModel implements UniqueItem {

    private static final Map<String, Class<?>> MODEL_TYPES = new HashMap<>();

    static {
        MODEL_TYPES.put("group_member_add", WaGroupRelationshipModel.class);
        MODEL_TYPES.put("group_lego_audit", WaGroupLegoAuditModel.class);
        MODEL_TYPES.put("group_lego_forward", WaGroupLegoForwardModel.class);
        MODEL_TYPES.put("group_lego_post", WaGroupLegoPostModel.class);
        MODEL_TYPES.put("group_subscribe_notify", WaGroupLegoPostModel.class);
        MODEL_TYPES.put("group_lego_like", WaGroupLegoLikerModel.class);
        MODEL_TYPES.put("group_lego_comment", WaGroupLegoCommentModel.class);
        MODEL_TYPES.put("group_lego_comment_reply", WaGroupLegoCommentModel.class);
    }

    @JsonField(name = "id")
    public long id;

    @JsonField(name = "key")
    public String key;

    @JsonField(name = "type")
    public String type;

    @JsonField(name = "created_at")
    public long createdAt;

    @JsonField(name = "data")
    public JSONObject data;

    /** The payload as the data model of the type; null until parsed, or for an unknown type. */
    public Object model;

    public void parseModel() {
        Class<?> modelClass = type == null ? null : MODEL_TYPES.get(type);
        model = modelClass == null || data == null ? null : JsonMapper.fromJson(modelClass, data);
        // The groups of a relation application have no JsonField: they are set from the payload.
        if (model instanceof WaGroupRelationshipModel) {
            ((WaGroupRelationshipModel) model).setmParentGroup(FansGroupManager.parseGroup(data.optJSONObject("parent_group")));
            ((WaGroupRelationshipModel) model).setmChildGroup(FansGroupManager.parseGroup(data.optJSONObject("child_group")));
        }
    }

    @Override
    public long getTime() {
        return createdAt;
    }

    @Override
    public long getSortValue() {
        return createdAt;
    }

    @Override
    public long getUniqueId() {
        return id;
    }

    @Override
    public boolean didSkipUnReadCheck() {
        return false;
    }
}
