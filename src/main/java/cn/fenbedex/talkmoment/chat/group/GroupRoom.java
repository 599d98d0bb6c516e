/*
 * Holds one discussion room as the server returns it: creation time, group, host, member list,
 * name, room id, size, capacity and visibility. fromJson fills it by hand with opt reads, so
 * missing scalar keys yield 0, an empty string or false rather than an exception, while the host
 * and each member are mapped through JsonMapper. As an Item it reports createdAt as both its time
 * and its sort value, so room lists order by creation time. The JsonField annotations name the
 * same keys that fromJson reads.
 */
package cn.fenbedex.talkmoment.chat.group;

import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Item;

public class GroupRoom implements Item {

    @JsonField(name = "created_at")
    private long createdAt;
    @JsonField(name = "desc")
    private String desc;
    @JsonField(name = "group")
    private String group;
    @JsonField(name = "host")
    private WaUserInfoModel host; //房间主人信息
    @JsonField(name = "joined")
    private boolean joined; //用户是否已加入
    @JsonField(name = "members")
    private List<WaUserInfoModel> members;
    @JsonField(name = "name")
    private String name;
    @JsonField(name = "room")
    private String room;
    @JsonField(name = "size")
    private int size;
    @JsonField(name = "visibility")
    private String visibility;
    /**
     * The upper bound MemberEditView checks against before adding members.
     */
    @JsonField(name = "capacity")
    private int capacity;

    /**
     * Matches getSortValue, so displayed time and sort order both come from the creation
     * timestamp.
     */
    @Override
    public long getTime() {
        return createdAt;
    }

    @Override
    public long getSortValue() {
        return createdAt;
    }

    public List<WaUserInfoModel> getMembers() {
        return members;
    }

    public void setMembers(List<WaUserInfoModel> members) {
        this.members = members;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public WaUserInfoModel getHost() {
        return host;
    }

    public void setHost(WaUserInfoModel host) {
        this.host = host;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Expects a non-null object. Members are mapped in array order, so the list keeps the server's
     * order, and missing scalar fields fall back to opt defaults.
     */
    public static GroupRoom fromJson(JSONObject jsonObject) {
        GroupRoom room = new GroupRoom();

        room.setCreatedAt(jsonObject.optLong("created_at"));
        room.setDesc(jsonObject.optString("desc"));
        room.setGroup(jsonObject.optString("group"));
        room.setHost(JsonMapper.fromJson(WaUserInfoModel.class, jsonObject.optJSONObject("host")));
        room.setJoined(jsonObject.optBoolean("joined"));

        List<WaUserInfoModel> members = new ArrayList<>();
        JSONArray membersJsonArray = jsonObject.optJSONArray("members");

        for (int i = 0; i < membersJsonArray.length(); i++) {
            members.add(JsonMapper.fromJson(WaUserInfoModel.class, membersJsonArray.optJSONObject(i)));
        }

        room.setMembers(members);
        room.setName(jsonObject.optString("name"));
        room.setRoom(jsonObject.optString("room"));
        room.setSize(jsonObject.optInt("size"));
        room.setVisibility(jsonObject.optString("visibility"));
        room.setCapacity(jsonObject.optInt("capacity"));

        return room;
    }

}
