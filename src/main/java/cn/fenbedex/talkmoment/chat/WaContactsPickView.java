/*
 * Shows a searchable list of contacts, each with avatar, name and a check mark, and collects the
 * picked ones. It works in one of two modes: setData installs a fixed list filtered locally by
 * nickname, while setProvider pages contacts in through a DataProvider. An optional SearchCallback
 * delivers its results through the same DataListener callbacks. Pick state lives in PickItem
 * wrappers, so it survives filtering and rebinding, and every check change reports the current
 * pick count to an optional listener. A footer loads the next page from whichever source matches
 * the search box text.
 */
package cn.fenbedex.talkmoment.chat;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.ugc.SearchBar;

import java.util.ArrayList;
import java.util.List;

import unnamed.CircleTransform;
import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.EmptyConfig;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.RequestOptions;
import unnamed.StringUtils;
import unnamed.UrlUtils;

public class WaContactsPickView extends FrameLayout implements DataListener.Listener {

    /**
     * Row view bound to one PickItem; the checked state is read from and written to that item
     * rather than kept in the view.
     */
    static class ContactItem extends WaBaseRecycleItem<PickItem> implements Checkable {
        private ImageView mAvatar;
        private TextView mName;
        private ImageView mRadio;
        private PickItem mModel;
        private final int mHeight = LayoutUtil.dpToPx(60);

        public interface CheckChangedCallback {
            void onCheckChanged(ContactItem v, boolean checked);
        }

        private CheckChangedCallback mListener;

        public ContactItem(@NonNull Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mRadio = new ImageView(getContext());
            mRadio.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mRadio);
            mName = new TextView(getContext());
            mName.setTextSize(16);
            mName.setTextColor(0xff424242);
            addView(mName);
            mAvatar = new ImageView(getContext());
            mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(mAvatar);
            // Does nothing here because no model is bound yet; the radio image is first set when
            // onModelChanged binds an item.
            setChecked(false);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }

        /**
         * Binding calls setChecked, which fires the check listener, so the pick count is reported
         * again each time a row is bound.
         */
        @Override
        protected void onModelChanged(PickItem pickItem) {
            this.mModel = pickItem;
            String avatarUrl = UrlUtils.formatImageUrl(pickItem.contact.getAvatar());
            ImageLoader.with(getContext())
                    .load(avatarUrl)
                    .apply(new RequestOptions()
                            .cacheStrategy(ImageOptions.CACHED)
                            .transform(new CircleTransform(getContext(), LayoutUtil.dpToPx(40)))
                            .placeholder(R.mipmap.default_user_avatar))
                    .into(mAvatar);
            mName.setText(pickItem.contact.getNickName());
            setChecked(mModel.isPicked());
        }

        public void setOnCheckChangedListener(CheckChangedCallback listener) {
            this.mListener = listener;
        }

        /**
         * Row width follows the parent and height is always 60dp; the radio is measured at 18dp
         * and the avatar at 40dp, while the name takes its natural size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            LayoutUtil.measureExactly(mRadio, LayoutUtil.dpToSize(18));
            mName.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            LayoutUtil.measureExactly(mAvatar, LayoutUtil.dpToSize(40));
            setMeasuredDimension(widthSize, mHeight);
        }

        /**
         * Avatar sits 18dp from the left, name 12dp right of the avatar, radio 20dp from the right
         * edge, each centered vertically; e.g. the 40dp avatar gets a top of (60 - 40) / 2 = 10dp.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            LayoutUtil.layout(mAvatar, LayoutUtil.dpToPx(18), (mHeight - mAvatar.getMeasuredHeight()) / 2);
            LayoutUtil.layout(mName, mAvatar.getRight() + LayoutUtil.dpToPx(12), (mHeight - mName.getMeasuredHeight()) / 2);
            LayoutUtil.layout(mRadio, getMeasuredWidth() - LayoutUtil.dpToPx(20) - mRadio.getMeasuredWidth(),
                    (mHeight - mRadio.getMeasuredHeight()) / 2);
        }

        /**
         * With no bound model this is a no-op; otherwise it swaps the radio image, stores the pick
         * on the model and notifies the listener even when the value did not change.
         */
        @Override
        public void setChecked(boolean checked) {
            if (mModel == null) {
                return;
            }
            if (checked) {
                mRadio.setImageResource(R.mipmap.bubble_selected);
            } else {
                mRadio.setImageResource(R.mipmap.bubble_select);
            }
            mModel.setPicked(checked);
            if (mListener != null) {
                mListener.onCheckChanged(this, checked);
            }
        }

