/*
 * Central singleton for the group feature. It builds request URLs and JSON bodies, sends them
 * through HttpClient, and either turns the JSON answers into FansGroupModel objects through
 * parseGroup and fillGroup or hands the raw results to callbacks. Most methods send a single
 * request and answer through a single asynchronous callback; depending on the method, failure
 * shows up as null, false, an error string, or no call at all. The instance also keeps per-session
 * state: the last loaded group list, the cached host group, the selected group ids with their
 * observers, a stack of open detail pages, a loading flag and one pending thumbnail listener, and
 * reset clears most of it. Opening a group runs fetchGroup, then parseGroup, then openGroupPage,
 * which shows the group view and reacts when that view is entered.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import cn.fenbedex.corelib.core.DataCallback;
import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.PageCallback;
import cn.fenbedex.corelib.core.PairCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.VoteDetailView;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.detail.ActivityDetailView;
import cn.fenbedex.talkmoment.activity.detail.WaRankModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.ShareHelper;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.share.ShareDialog;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.group.GroupListBridge;
import cn.fenbedex.talkmoment.group.combination.CombinationActionParams;
import cn.fenbedex.talkmoment.home.user.FansGroupJoinDialog;
import cn.fenbedex.talkmoment.topic.rank.TopicRankItem;
import cn.fenbedex.talkmoment.widget.ActionSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.DialogCallback;
import unnamed.EventTracker;
import unnamed.HashUtils;
import unnamed.HttpClient;
import unnamed.InputDialog;
import unnamed.LocationCallback;
import unnamed.LocationInfo;
import unnamed.LocationManager;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.TabBadge;
import unnamed.TextResponseCallback;
import unnamed.ThumbnailListener;
import unnamed.UrlUtils;
import unnamed.UserManager;

/**
 * Reached only through getInstance, since the constructor is private, so every caller shares the
 * same cached lists, selections and page stack.
 */
public class FansGroupManager {

    /**
     * Receives the outcome of loadUserGroups. onEmpty is called only when the request fails or the
     * body is not a JSON array. Otherwise onHostGroup is called for each group the current user
     * hosts, while the list is still being scanned. After that, the four list callbacks are called
     * once each, always in the order owned, other, joined, recommended. Any of those lists may be
     * empty.
     */
    public interface GroupListCallback {
        void onEmpty();

        void onHostGroup(FansGroupModel model);

        void onOwnedGroups(ArrayList<FansGroupModel> owns);

        void onJoinedGroups(ArrayList<FansGroupModel> joins);

        void onRecommendedGroups(ArrayList<FansGroupModel> groups);

        void onOtherGroups(ArrayList<FansGroupModel> others);
    }

    /**
     * Marked volatile so that a thread taking the unsynchronized fast path in getInstance only
     * ever sees a fully constructed instance.
     */
    static volatile FansGroupManager INSTANCE;

    /**
     * Full result of the last successful loadUserGroups, in server order without duplicate ids. It
     * stays null until the first load; leaveGroup removes entries from it and reset empties it.
     */
    private ArrayList<FansGroupModel> groups;
    /**
     * Hash of the last response body that loadRecommendedJoinedList accepted. An identical body is
     * skipped, and the empty string means no body has been accepted yet, so the first response
     * always goes through.
     */
    private String lastResultMd5 = "";

    private FansGroupManager() {
    }
    /**
     * Set by enterGroup while its fetch is in flight, so extra taps during that time are dropped
     * instead of opening the same group twice.
     */
    private boolean isEntering = false;

    public static FansGroupManager getInstance() {
        // Double-checked creation. The outer check avoids taking the lock once the instance
        // exists; the inner check stops two threads that both saw null from each building their
        // own instance.
        if (INSTANCE == null) {
            synchronized (FansGroupManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FansGroupManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Creates a group with the current user as founder. The callback gets one of four values: null
     * on transport or parse failure, the server's err_msg String on a reported error, Boolean true
     * when the answer carries no group object, or a FansGroupModel. Callers have to check the
     * runtime type.
     */
    public void createGroup(String avatar,
                            String background,
                            String name,
                            String desc,
                            boolean visibility,
                            String secreteCode,
                            final ResultCallback callback){
        // Null avatar, background and desc become empty strings, so those keys are always sent.
        // name and secreteCode are passed as they are, and Android's JSONObject.put with a null
        // value removes the key, so a null name or code is simply left out of the body.
        if (avatar == null) {
            avatar = "";
        }
        if (background == null) {
            background = "";
        }
        if (desc == null) {
            desc = "";
        }
        JSONObject request = new JSONObject();
        try {
            request.put("founder_uid", AppPrefs.getUid());
            request.put("name", name);
            request.put("desc", desc);
            request.put("avatar", avatar);
            request.put("background", background);
            // The boolean is sent as the string "PUBLIC" or "PRIVATE". The code travels separately
            // as visibility_code.
            request.put("visibility", visibility ? "PUBLIC" : "PRIVATE");
            request.put("visibility_code", secreteCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = POST_URL;
        HttpClient.post(url, request.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject result = StringUtils.parseObject(s);
                if (result == null) {
                    callback.onResult(null);
                    return;
                }

                // The error sits in a nested "error" object. Only a non-empty err_msg counts as
                // failure, so an error object without a message falls through to the success
                // handling.
                JSONObject error = result.optJSONObject("error");
                String error_msg = error == null ? null : error.optString("err_msg");
                if (!StringUtils.isEmpty(error_msg)) {
                    callback.onResult(error_msg);
                    return;
                }

                if (result != null) {
                    // When the answer reports bean changes, the app-wide counters are updated from
                    // total_bean_delta and total_bean before the caller hears about the result.
                    JSONObject beans = result.optJSONObject("beans");
                    if (beans != null) {
                        AppController.getInstance().updateBeans(
                                beans.optInt("total_bean_delta"),
                                beans.optInt("total_bean"));
                    }
                }

                JSONObject object = result.optJSONObject("group");
                if (object == null) {
                    callback.onResult(true);
                    return;
                }

                // The creator is treated as both auditor and member of the new group, so audited
                // and joined are forced to true whatever the server sent.
                FansGroupModel group = parseGroup(object);
                group.audited = true;
                group.joined = true;
                callback.onResult(group);
            }
        });
    }


    /**
     * Same field handling as createGroup, except that the user goes under "uid" rather than
     * "founder_uid" and the group id is added. No error check is done here: the parsed answer
     * object goes to the caller as it is, or null on transport failure.
     */
    public void updateGroup(String groupId,
                            String avatar,
                            String background,
                            String name,
                            String desc,
                            boolean visibility,
                            String secreteCode,
                            final ResultCallback callback){
        if (avatar == null) {
            avatar = "";
        }
        if (background == null) {
            background = "";
        }
        if (desc == null) {
            desc = "";
        }
        JSONObject request = new JSONObject();
        try {
            request.put("uid", AppPrefs.getUid());
            request.put("name", name);
            request.put("desc", desc);
            request.put("avatar", avatar);
            request.put("background", background);
            request.put("visibility", visibility ? "PUBLIC" : "PRIVATE");
            request.put("visibility_code", secreteCode);
            request.put("group", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PUT_URL;
        HttpClient.post(url, request.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject result = StringUtils.parseObject(s);
                // parseObject may return null for a body that is not a JSON object, so a null
                // result here can mean either a network failure or an unreadable answer.
                callback.onResult(result);
            }
        });
    }

    /**
     * Counts the cards whose group status has at least one top entry. For example, three cards
     * with top counts 0, 2 and 1 give 2.
     */
    public int countActiveFansGroups(ArrayList<RecommendCard> groups){

        int count = 0;
        for (RecommendCard card : groups){
            if (card.cardState.getmFansGroupStatus().getTopCount() > 0){
                count++;
            }
        }

        return count;
    }

    /**
     * Shares a card as a web link whose URL carries the current uid and the card's lego id. The
     * thumbnail and author line come from the card's group when one is known.
     */
    public void shareCard(RecommendCard card){
        String urlPrefix = SHARE_CARD_URL;
        String from_uid = "" + AppPrefs.getUid();
        String tail = "&lego=" + card.legoId;
        // For example, with uid 123 and lego id 456 the link is the share prefix followed by
        // "123&lego=456".
        String url = urlPrefix + from_uid + tail;

        // author
        String author = "聊点 最优秀的社群生活方式";

        // The card's own group is preferred; the group the card state came from is only used when
        // the card has none. With neither, the default author line stays.
        FansGroupModel fansGroup = null;
        if(card.fansGroup != null){
            fansGroup = card.fansGroup;
        }else if (card.cardState.mFromGroup != null) {
            fansGroup = card.cardState.mFromGroup;
        }

        if(fansGroup != null){
            author = "来自聊点 " + fansGroup.name;
        }

        // The list from buildShareContent is read by position: element 0 is the title and, when
        // present, element 2 is a list of image URLs.
        ArrayList content = ShareHelper.getInstance().buildShareContent(card);

        String title = (String) content.get(0);
        String image = null;

        // Three outcomes are tried in order: share with the first content image, then with the
        // group avatar, and finally as plain text. Each share path returns immediately, so only
        // one share is started.
        if (content.size() > 2){
            ArrayList<String> imageurls = (ArrayList<String>) content.get(2);
            if (imageurls.size() > 0){
                image = imageurls.get(0);
                ShareManager.getInstance().shareWebImage(title, url, author, image, imageurls);
                return;
            }
        }

        if (fansGroup != null){

            String headurl = fansGroup.avatarUrl;
            String http = "http";
            if (headurl.startsWith("https")){
                headurl = http + headurl.substring(5);
            }

            ArrayList<String> imageurls = new ArrayList<>();
            imageurls.add(headurl);

            ShareManager.getInstance().shareWebImage(title, url, author, headurl, imageurls);

            return;
        }


        ShareManager.getInstance().shareText(title, url, author);

    }

    /**
     * isTop is the card's current state. When true the untop endpoint is called and when false the
     * top endpoint, so passing the current flag toggles it.
     */
    public void setLegoTop(Boolean isTop, long legoid, String groupid, final ResultCallback callback){
        String url1 = LEGO_TOP_URL;
        if (isTop){
            url1 = LEGO_UNTOP_URL;
        }
        // The URL prefixes end in "uid=", so the uid, lego_id and group parameters are appended
        // directly. The empty-string concatenation only forces string building.
        String url = url1 + "" + AppPrefs.getUid() + "&lego_id=" + legoid + "&group=" + groupid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null){
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // optInt gives 0 for a missing err_no, so an answer without that field counts
                    // as success and yields true; any non-zero code yields null.
                    int errno = jsonObject.optInt("err_no");
                    if (errno != 0){
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult(true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Same toggle pattern as setLegoTop: a true isSelect calls the unselect endpoint, and the
     * callback gets true when err_no is 0 or absent, null otherwise.
     */
    public void setLegoSelected(Boolean isSelect, long legoid, String groupid, final ResultCallback callback){
        String url1 = LEGO_SELECT_URL;
        if (isSelect){
            url1 = LEGO_UNSELECT_URL;
        }
        String url = url1 + AppPrefs.getUid() + "&lego_id=" + legoid + "&group=" + groupid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null){
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errno = jsonObject.optInt("err_no");
                    if (errno != 0){
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult(true);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds and shows the "more" action sheet for a card. The set and order of entries depend on
     * the bridge flags, the card's state and the current user's relation to the group. Every entry
     * goes to the single listener given, which tells entries apart by the clicked view.
     */
    public void showMoreMenu(Context context, RecommendCard card, final GroupListBridge bridge, View.OnClickListener listener) {

        WaBasicCardStateModel stateModel = card.cardState;

        FansGroupStatus status = stateModel.getmFansGroupStatus();

        final ActionSheet sheet = new ActionSheet(context);


        // The share dialog lays out the menu entries and is placed inside the action sheet as its
        // content, so dismissing the sheet also closes the menu.
        final ShareDialog dialog = new ShareDialog(context);
        dialog.setTitle("");
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
            }
        });


        // Wraps the caller's listener. Rapid repeat clicks are dropped by isFastClick before
        // anything happens; otherwise the sheet is closed first and the click is then passed on.
        View.OnClickListener newLister = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isFastClick()) {
                    return;
                }

                sheet.dismiss();
                listener.onClick(view);
            }
        };


        // All entries are built up front and only the ones chosen below are added, so an entry
        // that is never added has no effect.
        ShareMenuItem itemShare = createMenuItem("分享", R.drawable.share, context, newLister);
        ShareMenuItem itemTopFor = createMenuItem("置顶", R.drawable.stick_it, context, newLister);
        ShareMenuItem itemCancelTopFor = createMenuItem("取消置顶", R.drawable.cancel_stick, context, newLister);
        ShareMenuItem itemHighlight = createMenuItem("设为精华", R.drawable.handpick, context, newLister);
        ShareMenuItem itemCancelHighlight = createMenuItem("取消精华", R.drawable.cancel_handpick, context, newLister);
        ShareMenuItem itemFav = createMenuItem("收藏", R.drawable.collection, context, newLister);
        ShareMenuItem itemCancelFav = createMenuItem("取消收藏", R.drawable.cancel_collection, context, newLister);
        ShareMenuItem itemEdit = createMenuItem("修改", R.drawable.modify_fit, context, newLister);
        ShareMenuItem itemDel = createMenuItem("删除", R.drawable.delete, context, newLister);
        ShareMenuItem itemReport = createMenuItem("举报", R.drawable.report, context, newLister);
        ShareMenuItem itemUnlike = createMenuItem("不再推荐", R.drawable.not_recommend, context, newLister);
        // The "no longer recommend" entry carries the card's source group in extra, so the click
        // handler can tell which group to stop recommending.
        itemUnlike.extra = stateModel.mFromGroup;


        // The branches are exclusive. In admin-action mode only share and report appear; a read
        // card offers only delete; every other case gets the full menu built below.
        if (bridge.showAdminAction) {
            dialog.addShareItem(itemShare);
            dialog.addShareItem(itemReport);
        } else if (card.read){
            dialog.addShareItem(itemDel);
        } else {
            dialog.addShareItem(itemShare);

            // Top and highlight toggles appear only when the bridge allows editing. Each shows the
            // cancel form when its count is already above zero.
            if (bridge.canEdit){
                if (status.getTopCount() > 0){
                    dialog.addShareItem(itemCancelTopFor);
                } else {
                    dialog.addShareItem(itemTopFor);
                }

                if (status.getEssenceCount() > 0){
                    dialog.addShareItem(itemCancelHighlight);
                } else {
                    dialog.addShareItem(itemHighlight);
                }
            }

            if (stateModel.isFavorite()){
                dialog.addShareItem(itemCancelFav);
            } else {
                dialog.addShareItem(itemFav);
            }

            // Edit appears only for the card's own author, and not while the bridge is in selected
            // mode.
            if (stateModel.getAuthor() == UserManager.getInstance().getUserId() && !bridge.isSelected){
                dialog.addShareItem(itemEdit);
            }

            // Delete is offered to editors, to whitelisted uids, to the card's author, and to the
            // host or a member of the bridge's group; any one of these is enough.
            if (bridge.canEdit
                    || isWhitelistedUser()
                    || stateModel.getAuthor() == UserManager.getInstance().getUserId()
                    || (bridge.fansGroup != null && (isCurrentUserHost(bridge.fansGroup) || isCurrentUserMember(bridge.fansGroup)))
                    )
            {
                dialog.addShareItem(itemDel);
            }

            dialog.addShareItem(itemReport);

            // The unlike entry needs the delete right and also requires the bridge to be neither
            // read-only nor in selected mode.
            if (bridge.canDelete){
                if (!bridge.isReadOnly && !bridge.isSelected){
                    dialog.addShareItem(itemUnlike);
                }
            }
        }

        sheet.setContentView(dialog);
        sheet.show();
    }

    /**
     * Checks the current uid against a fixed list of ids with a linear scan. showMoreMenu uses the
     * result as one of the grounds for offering delete.
     */
    public boolean isWhitelistedUser(){
        int[] whitelisteduids = {
                10636,10007,15280,15430,10954,18059,137030,10194
        };


        int uid = AppPrefs.getUid();
        for(int i=0; i<whitelisteduids.length; i++){
            if (uid == whitelisteduids[i]){
                return true;
            }
        }

        return false;
    }


    /**
     * Every menu entry gets the same 36-unit icon size, and the same listener is attached to each
     * entry.
     */
    protected ShareMenuItem createMenuItem(String title, int icon, Context context, View.OnClickListener listener){
        ShareMenuItem item = new ShareMenuItem(context, true);
        item.setTitle(title);
        item.setIcon(icon);
        item.setIconSize(36);
        item.setOnClickListener(listener);

        return item;
    }

    /**
     * isTopped is the current state, so true calls the untop endpoint. Only an err_no of exactly 0
     * produces true; everything else produces null.
     */
    public void setUserTop(boolean isTopped, String gid, final ResultCallback callback){
        String url1 = USER_TOP_URL;
        if (isTopped){
            url1 = USER_UNTOP_URL;
        }
        String url = url1 + AppPrefs.getUid() + "&group=" + gid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null){
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Unlike setLegoTop, this uses getInt, so an answer missing err_no throws and
                    // falls through to the null result instead of counting as success.
                    int errno = jsonObject.getInt("err_no");
                    if (errno == 0){
                        callback.onResult(true);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                callback.onResult(null);
            }
        });
    }

