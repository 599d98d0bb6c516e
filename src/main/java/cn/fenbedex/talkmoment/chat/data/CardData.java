/*
 * Holds one chat card's fields and exposes them through the ChatCard interface. A card is either
 * built empty or filled from a ChatCardInfo. clone() and copy() both produce a shallow field copy,
 * and getModel() hands back the card itself.
 */
package cn.fenbedex.talkmoment.chat.data;

import cn.fenbedex.corelib.core.sqlite.SqliteColumn;
import cn.fenbedex.corelib.core.sqlite.SqliteOrder;
import cn.fenbedex.corelib.core.sqlite.SqliteTransient;
import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatCardInfo;
import cn.fenbedex.talkmoment.chat.chatroom.ChatBot;

public class CardData
        implements ChatCard, Cloneable {
    /**
     * Defaults to the wall-clock milliseconds at construction; the ChatCardInfo constructor
     * overwrites it with createdAt, and getTime() returns it.
     */
    @SqliteColumn
    @SqliteOrder(value = 1)
    public long createTime = System.currentTimeMillis();

    public String data = "";

    @SqliteColumn
    @SqliteOrder(value = 2)
    public String storedData = "";

    @SqliteTransient
    public ChatBot chatbotModel;

    public long lastUpdateTime;

    public String source;

    public String summary;

    /** The id of the message the card belongs to. */
    public String subtitle;

    public String type;

    public String state;

    @SqliteTransient
    public Object extraData;

    @SqliteTransient
    public Object dataModel;

    @SqliteTransient
    public WaBasicCardStateModel stateModel;

    @SqliteTransient
    public boolean hidden = false;

    @SqliteTransient
    public long sortOrder;

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Delegates to copy(), so clone() never throws in practice: a failed super.clone() is
        // caught there and yields null instead.
        return copy();
    }

    public CardData() {
    }

    /**
     * Field mapping from the info object: key goes to type, value to data, type to state, state to
     * stateModel, payload to dataModel, summary to summary and createdAt to createTime. source,
     * extraData, storedData and the rest keep their defaults.
     */
    public CardData(ChatCardInfo x) {
        this.type = x.key;
        this.data = x.value;

        this.dataModel = x.payload;
        this.summary = x.summary;
        this.createTime = x.createdAt;
        this.state = x.type;
        this.stateModel = x.state;
    }

    @Override
    public String toString() {
        return " mAchievement " + this.type + " mData " + this.data + " mSource " + this.source;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getData() {
        return this.data;
    }

    @Override
    public Object getDataModel() {
        return this.dataModel;
    }

    @Override
    public String getSummary() {
        return this.summary;
    }

    @Override
    public long getTime() {
        return this.createTime;
    }

    @Override
    public String getState() {
        return this.state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void setStateModel(WaBasicCardStateModel model) {
        this.stateModel = model;
    }

    @Override
    public WaBasicCardStateModel getStateModel() {
        return this.stateModel;
    }

    @Override
    public Object getExtraData() {
        return this.extraData;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public void update() {
    }

    public CardData copy() {
        try {
            // Object.clone copies each field by reference, so the copy shares dataModel,
            // stateModel, extraData and chatbotModel objects with the original.
            return (CardData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached only when super.clone() throws, after the stack trace is printed.
        return null;
    }

    @Override
    public Object getModel() {
        // Returns the card itself, not dataModel.
        return (Object) this;
    }
}
