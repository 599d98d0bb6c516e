/*
 * Callback through which a talk list view is given a full list of talk models, or told to insert
 * or remove one.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import java.util.ArrayList;

public interface TalkCardListener {
    void setTalkModels(ArrayList<WaTalkModel> talkModels);

    void insertTalkModel(WaTalkModel talkModel);
    void removeTalkModel(WaTalkModel talkModel);
}
