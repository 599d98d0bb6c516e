package cn.fenbedex.talkmoment.home.user.fansgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the flat row list of the user's groups from the sections FansGroupManager delivers:
 * each non-empty section gets a title row (a model with isTitle) followed by its groups.
 */
public class GroupListAdapter {

    public final ArrayList<FansGroupModel> items = new ArrayList<>();

    /** The group the user hosts. */
    public void addItem(FansGroupModel hostGroup) {
        addSection("我的圈子", java.util.Collections.singletonList(hostGroup));
    }

    /** The groups the user follows specially. */
    public void addItems(List<FansGroupModel> groups) {
        addSection("特别关注", groups);
    }

    public void addOtherGroups(List<FansGroupModel> groups) {
        addSection("我管理的圈子", groups);
    }

    public void addJoinedGroups(List<FansGroupModel> groups) {
        addSection("我加入的圈子", groups);
    }

    public void addRecommendedGroups(List<FansGroupModel> groups) {
        addSection("推荐圈子", groups);
    }

    public List<FansGroupModel> getItems() {
        return items;
    }

    private void addSection(String title, List<FansGroupModel> groups) {
        if (groups == null || groups.isEmpty()) {
            return;
        }
        FansGroupModel titleRow = new FansGroupModel();
        titleRow.isTitle = true;
        titleRow.title = title;
        items.add(titleRow);
        items.addAll(groups);
    }
}