        @Override
        public boolean isChecked() {
            return mModel == null ? false : mModel.isPicked();
        }

        @Override
        public void toggle() {
            if (mModel == null) {
                return;
            }
            setChecked(!mModel.isPicked());
        }
    }

    public interface SearchCallback {
        void onSearch(String content);
    }

    /**
     * Wraps a contact with its picked flag so selections stay with the data, not with the recycled
     * row view.
     */
    static class PickItem {
        private WaUserInfoModel contact;
        private boolean picked;

        public boolean isPicked() {
            return picked;
        }

        public void setPicked(boolean picked) {
            this.picked = picked;
        }
    }

    private LoadingView contentView;
    private SearchBar searchBox;
    private WaRecycleView<PickItem> recycleView;
    private WaRecycleAdapter adapter;
    /**
     * Master list for fixed-list mode; the adapter may hold a filtered subset of the same PickItem
     * objects.
     */
    private List<PickItem> allContacts;
    private DataProvider<WaSortableUserInfoModel> provider;
    private SearchCallback searchProvider;
    private ResultCallback2<Integer> checkCountListener;
    /**
     * Guards against duplicate page requests: cleared when a load is started, set again only when
     * a non-empty page arrives.
     */
    private boolean canLoadMore = true;
    private RecycleFooterView footerView;
    /**
     * Set once an empty or null page arrives; further load-more calls are ignored until a new
     * search resets it.
     */
    private boolean loadFinished = false;
    /**
     * Makes the first page after a reset scroll the list to the top.
     */
    private boolean firstLoad = true;

    public WaContactsPickView(@NonNull Context context) {
        super(context);

        // add search box
        searchBox = new SearchBar(context, new ResultCallback2<String>() {
            @Override
            public void onResult(final String text) {
                // Without a provider the search filters allContacts locally; the query is
                // lower-cased and trimmed, so an empty query matches every contact. Example: query
                // " Ann" matches nicknames "anna" and "JoAnn". The list then scrolls to the top.
                if (provider == null) {
                    // no data provider, local search
                    final List<PickItem> matched = new ArrayList<>();
                    for(PickItem item : allContacts) {
                        if (item.contact.getNickName().toLowerCase().contains(text.toLowerCase().trim())) {
                            matched.add(item);
                        }
                    }
                    AppController.getInstance().post(new DelayedTask() {
                        @Override
                        public void execute() {
                            adapter.replaceWith(matched);
                            recycleView.scrollToPosition(0);
                        }
                    });
                } else if (searchProvider != null) {
                    provider.reset();
                    footerView.resetState();
                    adapter.clear();
                    firstLoad = true;
                    loadFinished = false;
                    ((DataListener.Source) searchProvider).reset();
                    if (StringUtils.isEmpty(text)) {
                        provider.loadNext();
                    } else {
                        searchProvider.onSearch(text);
                    }
                }
            }
        });
        addView(searchBox);

        // add recycle view as content
        recycleView = new WaRecycleView<PickItem>(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                // Every row is wired to checkChangedListener so checks update the pick count.
                ContactItem contactItem = new ContactItem(getContext());
                contactItem.setOnCheckChangedListener(checkChangedListener);
                return contactItem;
            }
        };
        adapter = recycleView.getAdapter();

        footerView = new RecycleFooterView(getContext());
        recycleView.setFooterView(footerView);

        footerView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onLoadMore() {
                // Load-more is ignored after the last page or while a request is outstanding; an
                // empty search box pages the provider, otherwise the search source is paged.
                if (loadFinished) {
                    return;
                }
                if (!canLoadMore) {
                    return;
                }
                canLoadMore = false;
                if (StringUtils.isEmpty(searchBox.getText())) {
                    // load more
                    if (provider != null){
                        provider.loadNext();
                    }
                } else {
                    if (searchProvider != null) {
                        ((DataListener.Source) searchProvider).loadNext();
                    }
                }
            }
        });

        contentView = new LoadingView(context);
        contentView.setConfig(new EmptyConfig().setEmptyText("空空如也"));
        contentView.setContent(recycleView);
        addView(contentView);
    }

    public void setSearchHint(String hint) {
        searchBox.setHint(hint);
    }

    /**
     * In fixed-list mode the master list is scanned, so picks hidden by a local filter are still
     * returned. Otherwise only items currently in the adapter are scanned.
     */
    public List<WaUserInfoModel> getPickedContacts() {
        List<WaUserInfoModel> result = new ArrayList<>();
        if (provider == null && allContacts != null) {
            for (PickItem item : allContacts) {
                if (item.isPicked()) {
                    result.add(item.contact);
                }
            }
            return result;
        }
        for (int i = 0; i < adapter.size(); i++) {
            PickItem item = (PickItem) adapter.get(i);
            if (item.isPicked()) {
                result.add(item.contact);
            }
        }
        return result;
    }

    /**
     * Recounts picks with getPickedContacts on every change, so the listener always gets a full
     * total rather than a delta.
     */
    ContactItem.CheckChangedCallback checkChangedListener = new ContactItem.CheckChangedCallback() {
        @Override
        public void onCheckChanged(ContactItem v, boolean checked) {
            if (checkCountListener == null) {
                return;
            }
            int pickCount = getPickedContacts().size();
            checkCountListener.onResult(pickCount);
        }
    };

    public void setOnCheckCountChangedListener(ResultCallback2<Integer> listener) {
        this.checkCountListener = listener;
    }

    /**
     * Switches to fixed-list mode: detaches any provider so its pages stop arriving, removes the
     * footer, and passes the adapter a separate list so local filtering never changes allContacts.
     */
    public void setData(List<WaUserInfoModel> myContacts) {
        adapter.clear();
        contentView.showEmpty(myContacts.isEmpty());
        if (provider != null) {
            provider.removeListener(this);
            provider = null;
        }

        recycleView.removeFooterView();
        allContacts = convertToItems(myContacts);
        adapter.replaceWith(new ArrayList<PickItem>(allContacts));
    }

    /**
     * Switches to paged mode and requests the next page at once; the search box is hidden unless a
     * search source is already set, so calling setSearchProvider afterwards shows it again.
     */
    public void setProvider(DataProvider<WaSortableUserInfoModel> provider) {
        adapter.clear();
        if (this.provider != null) {
            this.provider.removeListener(this);
        }
        this.provider = provider;
        this.provider.addListener(this);
        this.provider.loadNext();
        if (searchProvider == null) {
            searchBox.setVisibility(GONE);
        }
    }

    /**
     * The search callback must also be a DataListener.Source: it is cast to register this view as
     * its listener, so its results arrive in onDataLoaded like provider pages.
     */
    public void setSearchProvider(SearchCallback provider) {
        adapter.clear();
        if (this.searchProvider != null) {
            ((DataListener.Source) this.searchProvider).removeListener(this);
        }
        this.searchProvider = provider;
        ((DataListener.Source) this.searchProvider).addListener(this);
        if (this.searchProvider != null) {
            searchBox.setVisibility(VISIBLE);
        }
    }

    /**
     * The search box takes its own height when visible; the content view gets exactly the rest of
     * the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (searchBox.getVisibility() == VISIBLE) {
            searchBox.measure(widthMeasureSpec, 0);
        }
        contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize - searchBox.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (searchBox.getVisibility() == VISIBLE) {
            LayoutUtil.layout(searchBox, 0, 0);
        }
        // Content starts 1dp below the bottom of the search box.
        LayoutUtil.layout(contentView, 0, searchBox.getBottom() + LayoutUtil.dpToPx(1));
    }

    /**
     * Shared by provider and search source. A null or empty page ends paging: the posted task
     * shows the empty view only if no rows were loaded before, and marks loading finished. A
     * non-empty page is appended, re-enables load-more, and scrolls to the top if it is the first
     * page since a reset.
     */
    @Override
    public void onDataLoaded(ArrayList arrayList) {
        if (arrayList == null || arrayList.isEmpty()) {
            AppController.getInstance().post(new DelayedTask() {
                @Override
                public void execute() {
                    if (adapter.size() == 0) {
                        footerView.hideLoading();
                        contentView.showEmpty(true);
                    }
                    loadFinished = true;
                    footerView.showLoadFinished();
                }
            });
            return;
        }
        contentView.showEmpty(false);
        adapter.addAll(convertToItems(arrayList));
        if (firstLoad) {
            recycleView.scrollToPosition(0);
            firstLoad = false;
        }
        canLoadMore = true;
    }

    /**
     * Each call creates fresh unpicked PickItems, so picks are not carried over from earlier
     * lists.
     */
    private List<PickItem> convertToItems(List<? extends WaUserInfoModel> userInfos) {
        List<PickItem> result = new ArrayList<>();
        for(WaUserInfoModel item : userInfos) {
            PickItem pickItem = new PickItem();
            pickItem.contact = item;
            result.add(pickItem);
        }
        return result;
    }

    @Override
    public void onDataReceived(Object o) {
    }

    @Override
    public void onLoadStateChanged(boolean b, boolean b1) {
    }
}
