/*
 * Holds a group's server fields, its list flags, a colour theme and the listeners of the page
 * showing it. Role checks read the JSON arrays: indexOfUid finds a uid in auditors or
 * activeMembers, and position 0 in auditors marks the admin. notifyChanged reaches pages by two
 * routes at once: the java.util.Observable observers, then the ErrorCallback status listeners,
 * each called with null. refresh fetches the group through FansGroupManager and copies the result
 * into this same object. release drops every listener.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.bar.WaTopicTipModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import unnamed.Item;
import unnamed.ThemeColorListener;

/**
 * A fans group as FansGroupManager.fillGroup reads it from the server, plus the flags the lists and
 * pages keep on it. Pages watch it as an Observable: notifyChanged tells them it changed.
 */
public class FansGroupModel extends Observable implements Item {

    /**
     * refresh fetches the group by this id; copyFrom overwrites it too.
     */
    public String groupId;
    public String name;
    public String intro;
    public String avatarUrl;
    public String backgroundUrl;
    public String categoryBackground;
    public long createdAt;
    public String visibility;
    public String membersVisibility;
    public String joinedVisibility;
    public String contentVisibility;

    /**
     * 0 means no owner. isOwner and hasOwner both test against 0, so uid 0 is never the owner.
     */
    public int hostUid;
    public JSONObject hostJson;
    public WaUserInfoModel hostUser;
    public WaUserInfoModel founder;

    public int memberCount;
    public int size;
    public int count;
    public int contentCount;
    public int unreadCount;
    public int roomExpertCount;
    public int remainAuditorCount;
    public int talkCount;

    /** 1 when the user receives the group's new posts as push notifications. */
    public int switchState;
    public boolean joined;
    public boolean audited;
    public boolean auditor;
    public boolean superAdmin;
    public boolean specialFollow;

    public JSONArray members;
    /**
     * Searched by containsUid.
     */
    public JSONArray activeMembers;
    /**
     * Ordered list of user objects matched on their "uid" field. Index 0 is the admin for isAdmin;
     * any index counts for isAuditor.
     */
    public JSONArray auditors;
    public JSONArray overviews;
    public JSONArray topics;
    public JSONArray media;
    public JSONObject location;
    /**
     * Holds "can_observed" and "observed_group_total". setCanObserved creates it when it is
     * missing.
     */
    public JSONObject observeStatus;
    public JSONObject extra;
    public String topic;
    public WaTopicTipModel topicTip;
    public WaTalkModel talkModel;
    public long talkModelId;

    /**
     * Starts with the Theme defaults, so a page has colours before any value is set.
     */
    public Theme theme = new Theme();
    public Relations relations;

    // Flags and labels of the lists that show the group.
    public boolean selected;
    public boolean loaded;
    public boolean pending;
    public boolean recommended;
    public boolean fromRelation;
    public boolean menuLoaded;
    public boolean showStar;
    public boolean isTitle;
    public boolean isHeader;
    public boolean isChild;
    public String title;
    public String headerTitle;
    public String reason;
    public String tip;
    public String typeLabel;
    public long position;
    public long timestamp;
    public long updateTime;

    private ThemeColorListener colorListener;
    /**
     * notifyChanged calls each of these with a null error after the observers run.
     */
    private final List<ErrorCallback> statusListeners = new ArrayList<>();

    public boolean isOwner() {
        return isOwner(AppPrefs.getUid());
    }

    public boolean isOwner(int uid) {
        // Example: hostUid 0 with uid 0 gives false, because an unset owner never matches.
        return hostUid != 0 && hostUid == uid;
    }

    public boolean hasOwner() {
        return hostUid != 0;
    }

    /** The first auditor is the group's admin (as FansGroupManager.isAdmin reads it). */
    public boolean isAdmin() {
        return isAdmin(AppPrefs.getUid());
    }

    public boolean isAdmin(int uid) {
        // Only index 0 counts. With auditors [{uid 5}, {uid 9}], 5 is the admin and 9 is only an
        // auditor.
        return indexOfUid(auditors, uid) == 0;
    }

