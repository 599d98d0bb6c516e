package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.home.user.CareerModel;
import cn.fenbedex.talkmoment.home.user.OccupationModel;

/**
 * The signed-in user: a UserInfo with phone, session, token, description, school, birthday, career
 * and tastes (the ids under "taste", the sub topics the user follows).
 */
public class UserProfile extends UserInfo {
    private String phone;
    private String session;
    private String token;
    private String description;
    private String school;
    private long birthday;
    private Object career;
    private List<? extends TagModel> tastes = new ArrayList<>();

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (json == null) {
            return;
        }
        phone = json.optString("phone", phone);
        session = json.optString("session", session);
        token = json.optString("token", token);
        description = json.optString("descr", json.optString("desc", description));
        school = json.optString("school", school);
        birthday = json.optLong("birthday", birthday);
        JSONArray ids = json.optJSONArray("taste");
        if (ids != null) {
            ArrayList<TopicItem> followed = new ArrayList<>();
            for (int i = 0; i < ids.length(); i++) {
                followed.add(new TopicItem(ids.optLong(i)));
            }
            tastes = followed;
        }
    }

    public String getPhone() {
        return phone;
    }

    public String getSession() {
        return session;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getUserLevel() {
        return getLevel();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    /** Milliseconds of the birthday's local midnight; 0 when none is saved. */
    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public void setCareer(CareerModel career) {
        this.career = career;
    }

    /** The career set in this run, when it is one of the picker's occupations; else null. */
    public OccupationModel getCareer() {
        return career instanceof OccupationModel ? (OccupationModel) career : null;
    }

    public void setTastes(List<? extends TagModel> tastes) {
        this.tastes = tastes == null ? new ArrayList<TagModel>() : tastes;
    }

    /** The followed topics, as the picker's TopicItems (equal by id). */
    public List<TopicItem> getFollowTopics() {
        ArrayList<TopicItem> topics = new ArrayList<>();
        for (TagModel tag : tastes) {
            topics.add(tag instanceof TopicItem ? (TopicItem) tag : new TopicItem(tag.id));
        }
        return topics;
    }
}
