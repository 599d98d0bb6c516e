/*
 * Contract for one card in a chat message: its data and state strings, the models behind them, its
 * type, time and summary, and an update hook.
 */
package cn.fenbedex.talkmoment.chat;

import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

public interface ChatCard {
    public String getData();

    public void setData(String data);

    public String getState();

    WaBasicCardStateModel getStateModel();

    public void setState(String data);

    void setStateModel(WaBasicCardStateModel stateMode);

    public String getType();

    public Object getModel();
    public Object getDataModel();

    public long getTime();

    public String getSummary();

    public Object getExtraData();

    public void update();
}
