/*
 * Recycler view for AllMyJoinedGroupsView that shows title rows for models with isTitle set and
 * group items for the rest. A long press on a group the user does not own opens a menu popup. The
 * popup checks a limit of 10 before a special follow, and after a follow or quit the owner reloads
 * the whole list.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import unnamed.StringUtils;

class JoinedGroupsRecycleView extends WaRecycleView<FansGroupModel> {

    final AllMyJoinedGroupsView owner;
    /**
     * Context used for the menu popup and the limit toast, kept apart from the view's own context.
     */
    final Context popupContext;

    JoinedGroupsRecycleView(AllMyJoinedGroupsView owner, Context context, Context popupContext) {
        super(context);
        this.owner = owner;
        this.popupContext = popupContext;
    }

    @Override
    protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new AllMyJoinedGroupsView.TitleItem(getContext());
        } else {
            final WaSelfFansGroupViewItem item = new WaSelfFansGroupViewItem(getContext(), true);
            item.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // For a group the user owns, the long press is still consumed (returns true)
                    // but no menu opens.
                    if (!item.getModel().isOwner()) {
                        FansGroupMenuPopup popup = new FansGroupMenuPopup(popupContext, item.getModel());
                        popup.setOnShowStickAlertViewListener(new FansGroupMenuPopup.StickAlertListener() {
                            @Override
                            public boolean shouldProceed(FansGroupModel model) {
                                // The check runs only when the group is not yet specially
                                // followed; it counts the size of the owner's whole adapter list,
                                // and at 10 or more it shows a toast and stops. A null list lets
                                // the action go ahead.
                                if (!model.specialFollow) {
                                    if (owner.adapter.items != null && owner.adapter.items.size() >= 10) {
                                        StringUtils.showToast(popupContext, "特别关注不能超过10个");
                                        return false;
                                    }
                                }
                                return true;
                            }

                            @Override
                            public void onFollowed(FansGroupModel model) {
                                // The list is reloaded from FansGroupManager so sections and order
                                // reflect the new follow state.
                                owner.loadJoinedGroups();
                            }

                            @Override
                            public void onQuit(FansGroupModel model) {
                                owner.loadJoinedGroups();
                            }
                        });
                        AppController.getInstance().showDialog(popup, null);
                    }
                    return true;
                }
            });
            return item;
        }
    }

    @Override
    protected int getViewType(int position) {
        return mAdapter.get(position).isTitle ? 1 : 0;
    }
}