    /** Loads the user's groups again, so that getGroups holds what was just changed. */
    public void refreshGroupList() {
        // Clearing the hash means the next loadRecommendedJoinedList answer is delivered even if
        // its body matches the last one.
        resetLastResultMd5();
        // Every callback is empty. The reload matters only for its side effect inside
        // loadUserGroups, which replaces the list returned by getGroups.
        loadUserGroups(new GroupListCallback() {
            public void onEmpty() {}
            public void onHostGroup(FansGroupModel model) {}
            public void onOwnedGroups(ArrayList<FansGroupModel> owns) {}
            public void onJoinedGroups(ArrayList<FansGroupModel> joins) {}
            public void onRecommendedGroups(ArrayList<FansGroupModel> groups) {}
            public void onOtherGroups(ArrayList<FansGroupModel> others) {}
        });
    }

    /**
     * Forgets the last accepted response hash, so the next recommended-joined answer is treated as
     * new.
     */
    public void resetLastResultMd5() {
        lastResultMd5 = "";
    }

    /**
     * Loads the recommended joined groups as one page. The callback is skipped when the body
     * cannot be parsed, when err_no is positive (a toast is shown instead), when the body hashes
     * the same as the last accepted one, or when "result" is missing.
     */
    public void loadRecommendedJoinedList(final PageCallback<ArrayList<FansGroupModel>, Integer, Object> callback) {
        String url = "https://chatbot.api.groupapp.example/group/recommend/joined/list?uid=" + AppPrefs.getUid();

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                try {
                    // A null or malformed body throws here. The empty catch below swallows it, so
                    // the caller gets no callback at all in that case.
                    JSONObject jsonObject = new JSONObject(s);
                    int error = jsonObject.optInt("err_no");
                    if (error > 0) {//网络错误
                        AppController.getInstance().showToast("网络好像不太好");
                        return;
                    }
                    // The hash is stored before "result" is checked. An accepted body that lacks
                    // "result" therefore still becomes the hash that later identical bodies are
                    // compared against.
                    String md5 = HashUtils.md5(s);
                    if (md5.equals(lastResultMd5)) {
                        DebugLog.log("dev: md5 same, return");
                        return;
                    }
                    lastResultMd5 = md5;

                    JSONObject result = jsonObject.optJSONObject("result");
                    if(result == null){
                        DebugLog.log("dev: result is null , return");
                        return;
                    }

                    JSONArray jsonArray = result.optJSONArray("list");

                    ArrayList<FansGroupModel> models = parseGroupList(jsonArray, true);

                    int total = result.optInt("total");

                    // Only the model list and the total are filled in; the first and last
                    // arguments of onPage are always null here.
                    callback.onPage(null, models, total, null);

                } catch (Exception eee) {

                }
            }
        });
    }

    /**
     * Loads every group related to the current user, stores the full list for getGroups, then
     * sorts each group into exactly one bucket and reports the buckets through the callback.
     */
    public void loadUserGroups(final GroupListCallback callback) {
        String url = USER_LIST_URL + AppPrefs.getUid();

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onEmpty();
                    return;
                }

                JSONArray jsonArray = StringUtils.parseArray(s);
                if (jsonArray == null) {
                    callback.onEmpty();
                    return;
                }

                ArrayList<FansGroupModel> models = parseGroupList(jsonArray, true);

                // The shared list is replaced before bucketing. It holds every parsed group,
                // including the host group that never reaches a list callback.
                FansGroupManager.this.groups = models;

                ArrayList<FansGroupModel> owns = new ArrayList<FansGroupModel>();
                ArrayList<FansGroupModel> joins = new ArrayList<FansGroupModel>();
                ArrayList<FansGroupModel> recommends = new ArrayList<FansGroupModel>();
                ArrayList<FansGroupModel> others = new ArrayList<FansGroupModel>();
                for (FansGroupModel model : models){
                    // The server's audited flag from fillGroup is overwritten here. A group counts
                    // as audited only when the current uid appears among its auditors.
                    model.audited = false;
                    for (int i=0; model.auditors != null && i<model.auditors.length(); i++){
                        JSONObject auditor = model.auditors.optJSONObject(i);
                        WaUserInfoModel auditor_model = JsonMapper.parse(WaUserInfoModel.class, auditor);
                        if (auditor_model.getUserId() == AppPrefs.getUid()){
                            model.audited = true;
                            break;
                        }
                    }
                    // The first matching rule wins. Own host group, then topped (specialFollow),
                    // then audited, then no host (hostUid 0), else joined. For example, a topped
                    // group where the user is also an auditor lands in owns, not others.
                    if (model.hostUid == AppPrefs.getUid()){
                        callback.onHostGroup(model);
                    } else if (model.specialFollow){
                            owns.add(model);
                    } else if (model.audited) {
                        others.add(model);
                    } else if (model.hostUid == 0){
                        recommends.add(model);
                    } else {
                        joins.add(model);
                    }
                }
                // Each list callback is called once, even when its list is empty, so the receiver
                // can clear old sections.
                callback.onOwnedGroups(owns);
                callback.onOtherGroups(others);
                callback.onJoinedGroups(joins);
                callback.onRecommendedGroups(recommends);
            }
        });
    }

    /** One page of a group's members, as the server lists them; null when the request fails. */
    public void loadMembers(String groupId, long page, int size, final ResultCallback<JSONArray> callback) {
        // The page number and size go straight into the page and limit parameters; paging is done
        // by the server.
        String url = "https://chatbot.api.groupapp.example/group/members/list?group=" + groupId + "&page=" + page + "&limit=" + size;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                // The result is null on transport failure or a body that is not an object. It can
                // also be null when the object has no "list" array.
                callback.onResult(e != null || object == null ? null : object.optJSONArray("list"));
            }
        });
    }

    /**
     * Fetches the category list. Builds whose channel name starts with "nj_" add the uid and
     * is_show=1 to the request.
     */
    public void loadCategories(final ResultCallback callback){

        String url = CATEGORY_LIST_URL;
        if (UrlUtils.getChannel().startsWith("nj_")) {
            String uid = "" + AppPrefs.getUid();
            url += "?uid=" + uid + "&is_show=1";
        }

        HttpClient.get(url, new TextResponseCallback() {
            @Override
            public void onText(final String s) {

                // The parsing and the callback run inside a DelayedTask posted to AppController,
                // not directly in the text callback.
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {
                        if (s == null) {
                            callback.onResult(null);
                            return;
                        }

                        ArrayList<WaFansGroupPage.GroupCategory> categories = new ArrayList<>();

                        JSONArray jsonArray = StringUtils.parseArray(s);
                        if (jsonArray == null) {
                            callback.onResult(null);
                            return;
                        }

                        // Each array element becomes one category, in array order, with no
                        // filtering or de-duplication.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            WaFansGroupPage.GroupCategory category = new WaFansGroupPage.GroupCategory();
                            category.categoryId = jsonObject.optString("name");
                            category.categoryName = jsonObject.optString("top_post");
                            categories.add(category);
                        }

                        callback.onResult(categories);

                    }
                });

            }
        });
    }

    /**
     * Loads every category together with its groups as titled sections. A transport failure or a
     * non-array body produces no callback at all.
     */
    public static void loadCategoryGroups(final ResultCallback<ArrayList<WaFansGroupPage.GroupSection>> callback) {
        String url = CATEGORY_ALL_LIST_URL;
        url += AppPrefs.getUid();

        HttpClient.get(url, new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }

                JSONArray array = StringUtils.parseArray(s);
                if (array == null) {
                    return;
                }

                ArrayList<WaFansGroupPage.GroupSection> sections = new ArrayList<>();
                // The try sits inside the loop, so a section missing "name" or "list" is dropped
                // while the sections around it are kept.
                for (int i = 0; i < array.length(); i++) {
                    try {
                        WaFansGroupPage.GroupSection section = new WaFansGroupPage.GroupSection();
                        JSONObject object = array.getJSONObject(i);
                        section.title = object.getString("name");
                        section.groups = parseGroupList(object.getJSONArray("list"), false);
                        sections.add(section);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The callback can receive an empty list when every section was malformed or the
                // array was empty.
                callback.onResult(sections);
            }
        });
    }

    /**
     * Loads one page of a category's groups. The page size is fixed at 20 and offset picks the
     * page; failures produce no callback.
     */
    public static void loadGroupsByCategory(String categoryName, long offset, final ResultCallback<ArrayList<FansGroupModel>> callback){
        String url = LIST_BY_CATEGORY_URL;
        url += categoryName;
        url += "&host=" + AppPrefs.getUid();
        url += "&limit=20";
        url += "&offset=" + offset;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }

                JSONArray array = StringUtils.parseArray(s);
                if (array == null) {
                    return;
                }

                ArrayList<FansGroupModel> groups = parseGroupList(array, true);
                callback.onResult(groups);
            }
        });

    }

    /**
     * Fetches a user's points. Transport failure gives null, and a successful parse gives a
     * ScoreInfo filled by parseScore.
     */
    public void loadUserScore(int uid, final ResultCallback callback){

        String url;

        url =  USER_POINTS_URL + uid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject score = StringUtils.parseObject(s);
                if (score == null) {
                    return;
                }

                // The raw score object goes through handleScore before parseScore builds the
                // result that the caller receives.
                getInstance().handleScore(score);

                ScoreInfo scoreInfo = parseScore(score);
                callback.onResult(scoreInfo);
            }
        });

    }

    public void handleScore(JSONObject scoreJson){
    }

    /**
     * Copies six totals and their six deltas into a ScoreInfo. Missing fields read as 0, and a
     * null object yields a ScoreInfo with every value left at its default.
     */
    public ScoreInfo parseScore(JSONObject jsonObject){

        ScoreInfo scoreInfo = new ScoreInfo();
        if (jsonObject == null){
            return scoreInfo;
        }

        int pop_score = jsonObject.optInt("pop_score");
        int energy_score = jsonObject.optInt("energy_score");
        int ugc_score = jsonObject.optInt("ugc_score");
        int creative_score = jsonObject.optInt("creative_score");
        int audit_score = jsonObject.optInt("audit_score");
        int total_score = jsonObject.optInt("total_score");

        int pop_score_delta = jsonObject.optInt("pop_score_delta");
        int energy_score_delta = jsonObject.optInt("energy_score_delta");
        int ugc_score_delta = jsonObject.optInt("ugc_score_delta");
        int creative_score_delta = jsonObject.optInt("creative_score_delta");
        int audit_score_delta = jsonObject.optInt("audit_score_delta");
        int total_score_delta = jsonObject.optInt("total_score_delta");

        scoreInfo.setPopScore(pop_score);
        scoreInfo.setEnergyScore(energy_score);
        scoreInfo.setUgcScore(ugc_score);
        scoreInfo.setCreativeScore(creative_score);
        scoreInfo.setAuditScore(audit_score);
        scoreInfo.setTotalScore(total_score);
        scoreInfo.setPopScoreDelta(pop_score_delta);
        scoreInfo.setEnergyScoreDelta(energy_score_delta);
        scoreInfo.setUgcScoreDelta(ugc_score_delta);
        scoreInfo.setCreativeScoreDelta(creative_score_delta);
        scoreInfo.setAuditScoreDelta(audit_score_delta);
        scoreInfo.setTotalScoreDelta(total_score_delta);


        return scoreInfo;

    }

    /**
     * Posts a score bump for one topic on behalf of the current user. The callback gets the parsed
     * answer object, or null on transport failure.
     */
    public void addTopicScore(int topicId, final ResultCallback callback){
        String url = TOPIC_ADD_SCORE_URL;

        JSONObject object = new JSONObject();
        try {
            object.put("uid", AppPrefs.getUid());
            object.put("topic_id", topicId);
        } catch (JSONException e){
            e.printStackTrace();
        }

        HttpClient.post(url, object.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject object = StringUtils.parseObject(s);
                if (object == null) {
                    return;
                }

                callback.onResult(object);
            }
        });
    }

    /**
     * Adds topics to a group. A null array returns at once without calling back; an empty array
     * still sends an empty "topics" list.
     */
    public void addTopics(String groud, int[] topics, final ResultCallback callback){
        if (topics == null){
            return;
        }

        String url = TOPIC_ADD_URL;

        JSONObject postData = new JSONObject();
        try {
            postData.put("group", groud);
            JSONArray topics1 = new JSONArray();
            // The ids are copied one by one into a JSONArray in the same order, so [3, 7] is sent
            // as "topics":[3,7].
            for (int i=0; i<topics.length; i++){
                int topicId = topics[i];
                topics1.put(topicId);
            }
            postData.put("topics", topics1);
        } catch (JSONException e){
            e.printStackTrace();
        }

        HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                // The raw body is passed on without inspection. It is null when the request
                // failed, so the caller must parse and judge it.
                callback.onResult(s);
            }
        });

    }

    /**
     * Mirror of addTopics against the remove endpoint, with the same null-array early return and
     * the raw body as the result.
     */
    public void removeTopics(String groud, int[] topics, final ResultCallback callback){
        if (topics == null){
            return;
        }

        String url = TOPIC_REMOVE_URL;

        JSONObject postData = new JSONObject();
        try {
            postData.put("group", groud);
            JSONArray topics1 = new JSONArray();
            for (int i=0; i<topics.length; i++){
                int topicId = topics[i];
                topics1.put(topicId);
            }
            postData.put("topics", topics1);
        } catch (JSONException e){
            e.printStackTrace();
        }

        HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                callback.onResult(s);
            }
        });

    }

    /**
     * The topic id is appended to a URL ending in "topic_id=". The callback gets the parsed
     * object, null on transport failure, or null when parseObject cannot read the body.
     */
    public void getTopic(int topicId, final ResultCallback callback1){
        String url = TOPIC_GET_URL;
        url = url + topicId;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback1.onResult(null);
                    return;
                }

                JSONObject topic = StringUtils.parseObject(s);

                callback1.onResult(topic);
            }
        });
    }

    /**
     * Listener notified after setGroupAvatar or setGroupBackground completes. Only one can be
     * registered, and each call to setEditCallback replaces it.
     */
    private ActivityRouter.Callback editCallback;

    /** The callback's onFinish runs each time a group's avatar or background has been saved. */
    public void setEditCallback(ActivityRouter.Callback callback) {
        editCallback = callback;
    }

    /**
     * Saves a new avatar URL for a group. There is no per-call callback; completion is signalled
     * only through the shared editCallback.
     */
    public void setGroupAvatar(String avatar, final String gid){

        JSONObject request = new JSONObject();
        try {
            request.put("group", gid);
            request.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = AVATAR_PUT_URL;
        HttpClient.post(url, request.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                // Only the transport exception is checked, so editCallback fires for any answer
                // that arrived, whatever the server put in it.
                if (e == null && editCallback != null) {
                    editCallback.onFinish();
                }
            }
        });

    }

    public void setGroupBackground(String background, final String gid){

        JSONObject request = new JSONObject();
        try {
            request.put("group", gid);
            request.put("background", background);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = BACKGROUND_PUT_URL;
        HttpClient.post(url, request.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                if (e == null && editCallback != null) {
                    editCallback.onFinish();
                }

            }
        });

    }

    /**
     * Sends the new description and ignores the response entirely. Callers get no signal of
     * success or failure.
     */
    public void setGroupDesc(String desc, final String gid){

        JSONObject request = new JSONObject();
        try {
            request.put("group", gid);
            request.put("desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = DESC_PUT_URL;
        HttpClient.post(url, request.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {

            }
        });

    }

    /**
     * Saves a group's colour pair. Only an answer with result.err_code 0 reaches the callback,
     * which then gets the raw body.
     */
    public void setGroupStyle(String gid, int bg, int highlight, final ResultCallback callback){
        JSONObject postData = new JSONObject();
        try {
            JSONObject style = new JSONObject();
            style.put("bg", bg);
            style.put("highlight", highlight);

            postData.put("uid", AppPrefs.getUid());
            postData.put("group", gid);
            // The style object is stored as a JSON string inside the body. fillGroup reads "style"
            // as a string and parses it again, so both sides use the same nested-string form.
            postData.put("style", style.toString());

        } catch (Exception e){

        }

        String url = "https://chatbot.api.groupapp.example/group/style/put";

        HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject result = jsonObject.optJSONObject("result");
                    // If "result" is absent this throws, and the catch below turns it into the
                    // generic network toast. The callback is not called on any error path here.
                    int errcode = result.optInt("err_code");
                    if (errcode != 0){
                        String err_msg = result.optString("err_msg");
                        AppController.getInstance().showToast(err_msg);
                        return;
                    }
                    callback.onResult(s);
                } catch (Exception eee){
                    AppController.getInstance().showToast("网络错误，请稍后重试");
                }
            }
        });
    }

    /**
     * Fetches a group with extra sections switched on: active members, topics, observe flags and
     * the relation totals. The callback gets the "result" object, or null on transport failure, a
     * non-zero err_no or malformed JSON.
     */
    public void getGroupDetail(String gid, final ResultCallback callback){
        String url1 = "https://chatbot.api.groupapp.example/group/get?group=" + gid;
        String url2 = "&uid=" + AppPrefs.getUid();
        String url3 = "&with_active_members=true";
        String url4 = "&with_topics=true";
        String url5 = "&with_can_observed=true";
        String url6 = "&with_observed_group_total=true";
        String url7 = "&with_children_total=true";
        String url8 = "&with_parents_total=true";

        HttpClient.get(url1 + url2 + url3 + url4 + url5 + url6 + url7 + url8, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null){
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errno = jsonObject.optInt("err_no");
                    if (errno != 0){
                        callback.onResult(null);
                        return;
                    }

                    JSONObject result = jsonObject.optJSONObject("result");
                    callback.onResult(result);
                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });

    }

    /**
     * Loads award titles page by page. startCreatedAt is the paging cursor and limit the page
     * size; the callback gets the "list" array or null.
     */
    public void loadAwardTitles(String gid, long startCreatedAt, int limit, final ResultCallback callback){

        String url1 = "https://chatbot.api.groupapp.example/group/user/award/title/list?group=";
        String url = url1 + gid + "&start_created_at=" + startCreatedAt + "&limit=" + limit;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null){
                    callback.onResult(null);
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // getInt and getJSONObject throw when a field is missing, so an answer without
                    // err_no or result lands in the catch rather than in the null checks.
                    int errno = jsonObject.getInt("err_no");
                    if (errno != 0){
                        callback.onResult(null);
                        return;
                    }
                    JSONObject result = jsonObject.getJSONObject("result");
                    if (result == null){
                        callback.onResult(null);
                        return;
                    }
                    JSONArray jsonArray = result.getJSONArray("list");
                    callback.onResult(jsonArray);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        });

    }

    /**
     * Asks the server to stop recommending a group to the current user. A toast is shown only when
     * StringUtils.isSuccess accepts the body; failures stay silent.
     */
    public static void unlikeGroupRecommend(final Context context, String gid) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("group", gid);
            String url = "https://chatbot.api.groupapp.example/group/recommend/unlike/group/post";
            HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    if (StringUtils.isSuccess(s)) {
                        StringUtils.showToast(context, "设置成功，刷新后生效");
                    }
                }
            });
        } catch (JSONException ignored) {
        }
    }



    /**
     * Same as unlikeGroupRecommend, but for an author uid.
     */
    public static void unlikeAuthorRecommend(final Context context, long awId) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("author_uid", awId);
            String url = "https://chatbot.api.groupapp.example/group/recommend/unlike/author/post";
            HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    if (StringUtils.isSuccess(s)) {
                        StringUtils.showToast(context, "设置成功，刷新后生效");
                    }
                }
            });
        } catch (JSONException ignored) {
        }
    }

    /**
     * Leaves a group. The callback gets true once any JSON object answer arrives, and null on
     * transport failure or an unreadable body.
     */
    public void leaveGroup(String gid, final ResultCallback callback){

        String url = "https://chatbot.api.groupapp.example/group/leave?uid=";
        String param = url + AppPrefs.getUid() + "&group=" + gid;
        HttpClient.get(param, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (e != null || object == null) {
                    callback.onResult(null);
                    return;
                }

                // The caller hears about success before the local list is updated. Listeners
                // registered through notifyChange see the change afterwards.
                callback.onResult(true);

                //尝试退出完成，自己删除一次
                if (groups != null){
                    // Only the first entry with the matching id is removed. That is enough because
                    // parseGroupList never keeps two entries with the same id.
                    for (int i=0; i<groups.size(); i++){
                        FansGroupModel group = groups.get(i);
                        if (group.groupId.equals(gid)){
                            groups.remove(group);
                            break;
                        }
                    }
                }
                // Called after any readable answer, even when groups was null and nothing was
                // removed.
                notifyChange();
            }
        });
    }

    /**
     * Gives up the current user's auditor role in a group. Success is signalled with an empty
     * string and transport failure with null.
     */
    public static void leaveAuditor(String gid, final ResultCallback callback){
        String url = "https://chatbot.api.groupapp.example/group/auditor/leave";

        JSONObject postData = new JSONObject();
        try {
            postData.put("group", gid);
            postData.put("auditor_uid", AppPrefs.getUid());

            HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    if(e != null || s == null){
                        callback.onResult(null);
                        return;
                    }
                    callback.onResult("");
                }
            });

        } catch (JSONException e){

        }
    }

    /**
     * Loads the current user's own host group through the host-uid endpoint. Unlike
     * loadGroupByHost, it does not check the group id, and it always marks the result as joined.
     */
    public void loadMyHostGroup(final ResultCallback<FansGroupModel> callback) {
        String url = BY_HOST_UID_URL + AppPrefs.getUid() + "&host_uid=" + AppPrefs.getUid();

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject jsonObject = StringUtils.parseObject(s);
                if (jsonObject == null) {
                    callback.onResult(null);
                    return;
                }

                FansGroupModel model = FansGroupManager.parseGroup(jsonObject);
                model.joined = true;
                callback.onResult(model);
            }
        });
    }


    /**
     * Sends one audit decision for a post. The callback gets the raw body on success, and null on
     * transport failure or a server error, in which case the error text is also shown as a toast.
     */
    public void auditLego(final Context context, final String group, long lego_id, int auditor_uid, String state, final ResultCallback<String> callback) {
        String url = LEGO_AUDIT_URL + group + "&lego_id=" + lego_id + "&auditor_uid=" + auditor_uid + "&state=" + state;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                } else {
                    if (StringUtils.isValidJson(s)) {
                        JSONObject object = StringUtils.parseObject(s);
                        String error_msg = StringUtils.getErrorMsg(object);
                        if (error_msg == null) {
                            // The caller is answered first; the bean counters are updated
                            // afterwards from the same answer.
                            callback.onResult(s);

                            JSONObject beans = object.optJSONObject("beans");
                            if (beans != null) {
                                AppController.getInstance().updateBeans(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                            }

                        } else {
                            StringUtils.showToast(context, error_msg);
                            callback.onResult(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Searches groups that can be observed. The keyword is URL-encoded and offset pages the
     * results; failures or a non-zero err_no produce no callback.
     */
    public static void searchObservableGroups(String keyword, final int offset, final ResultCallback<ArrayList<FansGroupModel>> callback) {
        String url = OBSERVABLE_SEARCH_URL + Uri.encode(keyword) + "&uid=" + AppPrefs.getUid() + "&offset=" + offset;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = object.optJSONArray("result");
                    ArrayList<FansGroupModel> models = parseGroupList(array, true);
                    callback.onResult(models);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Keyword search without paging parameters. It uses the same error handling as the other
     * searches: no callback on any failure.
     */
    public static void searchGroups(String keyword, final ResultCallback<ArrayList<FansGroupModel>> callback) {
        String url = SEARCH_URL + Uri.encode(keyword) + "&uid=" + AppPrefs.getUid();
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = object.optJSONArray("result");
                    ArrayList<FansGroupModel> models = parseGroupList(array, true);
                    callback.onResult(models);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Paged keyword search with a fixed page size of 20. The callback comes second in the
     * parameter list here, unlike the other searches.
     */
    public static void searchGroupsPage(String keyword, final ResultCallback<ArrayList<FansGroupModel>> callback, long offset) {
        String url = SEARCH_URL + Uri.encode(keyword) + "&uid=" + AppPrefs.getUid() + "&limit=20&offset=" + offset;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = object.optJSONArray("result");
                    ArrayList<FansGroupModel> models = parseGroupList(array, true);
                    callback.onResult(models);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads up to 50 groups recommended from the user's history. A missing "result" array ends the
     * call without a callback.
     */
    public void loadHistoryRecommend(final ResultCallback<ArrayList> callback) {
        String url = "https://chatbot.api.groupapp.example/group/recommend/list/by/history?limit=50&uid=";
        String param = url + AppPrefs.getUid();
        HttpClient.get(param, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);
                    if (object.optInt("err_no") != 0) {
                        return;
                    }
                    JSONArray array = object.optJSONArray("result");
                    if (array == null) {
                        return;
                    }
                    ArrayList<FansGroupModel> models = parseGroupList(array, false);
                    callback.onResult(models);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        });
    }

    /**
     * Cached host group of the current user, filled by getHostGroup and cleared by reset and
     * clearHostGroup.
     */
    private FansGroupModel hostGroup;

    /**
     * Serves the cached host group when there is one; otherwise loads it once through
     * loadGroupByHost and caches the answer.
     */
    public void getHostGroup(final ResultCallback<FansGroupModel> callback) {
        if (hostGroup != null) {
            callback.onResult(hostGroup);
            return;
        }

        loadGroupByHost(AppPrefs.getUid(), new ResultCallback<FansGroupModel>() {
            @Override
            public void onResult(FansGroupModel groupModel) {
                // A null answer is stored as well. Because the cache is null again, the next call
                // simply loads once more.
                hostGroup = groupModel;
                callback.onResult(hostGroup);
            }
        });
    }

    /**
     * Fetches the QR code image URL of a group. A missing "url" field gives null, while transport
     * or parse failure gives no callback.
     */
    public static void getQrCode(String group, final ResultCallback<String> callback) {
        String url = "https://chatbot.api.groupapp.example/group/qrcode/get?group=" + group;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }

                JSONObject object = StringUtils.parseObject(s);
                if (object == null) {
                    return;
                }

                try {
                    String res = object.getString("url");
                    callback.onResult(res);
                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Looks up the group hosted by host_uid. The endpoint URL carries auto_create=true. A missing
     * body or an empty group id gives null.
     */
    public void loadGroupByHost(int host_uid, final ResultCallback<FansGroupModel> callback) {
        String url = BY_HOST_UID_URL + AppPrefs.getUid() + "&host_uid=" + host_uid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject jsonObject = StringUtils.parseObject(s);
                if (jsonObject == null) {
                    callback.onResult(null);
                    return;
                }

                try {
                    String gid = jsonObject.getString("group");
                    // An answer whose group id is empty is treated as "no group" and reported as
                    // null instead of an empty model.
                    if (StringUtils.isEmpty(gid)) {
                        callback.onResult(null);
                        return;
                    }

                    FansGroupModel model = FansGroupManager.parseGroup(jsonObject);
                    // Only a lookup of the current user's own group marks the model as joined;
                    // another host's group keeps the joined value from the server.
                    if (host_uid == AppPrefs.getUid()) {
                        model.joined = true;
                    }
                    callback.onResult(model);
                } catch (JSONException e1) {

                }
            }
        });
    }

    /**
     * Shows the loading indicator, looks up the host's group, hides the indicator, then opens the
     * group page, or shows a toast when no group came back.
     */
    public void enterGroupByHost(final Context context, int host_uid, final FansGroupConfig config) {
        AppController.getInstance().showLoading();

        loadGroupByHost(host_uid, new ResultCallback<FansGroupModel>() {

            @Override
            public void onResult(FansGroupModel groupModel) {
                AppController.getInstance().hideLoading();

                if (groupModel == null) {
                    StringUtils.showToast(context, "进入失败，请稍后重试");
                    return;
                }

                openGroupPage(context, groupModel, config);
            }
        });
    }

    /**
     * Fetches a group with its children list and parent total, so fillGroup can fill the relation
     * data. The two-argument callback always gets a null exception; failure shows only as a null
     * model.
     */
    public void fetchGroup(String gid, final ResultCallback<FansGroupModel> callback) {
        String url = "https://chatbot.api.groupapp.example/group/get?uid=";
        url += AppPrefs.getUid();
        url += "&group=" + gid;
        url += "&with_children=true";
        url += "&with_parents_total=true";

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(null, null);
                    return;
                }

                JSONObject jsonObject = StringUtils.parseObject(s);
                if (jsonObject == null) {
                    callback.onResult(null, null);
                    return;
                }

                FansGroupModel model = parseGroup(jsonObject);
                callback.onResult(null, model);
            }
        });
    }

    /**
     * Opens a group by id. The synchronized flag drops calls made while a fetch is pending. After
     * the page opens, the optional callback is registered as an observer of the model, so it is
     * called whenever the model later notifies its observers.
     */
    public synchronized void enterGroup(final Context context, String gid, final ResultCallback<FansGroupModel> callback) {
        if (isEntering) return;
        isEntering = true;
        AppController.getInstance().showLoading();
        fetchGroup(gid, new DataCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel model) {
                AppController.getInstance().hideLoading();
                // The flag is cleared on every answer, success or failure, so the next tap can try
                // again.
                isEntering = false;

                if (e != null || model == null) {
                    StringUtils.showToast(context, "网络错误，请稍重试");
                    return;
                }

                openGroup(context, model);
                if (callback != null) {
                    // Registered after openGroup, so the callback hears about later updates to the
                    // model, not the opening itself.
                    model.addObserver(new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            callback.onResult((FansGroupModel) o);
                        }
                    });
                }
            }
        });
    }

    /**
     * Same as enterGroup with no update callback.
     */
    public void enterGroupById(Context context, String gid) {
        enterGroup(context, gid, null);
    }

    /**
     * Opens an already loaded model with default page settings, without any network request.
     */
    public void openGroup(Context context, final FansGroupModel groupModel) {
        openGroupPage(context, groupModel, new FansGroupConfig());
    }

    /**
     * Opens by id, which goes through the fetch in enterGroup.
     */
    public void openGroup(Context context, String gid) {
        enterGroupById(context, gid);
    }

    /**
     * Shows the group page for a model. It records a tracking event, decides whether the user may
     * act as a member, binds the view and attaches enter and back-handling hooks.
     */
    public void openGroupPage(final Context context, final FansGroupModel groupModel, final FansGroupConfig config) {
        EventTracker.getInstance().trackEvent(context, "fanquan_timeline");
        // A group the user has selected through setGroupSelected is treated as audited before the
        // view is bound.
        if (groupModel != null && isGroupSelected(groupModel.groupId)) {
            groupModel.audited = true;
        }
        final FansGroupView2 groupView = new FansGroupView2(context);
        // The view treats the user as a member when they host the group or isCurrentUserMember
        // agrees. For example, a group with audited already set by the previous step passes
        // through isMemberOf.
        boolean audited = groupModel.hostUid == AppPrefs.getUid() || isCurrentUserMember(groupModel);
        groupView.bind(audited, groupModel, config);

        AppController.getInstance().showView(groupView, new ActivityRouter.Listener() {
            @Override
            public void onEnter() {
                super.onEnter();
                // A pending loading state is cleared on entry and notifyChange tells the change
                // listener, if one is set, that the data may have moved.
                if (isLoading()) {
                    setLoading(false);
                    notifyChange();
                }
                // Resets the group tab badge with -1 and ends the current session through the
                // registered session listener, if there is one.
                TabBadge.update(AppController.TAB_FANQUAN, -1);
                if (sessionListener != null) sessionListener.onSessionEnd();
            }

            @Override
            public boolean blocksBack() {
                // Back navigation is blocked while the group view reports that it cannot be left.
                return !groupView.canLeave();
            }
        });
    }

    /**
     * Compares uid with the "uid" inside the host JSON, defaulting to 0. A null model or a model
     * without host JSON is never hosted by anyone.
     */
    public boolean isHostOf(int uid, FansGroupModel groupModel) {
        if (groupModel == null) {
            return false;
        }
        if (groupModel.hostJson == null) {
            return false;
        }
        int hostUid = groupModel.hostJson.optInt("uid", 0);
        return hostUid == uid;
    }

    /**
     * Membership holds when any of three checks passes: the model is audited, containsUid finds
     * the user, or an auditor entry's uid matches. Auditor entries that fail to parse are skipped
     * rather than ending the scan.
     */
    public boolean isMemberOf(int userId, FansGroupModel groupModel) {
        if (groupModel.audited) {
            return true;
        }
        if (groupModel.containsUid(userId)) {
            return true;
        }
        if (groupModel.auditors == null || groupModel.auditors.length() == 0) {
            return false;
        }
        for (int i = 0; i < groupModel.auditors.length(); i++) {
            try {
                JSONObject auditor = groupModel.auditors.getJSONObject(i);
                if (auditor.getInt("uid") == userId) {
                    return true;
                }
            } catch (JSONException e) {

            }
        }
        return false;
    }

    public boolean isCurrentUserHost(FansGroupModel groupModel) {
        return isHostOf(AppPrefs.getUid(), groupModel);
    }

    public boolean isCurrentUserMember(FansGroupModel groupModel) {
        return isMemberOf(AppPrefs.getUid(), groupModel);
    }

    /**
     * Admin means the host or the first auditor in the list only. For example, a user who is the
     * second of two auditors is not an admin here.
     */
    public boolean isAdmin(FansGroupModel groupModel) {
        if (isCurrentUserHost(groupModel)) {
            return true;
        }
        if (groupModel.auditors == null || groupModel.auditors.length() == 0) {
            return false;
        }
        try {
            JSONObject auditor = groupModel.auditors.getJSONObject(0);
            return auditor.getInt("uid") == AppPrefs.getUid();
        } catch (JSONException e) {

        }
        return false;
    }

    /**
     * Parses every element into a model, tags it with relationList, and keeps only the first model
     * for each group id, preserving order.
     */
    private static ArrayList<FansGroupModel> parseGroupList(JSONArray jsonArray,boolean relationList) {

        ArrayList<FansGroupModel> models = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each element is cast to JSONObject, so the array is expected to hold objects
                // only.
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                FansGroupModel model = parseGroup(jsonObject);
                model.fromRelation  = relationList;

                // skip groups whose id is already in the list
                boolean isNew = true;
                for (FansGroupModel m : models) {
                    if (m.groupId.equals(model.groupId)) {
                        isNew = false;
                    }
                }

                // For example, ids [a, b, a] produce models [a, b]; the later duplicate is dropped
                // even if its fields differ.
                if (!isNew) continue;

                models.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return models;
    }

    /**
     * Parses into a fresh model; fillGroup can instead refresh an existing one in place.
     */
    public static FansGroupModel parseGroup(JSONObject jsonObject) {
        return fillGroup(jsonObject, new FansGroupModel());
    }

    /**
     * Copies every known field from the group JSON into the given model and returns that same
     * instance. Missing scalar fields fall back to their opt defaults, and derived objects (talk
     * model, topic tip, theme colours, relations) are rebuilt from the same JSON.
     */
    public static FansGroupModel fillGroup(JSONObject jsonObject, FansGroupModel group) {
        String avatar = jsonObject.optString("avatar");
        String background = jsonObject.optString("background");
        String category_background = jsonObject.optString("category_background");
        long created_at = jsonObject.optLong("created_at");
        String desc = jsonObject.optString("desc");
        String gid = jsonObject.optString("group");
        String members_visibility = jsonObject.optString("members_visibility");
        String joined_visibility = jsonObject.optString("joined_visibility");
        group.members = jsonObject.optJSONArray("members");
        String name = jsonObject.optString("name");
        int size = jsonObject.optInt("size");
        int total = jsonObject.optInt("total");
        int count = jsonObject.optInt("count");
        int subscribe = jsonObject.optInt("subscribe");
        boolean joined = jsonObject.optBoolean("joined");
        final int unread_count = jsonObject.optInt("unread_count", 0);
        int remain_auditor_count = jsonObject.optInt("remain_auditor_count");
        int room_expert_count = jsonObject.optInt("room_expert_count");
        int host_uid;
        JSONObject host = new JSONObject();
        // The host always ends up as a JSON object. It stays empty when "host" is null or absent,
        // and is replaced by an empty object when "host" is not an object. In both cases hostUid
        // is 0, which loadUserGroups reads as "no host".
        if (!jsonObject.isNull("host")) {
            host = jsonObject.optJSONObject("host");
        }
        if (host != null) {
            host_uid = host.optInt("uid");
        } else {
            host = new JSONObject();
            host_uid = 0;
        }

        // The location stays an empty object when absent or null. When the key holds something
        // that is not an object, optJSONObject yields null, and that null is stored.
        JSONObject location = new JSONObject();
        if (!jsonObject.isNull("location")) {
            location = jsonObject.optJSONObject("location");
        }

        boolean audited = jsonObject.optBoolean("audited");

        int topped_at = jsonObject.optInt("topped_at");


        JSONArray topicsarray = jsonObject.optJSONArray("topics");

        group.groupId = gid;
        group.name = name;
        group.intro = desc;
        group.createdAt = created_at;
        group.avatarUrl = avatar;
        group.backgroundUrl = background;
        group.categoryBackground = category_background;
        group.membersVisibility = members_visibility;
        group.joinedVisibility = joined_visibility;
        group.hostUid = host_uid;
        group.size = size;
        group.memberCount = total;
        group.count = count;
        group.topics = topicsarray;

        group.roomExpertCount  =  room_expert_count;

        // The host user is built from the host JSON, which is empty when no host was given.
        group.hostUser = new WaUserInfoModel(host);

        group.location = location;
        group.visibility = jsonObject.optString("visibility");
        try {
            // The founder is set only when the key exists and is an object. Otherwise the model
            // keeps whatever founder it already had, which matters when fillGroup refreshes an
            // existing model.
            if (!jsonObject.isNull("founder")) {
                JSONObject jsonFounder = jsonObject.getJSONObject("founder");
                WaUserInfoModel founder = new WaUserInfoModel(jsonFounder);
                group.founder = founder;
            }

        } catch (JSONException e) {
        }
        group.activeMembers = jsonObject.optJSONArray("active_members");
        group.joined = joined;
        group.switchState = subscribe;
        group.unreadCount = unread_count;
        group.topic = jsonObject.optString("topic");

        group.auditors = jsonObject.optJSONArray("auditors");
        group.overviews = jsonObject.optJSONArray("overviews");
        group.hostJson = host;
        group.remainAuditorCount = remain_auditor_count;
        group.audited = audited;

        // Any non-zero topped_at marks the group as specially followed. loadUserGroups puts such
        // groups into the owned bucket.
        if (topped_at == 0){
            group.specialFollow = false;
        } else {
            group.specialFollow = true;
        }

        // Only the first topic becomes the topic tip; the full array stays in topics for
        // buildTopicRanks.
        if (topicsarray != null && topicsarray.length() > 0) {

            try {
                JSONObject topicItem = (JSONObject) topicsarray.get(0);

                int topicid = topicItem.optInt("id");
                String text = topicItem.optString("text");
                String display = topicItem.optString("display");
                String subroot = topicItem.optString("subroot");

                WaTopicTipModel topicTipModel = new WaTopicTipModel(display, text, topicid);
                topicTipModel.setRootTopic(subroot);
                group.topicTip = topicTipModel;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // A talk model mirroring the group's id, host, name, avatar, join state, description and
        // creation time is rebuilt on every fill.
        final WaTalkModel talkModel = new WaTalkModel();
        talkModel.mRoomId = gid;
        talkModel.mHost = host_uid + "";
        talkModel.mName = name;
        talkModel.mAvatar = avatar;
        talkModel.mJoined = joined;
        talkModel.mDesc = desc;
        talkModel.mCreateTime = created_at;
        talkModel.mType = 5;
        group.talkModel = talkModel;


        // The style is stored as a JSON string, as written by setGroupStyle. A missing or
        // malformed style throws inside the try and leaves the theme colours unchanged.
        String styleStr = jsonObject.optString("style");
        try {
            JSONObject styleJSON = new JSONObject(styleStr);

            int bg = styleJSON.optInt("bg");
            int highlight = styleJSON.optInt("highlight");

            group.theme.setBackgroundColor(bg);
            group.theme.setHighlightColor(highlight);
        } catch (Exception e){

        }


        //relation
        JSONObject relationStatus = jsonObject.optJSONObject("relation_status");
        // Parent and child lists are parsed recursively with parseGroup and created only when
        // non-empty, so an empty or absent list leaves the field unset. The counts come from the
        // server totals, not from the list sizes.
        if (relationStatus != null){
            FansGroupModel.Relations relations = new FansGroupModel.Relations();

            JSONArray parentsArray = relationStatus.optJSONArray("parents");
            if(parentsArray!= null && parentsArray.length() > 0){
                relations.parents = new ArrayList<>();
                for(int i=0; i<parentsArray.length(); i++){
                    JSONObject parent = parentsArray.optJSONObject(i);
                    relations.parents.add(parseGroup(parent));
                }
            }

            JSONArray childrenArray = relationStatus.optJSONArray("children");
            if(childrenArray!= null && childrenArray.length() > 0){
                relations.children = new ArrayList<>();
                for(int i=0; i<childrenArray.length(); i++){
                    JSONObject parent = childrenArray.optJSONObject(i);
                    relations.children.add(parseGroup(parent));
                }
            }

            relations.childCount = relationStatus.optInt("children_total");
            relations.parentCount = relationStatus.optInt("parents_total");
            relations.canContribute = relationStatus.optBoolean("can_contribute_parent");

            group.relations = relations;
        }

        // The observe status object is kept as raw JSON, and is null when absent.
        group.observeStatus = jsonObject.optJSONObject("observe_status");

        return group;
    }

    /**
     * Used as a set of selected group ids: setGroupSelected never adds an id twice. reset does not
     * clear it.
     */
    private ArrayList<String> selectedGroupIds = new ArrayList<>();
    /**
     * Listeners told which group id changed selection. addObserver keeps each callback at most
     * once.
     */
    private ArrayList<ResultCallback<String>> observers = new ArrayList<>();

    /**
     * Adds or removes the id to match selected. Empty ids are ignored, and observers are notified
     * even when nothing changed.
     */
    public void setGroupSelected(String groupId, boolean selected) {
        if (StringUtils.isEmpty(groupId)) {
            return;
        }
        boolean exist = selectedGroupIds.contains(groupId);
        if (selected && !exist) {
            selectedGroupIds.add(groupId);
        }
        if (!selected && exist) {
            selectedGroupIds.remove(groupId);
        }
        notifyObservers(groupId);
    }

    public boolean isGroupSelected(String groupId) {
        if (StringUtils.isEmpty(groupId)) {
            return false;
        }
        return selectedGroupIds.contains(groupId);
    }

    /**
     * A callback already registered is not added again, so it is notified only once per change.
     */
    public void addObserver(ResultCallback<String> callback) {
        List<ResultCallback<String>> list = new ArrayList<>(observers);
        if (list.contains(callback)) {
            return;
        }
        observers.add(callback);
    }

    public void removeObserver(ResultCallback<String> callback) {
        List<ResultCallback<String>> list = new ArrayList<>(observers);
        if (list.contains(callback)) {
            observers.remove(callback);
        }
    }

    private void notifyObservers(String arg) {
        // Iterates over a copy, so a callback may add or remove observers while being notified
        // without disturbing the loop.
        List<ResultCallback<String>> list = new ArrayList<>(observers);
        for (ResultCallback<String> callback : list) {
            callback.onResult(arg);
        }
    }

    /**
     * Told when a group page is entered (through onSessionEnd in openGroupPage). It is cleared by
     * reset.
     */
    private ActivityRouter.SessionListener sessionListener;

    public void setSessionListener(ActivityRouter.SessionListener listener){
        sessionListener = listener;
    }

    /**
     * Drops session state: listeners, observers, cached host group, page stack, pending thumbnail
     * callbacks and the loaded group list. Selections, the last response hash and editCallback are
     * kept.
     */
    public void reset() {
        sessionListener = null;
        observers.clear();
        hostGroup = null;
        changeListener = null;
        pageStack.clear();
        activePage = null;
        pendingCallbacks.clear();
        if (groups != null) {
            groups.clear();
        }
    }

    /**
     * Opens the current user's own group. With initInfo the page starts at index 2. The cached
     * host group is used when present, otherwise the group is looked up by the user's uid.
     */
    public void openCurrentGroup(final Context context, boolean initInfo) {
        FansGroupConfig config = new FansGroupConfig();
        if (initInfo) {
            config.currentIndex = 2;
        }
        if (hostGroup != null) {
            openGroupPage(context, hostGroup, config);
        } else {
            enterGroupByHost(context, AppPrefs.getUid(), config);
        }
    }

    /**
     * Checked and cleared in openGroupPage's onEnter, which then calls notifyChange.
     */
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Notified with null by notifyChange after leaving a group or entering a page. reset clears
     * it.
     */
    private ResultCallback changeListener;

    public void notifyChange() {
        if (changeListener != null) {
            changeListener.onResult(null);
        }
    }

    /**
     * Fetches the group and shows its join dialog. The joined callback and an optional hint text
     * are forwarded to the dialog.
     */
    public static void showGroupInfo(Context context, String gid, ErrorCallback callback, final String addMsg) {
        FansGroupManager.getInstance().fetchGroup(gid, new DataCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel model) {
                FansGroupJoinDialog dialog = new FansGroupJoinDialog(context, model);
                dialog.setJoinedCallback(callback);
                if (!StringUtils.isEmpty(addMsg)) {
                    dialog.setHint(addMsg);
                }
                AppController.getInstance().showDialog(dialog, null);
            }
        });
    }

    /**
     * Joins a group, asking first for the secret code when the group needs one. The caller's
     * callback gets null on success and an error message otherwise, as joinGroup reports.
     */
    public void showJoinDialog(final Context context, final FansGroupModel group, final ResultCallback callback) {
        if (group.needsSecretCode()) {
            final InputDialog dialog = AppController.getInstance().showInputDialog(context, "", "请输入圈子暗号", null);
            dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    String code = dialog.getText();
                    // An empty code is rejected locally with a toast, and no request is sent.
                    if (StringUtils.isEmpty(code)) {
                        StringUtils.showToast(context, "暗号不能为空");
                        return;
                    }
                    // A null result means success, so the dialog closes and the caller is told.
                    // Any other result is an error text shown as a toast, with the dialog left
                    // open for another try.
                    joinGroup(new ResultCallback() {
                        @Override
                        public void onResult(Object o) {
                            if (o == null) {
                                callback.onResult(o);
                                dialog.dismiss();
                            } else {
                                StringUtils.showToast(context, (String) o);
                            }
                        }
                    }, group.groupId, code);
                }
            });
        } else {
            joinGroup(callback, group.groupId, "");
        }
    }

    public void promptJoin(Context context, FansGroupModel group) {
        AppController.getInstance().showDialog(new FansGroupJoinDialog(context, group), null);
    }

    /**
     * Joins a group as the current user. The callback gets null on success, the server's err_msg
     * on a reported error, and a generic network message on transport failure or malformed JSON.
     */
    public void joinGroup(final ResultCallback<String> callback, String gid, String code) {
        String url = "https://chatbot.api.groupapp.example/group/join?group=" + gid;
        url += "&uid=" + AppPrefs.getUid();
        // The code is URL-encoded and added only when non-empty, which is why the no-code path
        // passes "".
        if (!StringUtils.isEmpty(code)) {
            url += "&visibility_code=" + Uri.encode(code);
        }
        HttpClient.get(url, new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (e != null || object == null) {
                    callback.onResult("网络错误，请稍后重试");
                    return;
                }
                try {
                    // getInt throws when err_code is missing, so such an answer is reported with
                    // the generic network message.
                    int errCode = object.getInt("err_code");
                    if (errCode != 0) {
                        callback.onResult(object.getString("err_msg"));
                        return;
                    }

                    if (object != null) {
                        JSONObject beans = object.optJSONObject("beans");
                        if (beans != null) {
                            AppController.getInstance().updateBeans(
                                    beans.optInt("total_bean_delta"),
                                    beans.optInt("total_bean"));
                        }
                    }

                    callback.onResult(null);
                } catch (JSONException ignored) {
                    callback.onResult("网络错误，请稍后重试");
                }
            }
        });
    }

    /**
     * Open detail pages in the order they were last pushed; the last entry is the active one.
     */
    private ArrayList<FansGroupDetailView2> pageStack = new ArrayList<>();
    private FansGroupDetailView2 activePage;

    public ArrayList<FansGroupModel> getGroups() {
        return groups;
    }

    /**
     * Moves an already stacked page to the top instead of adding it twice, then makes it active.
     */
    public void pushPage(FansGroupDetailView2 page) {
        if (page == null) {
            return;
        }
        if (pageStack.contains(page)) {
            pageStack.remove(page);
        }
        pageStack.add(page);
        activePage = page;
    }

    /**
     * Removes a stacked page and makes the new top active, or none when the stack becomes empty.
     * Pages that were never pushed are ignored.
     */
    public void popPage(FansGroupDetailView2 page) {
        if (page == null) {
            return;
        }
        if (!pageStack.contains(page)) {
            return;
        }
        pageStack.remove(page);
        if (pageStack.isEmpty()) {
            activePage = null;
        } else {
            activePage = pageStack.get(pageStack.size() - 1);
        }
    }

    /**
     * Asks the active page, if any, to refresh its membership for gid.
     */
    public void forwardToPage(String gid) {
        if (activePage == null) {
            return;
        }
        activePage.refreshMembership(gid);
    }

    /**
     * Asks the active page, if any, to reload its content. editMoment and editLego call this after
     * a successful edit.
     */
    public void refreshPage() {
        if (activePage == null) {
            return;
        }
        activePage.refreshContent();
    }

    /**
     * Deletes a post. Whichever comes first answers the callback: the server's reply (true for
     * err_no 0, false otherwise) or the delayed task.
     */
    public void deleteLego(Long lego_id, ResultCallback callback) {
        // A one-element array lets both anonymous classes share and clear the same reference. Each
        // path calls the callback only while it is non-null and then nulls it, so the callback
        // runs at most once.
        final ResultCallback[] callbacks = {callback};
        String url = "https://chatbot.api.groupapp.example/group/lego/del?uid=" + UserManager.getInstance().getUserId() + "&lego_id=" + lego_id;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    return;
                }


                try {
                    JSONObject jsonObject = new JSONObject(s);
                    int errno = jsonObject.optInt("err_no");
                    if (errno != 0) {
                        if (callbacks[0] != null) {
                            callbacks[0].onResult(false);
                            callbacks[0] = null;
                        }
                        return;
                    }
                    if (callbacks[0] != null) {
                        callbacks[0].onResult(true);
                        callbacks[0] = null;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();

                    if (callbacks[0] != null) {
                        callbacks[0].onResult(false);
                        callbacks[0] = null;
                    }

                }
            }
        });
        // report success after 500 ms if the server has not answered yet
        AppController.getInstance().postDelayed(new DelayedTask() {
            @Override
            public void run() {
                if (callbacks[0] != null) {
                    callbacks[0].onResult(true);
                    callbacks[0] = null;
                }
            }
        }, 500L);
    }

    /**
     * Deletes a post from an activity. The callback gets a generic network text when the body is
     * not a JSON object, otherwise the value of StringUtils.getErrorMsg, which elsewhere in this
     * class is null on success.
     */
    public void deleteActivityLego(int activity_id, long lego_id, final ResultCallback<String> callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("activity_id", activity_id);
            request.put("uid", AppPrefs.getUid());
            request.put("lego_id", lego_id);
            String postUrl = "https://chatbot.api.groupapp.example/group/activity/lego/del";
            HttpClient.post(postUrl, request.toString(), new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(Exception e, String s) {
                    JSONObject object = StringUtils.parseObject(s);
                    if (object == null) {
                        callback.onResult("网络错误，请稍后重试");
                    } else {
                        String error_msg = StringUtils.getErrorMsg(object);
                        callback.onResult(error_msg);
                    }
                }
            });
        } catch (JSONException e) {

        }
    }

    /**
     * Sends a shared link to the third-party share service. The link is taken from the first
     * "http" in the text; the callback gets the answer's "result" object, or null when the body
     * cannot be parsed.
     */
    public void fetchThirdPartyShare(String text, final DataCallback<JSONObject> callback){
        int httpIndex = text.indexOf("http");
        String url;
        if(httpIndex < 0){
            url = "http://"+text;
        }else{
            url = text.substring(text.indexOf("http"));
        }
        DebugLog.log("dev: third part url:"+url);
        JSONObject request = new JSONObject();
        try {
            request.put("text", url);
            request.put("uid", AppPrefs.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postUrl = "http://share.api.groupapp.example/third/share";

        HttpClient.request(postUrl, request.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject jsonObject = null;
                try{
                    jsonObject = new JSONObject(s);
                    JSONObject resultObject = jsonObject.optJSONObject("result");
                    callback.onResult(null, resultObject);
                } catch (Exception eee){
                    DebugLog.log("dev: extract fail:"+eee.getLocalizedMessage());
                    callback.onResult(null, null);
                }
            }
        });

    }

    /**
     * Same link extraction as fetchThirdPartyShare, but only the URL is posted, to the title-fetch
     * endpoint.
     */
    public void fetchLinkTitle(String text, final DataCallback<JSONObject> callback){
        int httpIndex = text.indexOf("http");
        String url;
        if(httpIndex < 0){
            url = "http://"+text;
        }else{
            url = text.substring(text.indexOf("http"));
        }
        DebugLog.log("dev: third part url:"+url);
        JSONObject request = new JSONObject();
        try {
            request.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postUrl = "https://chatbot.api.groupapp.example/third/share/link/title/fetch";

        HttpClient.request(postUrl, request.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject jsonObject = null;
                try{
                    jsonObject = new JSONObject(s);
                    JSONObject resultObject = jsonObject.optJSONObject("result");
                    callback.onResult(null, resultObject);
                } catch (Exception eee){
                    DebugLog.log("dev: extract fail:"+eee.getLocalizedMessage());
                    callback.onResult(null, null);
                }
            }
        });

    }

    /**
     * Posts raw text to be turned into a shared article, with article set to true. The callback
     * gets "result", or null for a body that cannot be parsed.
     */
    public void shareFromTextArticle(String text, final DataCallback<JSONObject> callback){

        JSONObject request = new JSONObject();
        try {
            request.put("text", text);
            request.put("uid", AppPrefs.getUid());
            request.put("article", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postUrl = "https://chatbot.api.groupapp.example/share/from/third/party/by/text";

        HttpClient.request(postUrl, request.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject jsonObject = null;
                try{
                    jsonObject = new JSONObject(s);
                    JSONObject resultObject = jsonObject.optJSONObject("result");
                    callback.onResult(null, resultObject);
                } catch (Exception eee){
                    callback.onResult(null, null);
                }
            }
        });

    }

    /**
     * Publishes a moment. The content goes under "R" and the options object under "T" as a string.
     * The callback gets the created lego object on success, and null otherwise, with a toast on
     * server errors.
     */
    public void postMoment(String content, final DataCallback<JSONObject> callback){
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("R", content);
            JSONObject r = new JSONObject();
            r.put("trust", 1);
            postData.put("T", r.toString());
        } catch (JSONException e){
            e.printStackTrace();
        }

        String postUrl = "https://chatbot.api.groupapp.example/group/lego/moment/post";

        HttpClient.post(postUrl, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if(e!= null || s == null){
                    callback.onResult(null, null);
                    return;
                }

                if(!StringUtils.isSuccess(s)){
                    AppController.getInstance().showToast("发布动态遇到一些问题");
                    callback.onResult(null, null);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);

                    // Checks for a nested result.error.err_msg first. When any level is missing,
                    // the chained calls throw and the ignored catch moves on to the err_code
                    // check.
                    try {
                        String error = object.optJSONObject("result")
                                .optJSONObject("error").optString("err_msg");
                        if (!StringUtils.isEmpty(error)) {
                            AppController.getInstance().showToast(error);
                            callback.onResult(null, null);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // err_code 0 (or absent) counts as success, and the "lego" object is passed
                    // on, possibly null if the server left it out.
                    JSONObject result = object.optJSONObject("result");
                    JSONObject itemObject = result.optJSONObject("lego");
                    int errCode = result.optInt("err_code");
                    if (errCode == 0) {
                        callback.onResult(null, itemObject);
                    } else {
                        String errmsg = result.optString("err_msg");
                        AppController.getInstance().showToast(errmsg);
                        callback.onResult(null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null, null);
                }

            }
        });
    }

    /**
     * Joins an activity with a text entry. It sends parent_lego -1 and an empty groups array. The
     * callback gets true only after every check passes, and each failure shows a toast and gives
     * false.
     */
    public void attendActivity(int activity_id, String content, final DataCallback<Boolean> callback){

        JSONObject postData = new JSONObject();
        try {
            postData.put("activity_id", activity_id);
            postData.put("uid", AppPrefs.getUid());
            postData.put("R", content);
            JSONObject r = new JSONObject();
            r.put("parent_lego", -1);
            r.put("trust", 1);
            postData.put("T", r.toString());
            JSONArray groups = new JSONArray();
            postData.put("groups", groups);
        } catch (JSONException e){
            e.printStackTrace();
        }

        String url = "https://chatbot.api.groupapp.example/group/activity/attend";

        HttpClient.post(url, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if(e != null || s == null){
                    AppController.getInstance().showToast("参与活动遇到一些问题");
                    callback.onResult(null, false);
                    return;
                }

                if(!StringUtils.isSuccess(s)){
                    AppController.getInstance().showToast("参与活动遇到一些问题");
                    callback.onResult(null, false);
                    return;
                }

                JSONObject object = StringUtils.parseObject(s);
                if(object == null){
                    AppController.getInstance().showToast("参与活动遇到一些问题");
                    callback.onResult(null, false);
                    return;
                }

                // A non-null getErrorMsg result is treated as a server error and shown to the
                // user.
                String error_msg = StringUtils.getErrorMsg(object);
                if(error_msg != null){
                    AppController.getInstance().showToast(error_msg);
                    callback.onResult(null, false);
                    return;
                }

                AppController.getInstance().showToast("参与成功");
                callback.onResult(null, true);

            }
        });
    }

    /**
     * Posts one piece of content to several groups at once. The group ids are sent in the given
     * order, and trust and parent_lego go inside the "T" string.
     */
    public void postMultiLego(String content, ArrayList<String> groups, int trust, long parent_lego, final ResultCallback<JSONObject> callback){
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("R", content);
            JSONObject r = new JSONObject();
            r.put("parent_lego", parent_lego);
            r.put("trust", trust);
            postData.put("T", r.toString());
            JSONArray groupsArrays = new JSONArray();
            for (String gid : groups) {
                groupsArrays.put(gid);
            }
            postData.put("groups", groupsArrays);
        } catch (JSONException e){
            e.printStackTrace();
        }

        String postUrl = "https://chatbot.api.groupapp.example/group/lego/multi/post";

        HttpClient.post(postUrl, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if(e!= null || s == null){
                    callback.onResult(null, null);
                    return;
                }


                if(!StringUtils.isSuccess(s)){
                    AppController.getInstance().showToast("投稿遇到一些问题");
                    callback.onResult(null, null);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);
                    try {
                        String error = object.optJSONObject("result")
                                .optJSONObject("error").optString("err_msg");
                        if (!StringUtils.isEmpty(error)) {
                            AppController.getInstance().showToast(error);
                            callback.onResult(null, null);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    JSONObject result = object.optJSONObject("result");

                    int errCode = result.optInt("err_code");
                    if (errCode == 0) {
                        // On success only the first created entry of result.list is returned, even
                        // when several groups received the post.
                        JSONObject legoObject = result.optJSONArray("list").getJSONObject(0);
                        AppController.getInstance().showToast("投稿成功");
                        callback.onResult(null, legoObject);
                    } else {
                        String errmsg = result.optString("err_msg");
                        AppController.getInstance().showToast(errmsg);
                        callback.onResult(null, null);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null, null);
                }


            }
        });
    }

    /**
     * Edits a moment. The callback gets true on success and false otherwise, and toasts report the
     * outcome either way.
     */
    public void editMoment(String content, long legoId, final DataCallback<Boolean> callback){

        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("lego_id", legoId);
            postData.put("R", content);
            postData.put("T", "");
        } catch (JSONException e){
            e.printStackTrace();
        }

        String postUrl = "https://chatbot.api.groupapp.example/group/lego/moment/put";

        HttpClient.post(postUrl, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if(e != null || s == null){
                    callback.onResult(null, false);
                    return;
                }

                if(!StringUtils.isSuccess(s)){
                    AppController.getInstance().showToast("修改帖子遇到一些问题");
                    callback.onResult(null, false);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);

                    try {
                        String error = object.optJSONObject("result")
                                .optJSONObject("error").optString("err_msg");
                        if (!StringUtils.isEmpty(error)) {
                            AppController.getInstance().showToast(error);
                            callback.onResult(null, false);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    // A successful answer may carry "result" as an array. That path reports
                    // success without calling refreshPage, while the object path further down does
                    // call it.
                    JSONArray result = object.optJSONArray("result");
                    if(result != null){
                        AppController.getInstance().showToast("修改成功");
                        AppController.getInstance().refreshUserInfo();
                        callback.onResult(null, true);
                        return;
                    }


                    JSONObject resultobj = object.optJSONObject("result");
                    int errCode = resultobj.optInt("err_code");
                    if (errCode == 0) {
                        AppController.getInstance().showToast("修改成功");
                        AppController.getInstance().refreshUserInfo();
                        FansGroupManager.getInstance().refreshPage();
                        callback.onResult(null, true);
                    } else {
                        String errmsg = resultobj.optString("err_msg");
                        AppController.getInstance().showToast(errmsg);
                        callback.onResult(null, false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null, false);
                }


            }
        });
    }

    /**
     * Same flow as editMoment, but for a post inside a group, so the group id is sent as well.
     */
    public void editLego(String content, String group, long legoId, final DataCallback<Boolean> callback){

        JSONObject postData = new JSONObject();
        try {
            postData.put("group", group);
            postData.put("uid", AppPrefs.getUid());
            postData.put("lego_id", legoId);
            postData.put("R", content);
            postData.put("T", "");
        } catch (JSONException e){
            e.printStackTrace();
        }

        String postUrl = "https://chatbot.api.groupapp.example/group/lego/put";

        HttpClient.post(postUrl, postData.toString(), new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if(e != null || s == null){
                    callback.onResult(null, false);
                    return;
                }

                if(!StringUtils.isSuccess(s)){
                    AppController.getInstance().showToast("修改帖子遇到一些问题");
                    callback.onResult(null, false);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(s);

                    try {
                        String error = object.optJSONObject("result")
                                .optJSONObject("error").optString("err_msg");
                        if (!StringUtils.isEmpty(error)) {
                            AppController.getInstance().showToast(error);
                            callback.onResult(null, false);
                            return;
                        }
                    } catch (Exception ignored) {
                    }

                    JSONArray result = object.optJSONArray("result");
                    if(result != null){
                        AppController.getInstance().showToast("修改成功");
                        AppController.getInstance().refreshUserInfo();
                        callback.onResult(null, true);
                        return;
                    }


                    JSONObject resultobj = object.optJSONObject("result");
                    int errCode = resultobj.optInt("err_code");
                    if (errCode == 0) {
                        AppController.getInstance().showToast("修改成功");
                        AppController.getInstance().refreshUserInfo();
                        FansGroupManager.getInstance().refreshPage();
                        callback.onResult(null, true);
                    } else {
                        String errmsg = resultobj.optString("err_msg");
                        AppController.getInstance().showToast(errmsg);
                        callback.onResult(null, false);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    callback.onResult(null, false);
                }


            }
        });
    }

    /**
     * Fetches the top posts array of a group. Any failure, including a null body, is swallowed
     * without calling back.
     */
    public void getTopPosts(String gid, final ResultCallback<JSONArray> callback){
        String url = "https://chatbot.api.groupapp.example/group/top_post/get?group=" + gid;

        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONArray jsonArray;
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    jsonArray = jsonObject.optJSONObject("result").optJSONArray("top_posts");

                    callback.onResult(null, jsonArray);
                }catch(Exception eee){

                }
            }
        });
    }

    /**
     * Uses the message's common id when the params carry no comment id (0), then deletes that
     * comment.
     */
    public static void deleteCombinationComment(CombinationActionParams combinationActionParams) {
        long commentId = combinationActionParams.commentId;
        if (commentId == 0) {
            commentId = combinationActionParams.message.commonId;
        }
        deleteLegoComment(commentId);
    }

    /**
     * Deletes a comment without waiting for an answer; an id of 0 is ignored. No callback is
     * passed to HttpClient.
     */
    public static void deleteLegoComment(long msgId) {
        if (msgId == 0) {
            return;
        }
        int akid = AppPrefs.getUid();
        String url = "https://chatbot.api.groupapp.example/arena/room/lego/comment/del?uid=" + akid;
        url += "&msg_id=" + msgId;
        HttpClient.get(url, null);
    }

    /**
     * Asks for childGroup to become a child of parentGroup. The callback gets null when the server
     * reports success, a new Exception when it does not, and the transport exception otherwise.
     */
    public static void sendChildRelationApplication(final String childGroup, final String parentGroup, final ErrorCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("child_group", childGroup);
            postData.put("parent_group", parentGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://chatbot.api.groupapp.example/group/child/relation/application/send";
        HttpClient.request(url, postData.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {

                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(new Exception("error code is not zero"));
                        return;
                    }

                    callback.onResult(null);
                    return;
                }

                callback.onResult(e);
            }
        });
    }

    /**
     * The same request as sendChildRelationApplication, sent to the endpoint for the parent side
     * of the relation.
     */
    public static void sendParentRelationApplication(String childGroup, String parentGroup, final ErrorCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("child_group", childGroup);
            postData.put("parent_group", parentGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://chatbot.api.groupapp.example/group/parent/relation/application/send";
        HttpClient.request(url, postData.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {

                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(new Exception("error code is not zero"));
                        return;
                    }

                    callback.onResult(null);
                    return;
                }

                callback.onResult(e);
            }
        });
    }

    /**
     * Accepts a pending relation request. source_uid identifies the user who sent it; the result
     * mapping is the same as for the application calls.
     */
    public static void acceptRelation(String childGroup, String parentGroup, int uid, final ErrorCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("child_group", childGroup);
            postData.put("parent_group", parentGroup);
            postData.put("source_uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://chatbot.api.groupapp.example/group/relation/application/accept";
        HttpClient.request(url, postData.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {

                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(new Exception("error code is not zero"));
                        return;
                    }

                    callback.onResult(null);
                    return;
                }

                callback.onResult(e);
            }
        });
    }

    /**
     * Refuses a pending relation request, with the same fields and result mapping as
     * acceptRelation.
     */
    public static void refuseRelation(String childGroup, String parentGroup, int uid, final ErrorCallback callback) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("uid", AppPrefs.getUid());
            postData.put("child_group", childGroup);
            postData.put("parent_group", parentGroup);
            postData.put("source_uid", uid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://chatbot.api.groupapp.example/group/relation/application/refuse";
        HttpClient.request(url, postData.toString(), new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {

                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(new Exception("error code is not zero"));
                        return;
                    }

                    callback.onResult(null);
                    return;
                }

                callback.onResult(e);
            }
        });
    }

    /**
     * Loads up to 20 related groups and returns children and parents as two lists, each model
     * tagged fromRelation. Both lists are null on any failure.
     */
    public static void loadRelatedGroups(String group, final PairCallback<List<FansGroupModel>, List<FansGroupModel>> callback) {
        String url = "https://chatbot.api.groupapp.example/group/relation/related/group/list?uid=" + AppPrefs.getUid() + "&group=" + group + "&limit=20";

        HttpClient.fetch(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(null, null);
                        return;
                    }
                    JSONObject object = StringUtils.parseObject(s);

                    List<FansGroupModel> children = new ArrayList<>();
                    JSONArray array1 = object.optJSONArray("children");
                    for (int i = 0; i < array1.length(); i++) {
                        FansGroupModel model = parseGroup(array1.optJSONObject(i));
                        model.fromRelation = true;
                        children.add(model);
                    }

                    List<FansGroupModel> parents = new ArrayList<>();
                    JSONArray array2 = object.optJSONArray("parents");
                    for (int i = 0; i < array2.length(); i++) {
                        FansGroupModel model = parseGroup(array2.optJSONObject(i));
                        model.fromRelation = true;
                        parents.add(model);
                    }

                    callback.onResult(children, parents);
                    return;
                }
                callback.onResult(null, null);
            }
        });
    }

    /**
     * Removes the link between a child and a parent group. The callback gets null on success, and
     * an exception on a server error or transport failure.
     */
    public static void deleteRelation(String childGroup, String parentGroup, final ErrorCallback callback) {
        String url = "https://chatbot.api.groupapp.example/group/relation/del?uid=" + AppPrefs.getUid() + "&child_group=" + childGroup + "&parent_group=" + parentGroup;

        HttpClient.fetch(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e == null && s != null) {
                    if (!StringUtils.isSuccess(s)) {
                        callback.onResult(new Exception("error code is not zero"));
                    } else {
                        callback.onResult(null);
                    }
                } else {
                    callback.onResult(e);
                }
            }
        });
    }

    /**
     * Endpoint prefixes. Most end in a query key such as "uid=" or "topic_id=", so callers append
     * the value directly, and extra parameters follow with "&".
     */
    static String TOPIC_ADD_SCORE_URL = "https://chatbot.api.groupapp.example/group/topics/add/score";
    static String TOPIC_ADD_URL = "https://chatbot.api.groupapp.example/group/topics/add";
    static String TOPIC_REMOVE_URL = "https://chatbot.api.groupapp.example/group/topics/remove";
    static String TOPIC_GET_URL = "https://chatbot.api.groupapp.example/group/topics/get/topic?topic_id=";

    static String UNLIKE_POST_URL = "https://chatbot.api.groupapp.example/group/unlike/post";

    /**
     * Public prefix of the shared card link; shareCard appends the uid and then "&lego=".
     */
    public static String SHARE_CARD_URL = "http://groupapp.example/group/card.html?from_uid=";

    static String LEGO_TOP_URL = "https://chatbot.api.groupapp.example/group/lego/top?uid=";
    static String LEGO_UNTOP_URL = "https://chatbot.api.groupapp.example/group/lego/untop?uid=";
    static String LEGO_SELECT_URL = "https://chatbot.api.groupapp.example/group/lego/select?uid=";
    static String LEGO_UNSELECT_URL = "https://chatbot.api.groupapp.example/group/lego/unselect?uid=";

    static String USER_TOP_URL = "https://chatbot.api.groupapp.example/group/user/top?uid=";
    static String USER_UNTOP_URL = "https://chatbot.api.groupapp.example/group/user/untop?uid=";

    static String USER_LIST_URL = "https://chatbot.api.groupapp.example/group/user/list?uid=";

    static String CATEGORY_LIST_URL = "https://chatbot.api.groupapp.example/group/category/list";
    static String LIST_BY_CATEGORY_URL = "https://chatbot.api.groupapp.example/group/list/by/category?name=";

    static String CATEGORY_ALL_LIST_URL = "https://chatbot.api.groupapp.example/group/category/all/list?host=";

    static String POST_URL = "https://chatbot.api.groupapp.example/group/post";

    static String PUT_URL = "https://chatbot.api.groupapp.example/group/put";

    static String AVATAR_PUT_URL = "https://chatbot.api.groupapp.example/group/avatar/put";
    static String BACKGROUND_PUT_URL = "https://chatbot.api.groupapp.example/group/background/put";
    static String DESC_PUT_URL = "https://chatbot.api.groupapp.example/group/desc/put";

    /**
     * This prefix sends auto_create=true with every host lookup.
     */
    static String BY_HOST_UID_URL = "https://chatbot.api.groupapp.example/group/by/host_uid?auto_create=true&uid=";
    static String RECOMMEND_LIST_URL = "https://chatbot.api.groupapp.example/group/recommend/list?with_overviews=true&uid=";
    static String LEGO_AUDIT_URL = "https://chatbot.api.groupapp.example/group/lego/audit?group=";
    static String JOINED_LIST_URL = "https://chatbot.api.groupapp.example/group/list/by/joined?with_overviews=true&uid=";
    static String LIST_BY_TOPIC_URL = "https://chatbot.api.groupapp.example/group/list/by/topic?uid=";
    static String SEARCH_URL = "https://chatbot.api.groupapp.example/group/search?keywords=";
    static String OBSERVABLE_SEARCH_URL = "https://chatbot.api.groupapp.example/group/observable/search?keywords=";

    static String EXPERT_ALL_URL = "https://chatbot.api.groupapp.example/arena/room/expert/all?limit=100&uid=";

    static String USER_POINTS_URL = "https://chatbot.api.groupapp.example/points_center/user/points/get?uid=";

    /**
     * Checks whether uid belongs to a group. A non-zero created_at means member, a missing
     * created_at gives false, and an unreadable body gives null.
     */
    public static void checkMemberStatus(String group, long uid, final ResultCallback<Boolean> callback) {
        String url = "https://chatbot.api.groupapp.example/group/member/status?group=" + group + "&uid=" + uid;
        HttpClient.get(url, new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (object == null) {
                    callback.onResult(null);
                    return;
                }
                try {
                    long created_at = object.getLong("created_at");
                    callback.onResult(created_at != 0);
                } catch (JSONException e1) {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Turns group notifications on or off (subscribe 1 or 0). The callback gets err_no, which is 0
     * when absent, or -1 on transport failure.
     */
    public static void setSubscribe(String group, boolean enable, final ResultCallback<Integer> callback) {
        String url = "https://chatbot.api.groupapp.example/group/subscribe/put?group=" + group + "&uid=" + UserManager.getInstance().getUserId() + "&subscribe=";
        url += enable ? 1 : 0;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                if (e != null || s == null) {
                    callback.onResult(-1);
                    return;
                }
                try {
                    JSONObject object = new JSONObject(s);
                    int err_no = object.optInt("err_no", 0);
                    callback.onResult(err_no);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Holds at most one thumbnail listener, because setPendingCallback clears the map before
     * adding the new one.
     */
    private HashMap<Long,ThumbnailListener> pendingCallbacks = new HashMap<>();
    public void setPendingCallback(long lid, ThumbnailListener listener){
        pendingCallbacks.clear();
        pendingCallbacks.put(lid, listener);
    }

    /**
     * Delivers a thumbnail's emotion and topic to the listener waiting for that id, always with
     * the flag true. Other ids are ignored.
     */
    public void notifyPendingCallback(long lid, String emotion, String topic){
        ThumbnailListener listener = pendingCallbacks.get(lid);
        if (listener == null){
            return;
        }

        listener.onThumbnail(emotion,topic, true);
    }

    /**
     * Reports the device location for the current user. Unless force is set, it does nothing
     * without coarse location permission. The server's answer is ignored.
     */
    public static void reportLocation(Context context, boolean force) {
        if(!force){
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        LocationManager.getInstance().addLocationListener(new LocationCallback() {
            @Override
            public void onError(int i) {

            }

            @Override
            public void onLocation(boolean b, LocationInfo locationInfo) {
                int uid = AppPrefs.getUid();
                // No location is sent while the uid is 0 or the location result is null.
                if (locationInfo != null && uid != 0) {

                    String request = locationInfo.toJsonString();
                    String url3 = "https://chatbot.api.groupapp.example/profile/user/location/post";
                    HttpClient.post(url3, request, new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String s) {

                        }
                    });
                }
            }
        });

        // The listener is registered before the request, so the location result always finds a
        // receiver.
        LocationManager.getInstance().requestLocation();

    }

    /**
     * Opens an activity by numeric id, converted to a string for the lookup.
     */
    public static void enterActivity(final Context context, int aid) {
        loadActivityDetail(context, "" + aid);
    }

    /**
     * Loads an activity and opens its detail view. An answer that is not a JSON object opens
     * nothing and shows no message.
     */
    static public void loadActivityDetail(final Context context, String aid) {
        String url = "https://chatbot.api.groupapp.example/group/activity/get/by/id?id=" + aid;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (object == null) return;
                WaActivityModel model = JsonMapper.parse(WaActivityModel.class, object);
                ActivityDetailView view = new ActivityDetailView(context, model);
                AppController.getInstance().openView(view);
            }
        });
    }

    /**
     * Loads a vote and opens its detail view with the vote's content and id. An unreadable answer
     * opens nothing.
     */
    public static void loadVoteDetail(final Context context, String vid) {
        String url = "https://chatbot.api.groupapp.example/group/vote/get/by/id?id=" + vid;
        HttpClient.get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (object == null) return;
                WaVoteModel model = JsonMapper.parse(WaVoteModel.class, object);
                VoteDetailView view = new VoteDetailView(context, model.mContent, model.mId);
                AppController.getInstance().openView(view);
            }
        });
    }

    /**
     * Loads the options of a vote, each with user details, sorted by count. The callback gets null
     * for an unreadable body or a parse error inside the options.
     */
    public static void loadVoteOptions(String vid, final ResultCallback<ArrayList<WaRankModel>> callback) {
        String url = "https://chatbot.api.groupapp.example/group/activity/vote/get/by/id?id=" + vid;
        HttpClient.get(url, new TextResponseCallback() {
            @Override
            public void onText(String s) {
                JSONObject object = StringUtils.parseObject(s);
                if (object == null) {
                    callback.onResult(null);
                    return;
                }

                final ArrayList<WaRankModel> models = new ArrayList<>();

                try {
                    JSONArray options = object.getJSONArray("options");
                    for (int i = 0; i < options.length(); i++) {
                        WaRankModel model = JsonMapper.parse(WaRankModel.class, options.getJSONObject(i));
                        if (model == null) {
                            continue;
                        }
                        // Each option's "data" field is itself a JSON string, parsed again for the
                        // user's uid, avatar and name.
                        JSONObject data = new JSONObject(options.getJSONObject(i).getString("data"));
                        model.mUid = data.optInt("uid");
                        model.mUserAvatar = data.optString("user_avatar");
                        model.mUserName = data.optString("user_name");
                        models.add(model);
                    }

                    if (models.isEmpty()) {
                        callback.onResult(models);
                        return;
                    }

                    // Ascending order by count. For example, counts 5, 2 and 9 come back as 2, 5,
                    // 9, and equal counts keep their relative order.
                    Collections.sort(models, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareRank((WaRankModel) o1, (WaRankModel) o2);
                        }

                        public int compareRank(WaRankModel model1, WaRankModel model2) {
                            if (model1.mCount == model2.mCount) {
                                return 0;
                            } else {
                                return model1.mCount > model2.mCount ? 1 : -1;
                            }
                        }
                    });

                    callback.onResult(models);
                } catch (JSONException e1) {
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Turns the group's topics into rank items with empty item lists. A topic missing any field
     * throws out of the loop, so only the topics before it are returned.
     */
    public static ArrayList<TopicRankItem> buildTopicRanks(FansGroupModel group) {
        ArrayList<TopicRankItem> ranks = new ArrayList<>();
        try {
            if (group.topics != null) {
                for (int i = 0; i < group.topics.length(); i++) {
                    JSONObject object = group.topics.getJSONObject(i);
                    TopicRankItem item = new TopicRankItem();
                    item.id = object.getInt("id");
                    item.text = object.getString("text");
                    item.display = object.getString("display");
                    item.size = object.getInt("size");
                    item.subroot = object.getString("subroot");
                    item.items = new ArrayList<>();
                    ranks.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ranks;
    }

    /**
     * Fetches a group and offers it through the join dialog instead of opening its page.
     */
    public void enterGroupFromId(final Context context, String gid){
        getInstance().fetchGroup(gid, new DataCallback<FansGroupModel>(){
            @Override
            public void onResult(Exception e, FansGroupModel model){
                openGroupDialog(context, model);
            }
        });
    }

    public void openGroupDialog(final Context context, final FansGroupModel groupModel){
        openGroupWithCallback(context, groupModel, (ErrorCallback) null);
    }

    /**
     * Shows the join dialog for a model. After a join it shows a success toast and calls the
     * optional callback with null.
     */
    public void openGroupWithCallback(final Context context, final FansGroupModel groupModel, final ErrorCallback callback) {

        // A null model, for example from a failed fetch, shows nothing.
        if(groupModel == null){
            return;
        }
        final FansGroupJoinDialog dialog = new FansGroupJoinDialog(context, groupModel);
        dialog.setJoinedCallback(new ErrorCallback() {

            @Override
            public void onResult(Exception e) {
                AppController.getInstance().showToast("加入成功");
                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
        AppController.getInstance().showDialog(dialog, new DialogCallback.Listener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Forgets the cached host group, so the next getHostGroup or openCurrentGroup looks it up
     * again.
     */
    public void clearHostGroup(){
        hostGroup = null;
    }
}