    public boolean isAuditor(int uid) {
        // Any position counts. A null array or an absent uid gives -1 and so false.
        return indexOfUid(auditors, uid) >= 0;
    }

    /** The admin (first auditor) is the group's super admin, who runs its tools beside the owner. */
    public boolean isSuperAdmin() {
        // Either the server's superAdmin flag or being the first auditor is enough.
        return superAdmin || isAdmin();
    }

    public boolean isManager() {
        return isSuperAdmin();
    }

    public boolean isMemberOf(int uid) {
        // Delegated to FansGroupManager, unlike containsUid, which reads activeMembers locally.
        return FansGroupManager.getInstance().isMemberOf(uid, this);
    }

    /** Whether uid is one of the group's active members (the members list is everyone's preview). */
    public boolean containsUid(int uid) {
        return indexOfUid(activeMembers, uid) >= 0;
    }

    public boolean isPrivate() {
        // Only the exact string "PRIVATE" counts; null or "private" give false.
        return "PRIVATE".equals(visibility);
    }

    /** A private group hides its members and content from those outside it. */
    public boolean isRestricted() {
        return isPrivate();
    }

    public boolean needsSecretCode() {
        return isPrivate();
    }

    public boolean canBeObserved() {
        // False when observeStatus is missing or lacks the key, since optBoolean defaults to
        // false.
        return observeStatus != null && observeStatus.optBoolean("can_observed");
    }

