/*
 * Searches a group's members by keyword within the shared search page. createResults builds the
 * member list with an empty-state label over it. search first clears both, and for a non-empty
 * keyword asks a provider that is created once for the group. The provider's listener adds the
 * loaded members and shows the label when the list is still empty.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.chat.group.MembersListPage;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaFansGroupSearchProvider;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import java.util.ArrayList;

import unnamed.DataListener;
import unnamed.LayoutUtil;

/**
 * Search inside a group: its members by name; a tapped member's profile opens.
 */
public class ChatSearchPage extends SearchPage {

    private final FansGroupModel group;
    private WaRecycleView<WaUserInfoModel> memberList;
    private TextView emptyView;
    private WaFansGroupSearchProvider provider;

    public ChatSearchPage(Context context, FansGroupModel group, boolean focusInput) {
        super(context, focusInput, 0, group);
        this.group = group;
        searchBar.setHint("搜索圈子内成员");
    }

    @Override
    protected View createResults(Context context) {
        FrameLayout box = new FrameLayout(context);
        memberList = new WaRecycleView<WaUserInfoModel>(context) {
            @Override
            protected WaBaseRecycleItem<WaUserInfoModel> getItemView(ViewGroup parent, int viewType) {
                // Every row, whatever its view type, is the members page's user row.
                return new MembersListPage.UserRow(getContext());
            }
        };
        box.addView(memberList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyView = new TextView(context);
        emptyView.setText("没有找到相关成员");
        emptyView.setTextColor(0xFF909090);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        // The empty-state label is a fixed 120 dp high and sits at the top of the box, over the
        // list.
        box.addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutUtil.dp(120)));
        return box;
    }

    @Override
    protected void search(String keyword) {
        // The previous keyword's results are cleared first, so an empty keyword leaves an empty
        // list with the empty-state label hidden.
        memberList.getAdapter().clear();
        emptyView.setVisibility(GONE);
        if (keyword.isEmpty()) {
            return;
        }
        // Created lazily on the first real search and then kept, so its listener is registered
        // only once and later keywords reuse the same provider.
        if (provider == null) {
            provider = new WaFansGroupSearchProvider(group.groupId);
            provider.addListener(new DataListener.Listener<WaSortableUserInfoModel>() {
                @Override
                public void onListLoaded(ArrayList<WaSortableUserInfoModel> list) {
                    if (list != null) {
                        // Results are appended rather than replacing the list, which relies on
                        // search having cleared it; a null list adds nothing but still updates the
                        // label.
                        memberList.getAdapter().addAll(list);
                    }
                    // The label is shown whenever the adapter is still empty after a load.
                    emptyView.setVisibility(memberList.getAdapter().isEmpty() ? VISIBLE : GONE);
                }
            });
        }
        provider.onSearch(keyword);
    }
}
