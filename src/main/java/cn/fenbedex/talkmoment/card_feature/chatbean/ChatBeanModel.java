package cn.fenbedex.talkmoment.card_feature.chatbean;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

/**
 * One chat-bean level: the beans it shows, the experience it takes and its level (0, 1 or 2).
 */
public class ChatBeanModel extends WaJSONModel {

    @JsonField(name = "bean_count")
    private int beanCount;

    @JsonField(name = "min_exp")
    private int minExp;

    @JsonField(name = "level")
    private int level;

    public int getBeanCount() {
        return beanCount;
    }

    public int getMinExp() {
        return minExp;
    }

    public int getLevel() {
        return level;
    }
}