    public void setCanObserved(boolean canObserved) {
        try {
            if (observeStatus == null) {
                observeStatus = new JSONObject();
            }
            // Only this key is written; other entries such as the source total are kept.
            observeStatus.put("can_observed", canObserved);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The number of groups this group takes content from. */
    public int getSourceCount() {
        // optInt gives 0 when the key is missing.
        return observeStatus == null ? 0 : observeStatus.optInt("observed_group_total");
    }

    public void onJoined() {
        joined = true;
        notifyChanged();
    }

    public void markJoined() {
        onJoined();
    }

    public void handleQuit() {
        joined = false;
        // Quitting also clears the special-follow flag before observers are told.
        specialFollow = false;
        notifyChanged();
    }

    public void setBgColor(Integer color) {
        // color must not be null, because it is unboxed to int here. The listener hears the new
        // colour at once, but observers are not notified; commitChanges does both.
        theme.setBgColor(color);
        applyColors();
    }

    public void setHighlightColor(Integer color) {
        theme.setHighlightColor(color);
        applyColors();
    }

    /** The listener gets the theme's colours now and whenever they change. */
    public void setColorListener(ThemeColorListener listener) {
        colorListener = listener;
        applyColors();
    }

    /** Hands the (possibly edited) theme to the page and tells the observers. */
    public void commitChanges() {
        applyColors();
        notifyChanged();
    }

    private void applyColors() {
        // With no listener set, the colours are only stored in the theme.
        if (colorListener != null) {
            colorListener.setPrimaryColor(theme.getBgColor());
            colorListener.setSecondaryColor(theme.getHighlightColor());
        }
    }

    public void addStatusListener(ErrorCallback listener) {
        statusListeners.add(listener);
    }

    public void notifyChanged() {
        // setChanged must come first; without it, Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers();
        // Iterates over a copy, so a listener that adds a listener during its call cannot break
        // the loop with a ConcurrentModificationException.
        for (ErrorCallback listener : new ArrayList<>(statusListeners)) {
            listener.onError(null);
        }
    }

    /** Loads the group again and takes the new values in place. */
    public void refresh() {
        FansGroupManager.getInstance().fetchGroup(groupId, new ResultCallback<FansGroupModel>() {
            @Override
            public void onResult(Exception e, FansGroupModel result) {
                // On an error or a null result, the model stays as it was and no one is notified.
                if (e == null && result != null) {
                    // Copies into this instance instead of swapping it, so every page holding this
                    // reference sees the new values.
                    copyFrom(result);
                    notifyChanged();
                }
            }
        });
    }

    /** Drops the page's listeners when the page goes away. */
    public void release() {
        colorListener = null;
        statusListeners.clear();
        // Observable observers are removed too, so nothing hears notifyChanged until new listeners
        // are added.
        deleteObservers();
    }

    /**
     * Copies by reference, so JSON arrays, users and relations are shared with m afterwards. The
     * list flags, talkModelId and the listeners are not copied, so this object keeps its own.
     */
    public void copyFrom(FansGroupModel m) {
        groupId = m.groupId;
        name = m.name;
        intro = m.intro;
        avatarUrl = m.avatarUrl;
        backgroundUrl = m.backgroundUrl;
        categoryBackground = m.categoryBackground;
        createdAt = m.createdAt;
        visibility = m.visibility;
        membersVisibility = m.membersVisibility;
        joinedVisibility = m.joinedVisibility;
        contentVisibility = m.contentVisibility;
        hostUid = m.hostUid;
        hostJson = m.hostJson;
        hostUser = m.hostUser;
        founder = m.founder;
        memberCount = m.memberCount;
        size = m.size;
        count = m.count;
        contentCount = m.contentCount;
        unreadCount = m.unreadCount;
        roomExpertCount = m.roomExpertCount;
        remainAuditorCount = m.remainAuditorCount;
        talkCount = m.talkCount;
        switchState = m.switchState;
        joined = m.joined;
        audited = m.audited;
        auditor = m.auditor;
        superAdmin = m.superAdmin;
        specialFollow = m.specialFollow;
        members = m.members;
        activeMembers = m.activeMembers;
        auditors = m.auditors;
        overviews = m.overviews;
        topics = m.topics;
        media = m.media;
        location = m.location;
        observeStatus = m.observeStatus;
        extra = m.extra;
        topic = m.topic;
        topicTip = m.topicTip;
        talkModel = m.talkModel;
        // Values go into this model's own Theme, so later edits to m.theme do not reach it.
        theme.setBgColor(m.theme.getBgColor());
        theme.setHighlightColor(m.theme.getHighlightColor());
        relations = m.relations;
        // The colour listener hears the new colours here; observers hear only when the caller runs
        // notifyChanged, as refresh does.
        applyColors();
    }

    private static int indexOfUid(JSONArray users, int uid) {
        // A null array means no match.
        if (users == null) {
            return -1;
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Entries that are not objects are skipped, and a missing uid reads as 0.
            if (user != null && user.optInt("uid") == uid) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getTime() {
        // The item's time is the group's creation time.
        return createdAt;
    }

    @Override
    public long getSortValue() {
        // Sorting uses the list position, not a time.
        return position;
    }

    /**
     * The group's colours: the page background and the highlight of its buttons (style {bg, highlight}).
     */
    public static class Theme {
        /**
         * Defaults that hold until setBgColor or setHighlightColor is called.
         */
        private int bgColor = 0xfff1f3f5;
        private int highlightColor = 0xff117bfd;

        public int getBgColor() {
            return bgColor;
        }

        /**
         * Same value as getBgColor.
         */
        public int getBackgroundColor() {
            return bgColor;
        }

        public int getColor() {
            return bgColor;
        }

        public int getHighlightColor() {
            return highlightColor;
        }

        /**
         * Returns the highlight colour, not the background.
         */
        public int getPrimaryColor() {
            return highlightColor;
        }

        public void setBgColor(int color) {
            bgColor = color;
        }

        public void setBackgroundColor(int color) {
            bgColor = color;
        }

        public void setHighlightColor(int color) {
            highlightColor = color;
        }
    }

    /** Parent and child groups of a group (relation_status). */
    public static class Relations {
        public ArrayList<FansGroupModel> parents;
        public ArrayList<FansGroupModel> children;
        public int parentCount;
        public int childCount;
        public boolean canContribute;
    }
}
