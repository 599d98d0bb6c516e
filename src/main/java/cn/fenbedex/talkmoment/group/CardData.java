/*
 * Holds the state one group stream card is built from: its view, display flags, title and subtitle
 * text, chat items, and optional fan-group, recommendation and extra payloads. Views read and
 * change most fields directly.
 */
package cn.fenbedex.talkmoment.group;

import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.ArrayList;

public class CardData {
    public int index;
    private WaGroupStreamBasicCard card;

    /**
     * CardMessageList sets this to true after it deletes a comment from recommendData.
     */
    public boolean changed = false;
    public int priority = 0;
    public boolean expanded = false;
    public boolean read = false;
    public boolean loaded = false;

    /**
     * WaGroupStreamRecommendGroupView parses this value as a JSON array of group objects, not as
     * display text.
     */
    private String title;
    public String subtitle = "";
    public ArrayList<ChatCard> items;
    public WaBasicCardStateModel state;

    public FansGroupModel groupUser;
    public RecommendCard recommendData;
    public Object extra;
    public boolean visible = false;

    public WaGroupStreamBasicCard getCard() {
        return card;
    }

    public void setCard(WaGroupStreamBasicCard card) {
        this.card = card;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
