/*
 * Specializes DataProvider for FansGroupModel items and adds no behavior of its own.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.DataProvider;

public class FansGroupAdapter extends DataProvider<FansGroupModel> {
}
