/*
 * A full-screen page that lists the discussion groups under one group id, fetched 20 at a time
 * from a backend list endpoint, with a title-bar action for creating a new group. The constructor
 * builds the title bar, a recycle view wrapped in a LoadingView for loading, empty and error
 * states, and a paging footer, then calls reload(). reload() replaces the DataProvider and starts
 * the first request. The shared loading flag gates the footer and retry actions. Each row,
 * ChatGroupItem, binds one GroupRoom, and its StatusActionView status decides whether a tap opens
 * the group chat, sends a join request or shows a full-group toast.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.R;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.flow.FlowActions;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.RecycleFooterView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.AvatarView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataListener;
import unnamed.DataProvider;
import unnamed.EmptyConfig;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.LoadingView;
import unnamed.PageLoader;
import unnamed.StringUtils;

public class ChatGroupPage extends FrameLayout {
    /**
     * True means no request is in flight and a new load may start; it is cleared before every
     * loader.load() and set again by onDataLoaded or showLoadError, so repeated footer or retry
     * taps cannot start overlapping requests.
     */
    private boolean loading = true;
    private String groupId;
    private TitleBar2 titleBar;
    private DataProvider<GroupRoom> loader;
    private WaRecycleView<GroupRoom> recycleView;
    private WaRecycleAdapter<GroupRoom, ?> adapter;
    private RecycleFooterView footerView;
    private LoadingView stateView;
    /**
     * Stays true until the first page after a reload arrives; only that page switches stateView to
     * content or empty and scrolls to the top.
     */
    private boolean firstPage = true;

    public ChatGroupPage(@NonNull Context context, String groupId, String creatorId, int groupCount) {
        super(context);
        this.groupId = groupId;
        this.setBackgroundColor(0xFFFFFFFF);
        this.titleBar = new TitleBar2(this.getContext());
        this.titleBar.setTitleGravity(Gravity.CENTER_HORIZONTAL);
        // The count in the title comes from the constructor argument and is not refreshed by
        // reload().
        this.titleBar.setTitle("讨论组（" + groupCount + "）");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_new_group);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        this.titleBar.setActionIcon(drawable, "新建组");
        this.titleBar.setActionTextColor(0xFF424242);
        // Pushes CreateGroupView; when it reports true, reload() discards the current rows and
        // fetches again from the first page.
        this.titleBar.setAction(new DelayedTask() {
            @Override
            public void execute() {
                CreateGroupView view = new CreateGroupView(getContext(), groupId, creatorId, new
                        ResultCallback2<Boolean>() {
                            @Override
                            public void onResult(Boolean b) {
                                if (b) {
                                    reload();
                                }
                            }
                        });
                AppController.getInstance().pushPage(view);
            }
        });
        this.addView(this.titleBar);

        // Every view type is rendered by ChatGroupItem.
        this.recycleView = new WaRecycleView(getContext()) {
            @Override
            protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                return new ChatGroupItem(getContext());
            }
        };
        this.adapter = this.recycleView.getAdapter();
        this.footerView = new RecycleFooterView(getContext());
        // Requests the next page only while no request is in flight.
        this.footerView.setActionInterface(new FlowActions.ActionListener() {
            @Override
            public void onAction() {
                if (loading) {
                    loading = false;
                    loader.load();
                }
            }
        });
        this.recycleView.setFooterView(this.footerView);

        // stateView shows its own loading, empty or error display in place of the recycle view
        // until showContent is called from onDataLoaded.
        this.stateView = new LoadingView(getContext());
        this.stateView.setContent(recycleView);
        EmptyConfig config = new EmptyConfig();
        config.setEmptyText("空空如也~");
        this.stateView.setConfig(config);
        this.stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loading) {
                    loading = false;
                    loader.load();
                }
            }
        });
        this.addView(this.stateView);

        // Runs last so that titleBar, adapter, footerView and stateView all exist before any load
        // callback touches them.
        this.reload();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so the title bar takes its natural height at the full
        // width.
        this.titleBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        // stateView gets the rest of the height; e.g. 1920 total with a 144 px title bar leaves
        // 1776.
        LayoutUtil.measureExactly(this.stateView, width, height - this.titleBar.getMeasuredHeight());
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        LayoutUtil.layoutView(this.titleBar, 0, 0);
        LayoutUtil.layoutView(this.stateView, 0, this.titleBar.getBottom());
    }

    /**
     * On the first call loader is still null, so there is nothing to release or clear; later calls
     * drop the old provider and its rows and reset firstPage before building a new one.
     */
    private void reload() {
        if (this.loader != null) {
            this.loader.release();
            this.adapter.clear();
            this.firstPage = true;
        }
        this.loader = new DataProvider<GroupRoom>() {
            @Override
            protected long getInitialCursor() {
                return 0;
            }
        };
        // hasMore always returns true; the end of the list is shown only by
        // footerView.showNoMore() when a page delivers fewer than 20 rooms.
        this.loader.setPageLoader(new PageLoader() {
            @Override
            public boolean hasMore() {
                return true;
            }

            @Override
            public void loadPage(long param, final ResultCallback2 callback) {
                String url = "https://backend.example/arena/room/expert/under/group/list?uid=" + AppPrefs
                        .getUid() + "&group=" + groupId + "&limit=20&start_created_at=" + (param + 1);
                HttpClient.get(url, new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(Exception ex, String s) {
                        // Network errors, a null body, a non-zero err_no, a missing result array
                        // and a parse failure all end in showLoadError, and callback is not called
                        // in any of these cases.
                        if (ex != null || s == null) {
                            showLoadError();
                        } else {
                            try {
                                JSONObject response = new JSONObject(s);
                                if (response.optInt("err_no") != 0) {
                                    showLoadError();
                                } else {
                                    JSONArray result = response.optJSONArray("result");
                                    if (result == null) {
                                        showLoadError();
                                    } else {
                                        List<GroupRoom> groups = new ArrayList<GroupRoom>();
                                        for (int i = 0; i < result.length(); i++) {
                                            // Entries for which fromJson returns null are skipped,
                                            // so a page can hold fewer than 20 rooms after
                                            // filtering and is then treated as the last page.
                                            GroupRoom room = GroupRoom.fromJson(result.optJSONObject(i));
                                            if (room != null) {
                                                groups.add(room);
                                            }
                                        }
                                        callback.onResult(groups);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showLoadError();
                            }
                        }
                    }
                });
            }

            // Re-arms loading, then shows the error in the whole-page state when no rows are
            // loaded, or in the footer so rows already loaded stay visible.
            private void showLoadError() {
                // allow the retry and footer actions to load again
                loading = true;
                if (adapter.size() == 0) {
                    stateView.showError();
                } else {
                    footerView.showError();
                }
            }

            @Override
            public boolean loadCache(long l, ResultCallback2 resultCallback2) {
                return false;
            }
        });
        this.loader.setListener(new DataListener.Listener() {
            @Override
            public void onDataLoaded(ArrayList input) {
                if (input.size() < 20) {
                    footerView.showNoMore();
                }
                adapter.addAll(input);
                loading = true;
                if (firstPage) {
                    stateView.showContent(input.isEmpty());
                    recycleView.scrollToPosition(0);
                    firstPage = false;
                }
            }

            @Override
            public void onExtra(Object param) {

            }

            @Override
            public void onRefreshStateChanged(boolean refresh, boolean isNewFilter) {
            }
        });
        // Cleared before the first load so the footer and retry actions stay inert until this
        // request succeeds or fails.
        this.loading = false;
        this.loader.load();
    }

    /**
     * One list row of fixed 92dp height: avatar on the left, name, member count and description in
     * the middle, and the status control on the right.
     */
    class ChatGroupItem extends WaBaseRecycleItem<GroupRoom> {
        private final int mHeight = LayoutUtil.dp(92);
        private final int mPadding = LayoutUtil.dp(16);
        private AvatarView mAvatar;
        private TextView mName;
        private TextView mMembersCount;
        private TextView mDesc;
        private StatusActionView mStatusActionView;
        private View mLine;

        public ChatGroupItem(@NonNull Context context) {
            super(context);

            this.mAvatar = new AvatarView(getContext(), LayoutUtil.dp(60));
            this.addView(this.mAvatar);

            this.mName = new TextView(getContext());
            this.mName.setTextColor(0xFF424242);
            this.mName.setTextSize(18);
            this.mName.setSingleLine();
            this.mName.setEllipsize(TextUtils.TruncateAt.END);
            this.addView(this.mName);

            this.mMembersCount = new TextView(getContext());
            this.mMembersCount.setTextColor(0xFF808080);
            this.mMembersCount.setTextSize(12);
            this.mMembersCount.setSingleLine();
            this.mMembersCount.setEllipsize(TextUtils.TruncateAt.END);
            this.addView(this.mMembersCount);

            this.mDesc = new TextView(getContext());
            this.mDesc.setTextColor(0xFFA6A6A6);
            this.mDesc.setTextSize(12);
            this.mDesc.setSingleLine();
            this.mDesc.setEllipsize(TextUtils.TruncateAt.END);
            this.mDesc.setVisibility(GONE);
            this.addView(this.mDesc);

            this.mStatusActionView = new StatusActionView(getContext());
            this.addView(this.mStatusActionView);

            this.mLine = new View(getContext());
            this.mLine.setBackgroundColor(0xFFF1F3F5);
            this.addView(this.mLine);

            // Tapping the row branches on the status shown: 2 opens the group chat with avatar
            // URLs (host first, then members) and the member ids as a JSON array string, 1 sends a
            // join request, and any other value shows the full-group toast.
            this.setOnItemClickListener(new WaRecycleView.OnItemClickListener<GroupRoom>() {
                @Override
                public void onItemClick(GroupRoom item, View view) {
                    ChatGroupItem itemView = (ChatGroupItem) view;
                    if (itemView.mStatusActionView.status == 2) {
                        JSONArray array = new JSONArray();
                        for (WaUserInfoModel i : item.getMembers()) {
                            array.put(i.getUserId());
                        }

                        List<String> urls = new ArrayList<String>();
                        urls.add(item.getHost().getAvatar());
                        for (WaUserInfoModel i : item.getMembers()) {
                            urls.add(i.getAvatar());
                        }

                        TalkManager.getInstance().openGroupChat(getContext(), item.getRoom(), item.getHost()
                                        .getUserId(),
                                item.getName(), item.getGroup(), urls, array.toString());
                    } else if (itemView.mStatusActionView.status == 1) {
                        // join the group
                        joinTheGroup();
                    } else {
                        StringUtils.showToast(context, "讨论组已满~");
                    }
                }
            });
        }

        /**
         * Captures mModel when called; on success it marks the room joined and adds one to its
         * size, but rebinds only if this row still shows the same model, since the row may have
         * been rebound while the request ran. Failures leave the model unchanged and show nothing.
         */
        private void joinTheGroup() {
            final GroupRoom model = mModel;
            String url = "https://backend.example/arena/room/expert/join?uid=" + AppPrefs.getUid() +
                    "&room=" + mModel.getRoom();
            HttpClient.get(url, new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception ex, String s) {
                    if (ex != null || s == null) {
                    } else {
                        try {
                            JSONObject response = new JSONObject(s);
                            if (response.optInt("err_no") != 0) {
                            } else {
                                model.setJoined(true);
                                model.getMembers();
                                model.setSize(model.getSize() + 1);
                                if (mModel == model) {
                                    onModelChanged(model);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Avatar and status control are measured with UNSPECIFIED specs so they take their own
            // sizes before the text width is derived.
            this.mAvatar.measure(0, 0);
            this.mStatusActionView.measure(0, 0);
            // Text width is what remains after both side views, two 16dp outer paddings and two
            // 12dp gaps; at density 1 with width 360, a 60 px avatar and a 32 px status control it
            // is 360 - 60 - 32 - 32 - 24 = 212.
            int remainder = width - this.mAvatar.getMeasuredWidth() - this.mStatusActionView.getMeasuredWidth() - mPadding * 2 - LayoutUtil.dp(12) * 2;
            this.mName.measure(MeasureSpec.makeMeasureSpec
                    (remainder, MeasureSpec.EXACTLY), 0);
            this.mMembersCount.measure(MeasureSpec.makeMeasureSpec
                    (remainder, MeasureSpec.EXACTLY), 0);
            this.mDesc.measure(MeasureSpec.makeMeasureSpec
                    (remainder, MeasureSpec.EXACTLY), 0);
            LayoutUtil.measureExactly(this.mLine, width, LayoutUtil.dp(1));
            this.setMeasuredDimension(width, mHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The avatar is vertically centred; the text column starts 12dp to its right.
            LayoutUtil.layoutView(this.mAvatar, mPadding, (this.getMeasuredHeight() - this.mAvatar.getMeasuredHeight()) / 2);
            // The 8 offset below the avatar top is in raw pixels, not dp.
            LayoutUtil.layoutView(this.mName, this.mAvatar.getRight() + LayoutUtil.dp(12), this.mAvatar.getTop() + 8);
            LayoutUtil.layoutView(this.mMembersCount, this.mName.getLeft(), this.mName.getBottom() + LayoutUtil.dp(8));
            // mDesc is positioned and filled in onModelChanged even though it is created GONE.
            LayoutUtil.layoutView(this.mDesc, this.mMembersCount.getLeft(), this.mMembersCount.getBottom() + LayoutUtil.dp(2));
            LayoutUtil.layoutView(this.mStatusActionView, this.getMeasuredWidth() - mPadding - this.mStatusActionView
                    .getMeasuredWidth(), (this.getMeasuredHeight() - this.mStatusActionView.getMeasuredHeight())
                    / 2);
            LayoutUtil.layoutView(this.mLine, 0, this.getMeasuredHeight() - LayoutUtil.dp(1));
        }

        /**
         * Rebinds all row content from item; the avatar list puts the host first, then each
         * member.
         */
        @Override
        protected void onModelChanged(GroupRoom item) {
            this.mName.setText(item.getName());
            this.mMembersCount.setText(item.getSize() + "人");
            this.mDesc.setText(StringUtils.isEmpty(item.getDesc()) ? "还没有描述" : item.getDesc());
            List<String> urls = new ArrayList<String>();
            urls.add(item.getHost().getAvatar());
            for (WaUserInfoModel i : item.getMembers()) {
                urls.add(i.getAvatar());
            }
            this.mAvatar.setUrls(urls);
            // Joined rooms show 2; otherwise 1, replaced by 0 when size has reached capacity, e.g.
            // capacity 5 with size 5 gives 0 while capacity 5 with size 4 keeps 1.
            this.mStatusActionView.setStatus(item.isJoined() ? 2 : 1);
            if (!item.isJoined() && item.getCapacity() <= item.getSize()) {
                this.mStatusActionView.setStatus(0);
            }
        }

        /**
         * A 32dp-wide column with an icon above a small label, reflecting one of three statuses
         * that the row click handler also reads.
         */
        class StatusActionView extends FrameLayout {
            // 0: group is full, 1: can join, 2: already joined
            private int status;
            private ImageView icon;
            private TextView label;

            public StatusActionView(@NonNull Context context) {
                super(context);
                this.icon = new ImageView(getContext());
                this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                this.addView(this.icon);

                this.label = new TextView(getContext());
                this.label.setTextSize(10);
                this.addView(this.label);
                // New rows start in the can-join state until onModelChanged sets the real status.
                this.setStatus(1);
            }

            /**
             * Sets label text, colour, icon and click behaviour together so they always match
             * status; a value outside 0 to 2 keeps the previous label and icon but clears the
             * click listener.
             */
            public void setStatus(int status) {
                this.status = status;
                if (status == 0) {
                    this.label.setText("已满");
                    this.label.setTextColor(0xFFFF7A00);
                    this.icon.setImageResource(R.drawable.ic_group_full);
                } else if (status == 2) {
                    this.label.setText("已加入");
                    this.label.setTextColor(0xFFCCCCCC);
                    this.icon.setImageResource(R.drawable.ic_group_joined);
                } else if (status == 1) {
                    this.label.setText("加入组");
                    this.label.setTextColor(0xFF46C01B);
                    this.icon.setImageResource(R.drawable.ic_group_join);
                }
                // Status 1 joins the group and status 0 shows the full-group toast; status 2
                // removes the listener.
                if (status == 1) {
                    this.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            joinTheGroup();
                        }
                    });
                } else if (status == 0) {
                    this.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StringUtils.showToast(getContext(), "讨论组已满~");
                        }
                    });
                } else {
                    this.setOnClickListener(null);
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Width is fixed at 32dp; height is the square icon plus the label height plus
                // 1dp, and the label width is capped at 32dp.
                int width = LayoutUtil.dp(32);
                LayoutUtil.measureSquare(this.icon, width);
                this.label.measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.AT_MOST), 0);
                this.setMeasuredDimension(width,
                        this.icon.getMeasuredHeight() + this.label.getMeasuredHeight() + LayoutUtil.dp(1));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // The icon is centred horizontally at the top and the label is centred
                // horizontally at the bottom edge, so the 1dp gap falls between them.
                LayoutUtil.layoutView(this.icon, (this.getMeasuredWidth() - this.icon.getMeasuredWidth()) / 2, 0);
                LayoutUtil.layoutView(this.label, (this.getMeasuredWidth() - this.label.getMeasuredWidth()) / 2, this
                        .getMeasuredHeight() - this.label.getMeasuredHeight());
            }
        }
    }
}
