/*
 * Shows the user's fan groups in one list under a title bar and a search bar. The constructor
 * builds the three children, then calls loadJoinedGroups. That call empties the searchable
 * `groups` list, starts a fresh GroupListAdapter and asks FansGroupManager for the groups section
 * by section. Each callback appends to both the list and the adapter, and the recommended-groups
 * callback pushes the adapter's items to the screen and hides the loading indicator.
 * JoinedGroupsRecycleView reads `adapter` and calls loadJoinedGroups again after a follow or quit,
 * and every shown item carries an observer that can trigger a full reload.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import unnamed.LayoutUtil;

public class AllMyJoinedGroupsView extends FrameLayout {

    /**
     * Package-visible so JoinedGroupsRecycleView can count its items before a special follow; its
     * items are the full sectioned list shown whenever the search text is empty.
     */
    GroupListAdapter adapter;
    private SearchBar subHeader;
    private WaRecycleView<FansGroupModel> recyclerView;
    private TitleBar2 header;
    /**
     * Flat copy of the groups received in the current load; the search scans this list, not the
     * adapter.
     */
    private List<FansGroupModel> groups;
    /**
     * The observer attached in the last finished load, kept so the next load can detach it from
     * the old items before they are dropped.
     */
    private Observer itemObserver;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        // Header and search bar get height spec 0 (UNSPECIFIED) so they take their natural height,
        // and the list gets exactly what is left: a 1920 px view with a 144 px header and a 120 px
        // search bar gives the list 1656 px.
        header.measure(widthMeasureSpec, 0);
        subHeader.measure(widthMeasureSpec, 0);
        recyclerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - header.getMeasuredHeight() - subHeader.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.setPosition(header, 0, 0);
        LayoutUtil.setPosition(subHeader, 0, header.getBottom());
        // The list starts 1 dp below the search bar, leaving a thin line of the background colour
        // between them.
        LayoutUtil.setPosition(recyclerView, 0, subHeader.getBottom() + LayoutUtil.dpScaled(1));
    }

    /**
     * Clears the local copy and the adapter and shows loading. Each section callback then appends to both groups
     * and the adapter, and onRecommendedGroups finishes the load.
     */
    final void loadJoinedGroups() {
        AppController.getInstance().showLoading();
        // Old items keep their observer until it is removed here; without this step a change on an
        // item from an earlier load would still start a reload.
        if (itemObserver != null) {
            for (FansGroupModel model : adapter.getItems()) {
                model.deleteObserver(itemObserver);
            }
        }
        // A new adapter is built rather than emptying the old one, so the recycler view keeps
        // showing the previous rows until onRecommendedGroups replaces them.
        adapter = new GroupListAdapter();
        groups.clear();
        FansGroupManager.getInstance().loadUserGroups(new FansGroupManager.GroupListCallback() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onHostGroup(FansGroupModel fansGroupModel) {
                groups.add(fansGroupModel);
                adapter.addItem(fansGroupModel);
            }

            @Override
            public void onOwnedGroups(ArrayList<FansGroupModel> arrayList) {
                groups.addAll(arrayList);
                adapter.addItems(arrayList);
            }

            @Override
            public void onJoinedGroups(ArrayList<FansGroupModel> arrayList) {
                groups.addAll(arrayList);
                adapter.addJoinedGroups(arrayList);
            }

            @Override
            public void onRecommendedGroups(ArrayList<FansGroupModel> arrayList) {
                groups.addAll(arrayList);
                adapter.addRecommendedGroups(arrayList);

                final List<FansGroupModel> items = adapter.getItems();
                Observer observer = new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        // Only a FansGroupModel notifying with loaded == false starts a reload; a
                        // notification with loaded true is ignored.
                        if (observable instanceof FansGroupModel) {
                            boolean loaded = ((FansGroupModel) observable).loaded;
                            if (!loaded) {
                                loadJoinedGroups();
                            }
                        }
                    }
                };
                itemObserver = observer;
                // Every shown item, title rows included, has pending cleared and gets the same
                // observer instance, which is what lets the next load detach it.
                for (FansGroupModel model : items) {
                    model.pending = false;
                    model.addObserver(observer);
                }
                recyclerView.getAdapter().replaceWith(items);
                AppController.getInstance().hideLoading();
            }

            @Override
            public void onOtherGroups(ArrayList<FansGroupModel> arrayList) {
                groups.addAll(arrayList);
                adapter.addOtherGroups(arrayList);
            }
        });
    }

    protected AllMyJoinedGroupsView() {
        super(null);
    }

    /**
     * The title bar, a search bar that narrows the list to the groups whose name holds its words,
     * and the user's groups by section, loaded at once.
     */
    public AllMyJoinedGroupsView(Context context) {
        super(context);
        setBackgroundColor(0xFFF1F3F5);
        header = new TitleBar2(context);
        header.setTitle("我加入的圈子");
        addView(header);
        subHeader = new SearchBar(context, new ResultCallback2<String>() {
            @Override
            public void onResult(String words) {
                List<FansGroupModel> found = new ArrayList<>();
                for (FansGroupModel group : groups) {
                    // The match is a case-sensitive substring test on the trimmed words, and
                    // groups with a null name are skipped; for input "  abc " the test is
                    // contains("abc").
                    if (group.name != null && group.name.contains(words.trim())) {
                        found.add(group);
                    }
                }
                // Blank input after trimming restores the full sectioned list with its titles,
                // instead of the flat matches that contains("") would give.
                recyclerView.getAdapter().replaceWith(words.trim().isEmpty() ? adapter.getItems() : found);
            }
        });
        subHeader.setHint("搜索圈子");
        addView(subHeader);
        // The context is passed twice: once as the view's context and once as the context for the
        // long-press menu popup and its toast.
        recyclerView = new JoinedGroupsRecycleView(this, context, context);
        addView(recyclerView);
        // Adapter and list are created before loadJoinedGroups, which clears and fills both.
        adapter = new GroupListAdapter();
        groups = new ArrayList<>();
        loadJoinedGroups();
    }

    /**
     * Section title row: white, 40 dp high, with one bold line of text taken from the model's
     * title and cut with an ellipsis at the end.
     */
    static class TitleItem extends WaBaseRecycleItem<FansGroupModel> {
        private TextView mTitle;

        public TitleItem(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mTitle = new TextView(getContext());
            mTitle.setTextSize(16);
            mTitle.setTextColor(0xff424242);
            mTitle.setSingleLine();
            mTitle.setEllipsize(TextUtils.TruncateAt.END);
            mTitle.getPaint().setFakeBoldText(true);
            addView(mTitle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // The text width is the row width minus 32 dp, for a 16 dp margin on each side; a 360
            // dp wide row gives 328 dp.
            mTitle.measure(MeasureSpec.makeMeasureSpec(width - LayoutUtil.dpScaled(32), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, LayoutUtil.dpScaled(40));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The text is bottom-aligned with a 2 dp gap: its top is 40 dp − 2 dp − text height.
            LayoutUtil.setPosition(mTitle, LayoutUtil.dpScaled(16), getMeasuredHeight() - LayoutUtil.dpScaled(2) - mTitle.getMeasuredHeight());
        }

        @Override
        protected void onModelChanged(FansGroupModel fansGroupModel) {
            mTitle.setText(fansGroupModel.title);
        }
    }
}
