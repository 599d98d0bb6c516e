package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * Finds a group to relate to group: fill 1 offers each result to become its parent ("成为子圈"),
 * fill 2 to become its child ("收为子圈"); the row's button sends the application.
 */
public class RelatedGroupSelectorView extends SearchPage {

    public RelatedGroupSelectorView(Context context, int fill, FansGroupModel group) {
        super(context, true, fill, group);
        searchBar.setHint(fill == 1 ? "搜索要加入的父圈" : "搜索要收编的圈子");
    }
}
