package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;

/**
 * A row of the user's own group list: the group row in its "mine" form.
 */
public class WaSelfFansGroupListItemView extends WaSelfFansGroupViewItem {

    public WaSelfFansGroupListItemView(Context context) {
        super(context, true);
    }
}
