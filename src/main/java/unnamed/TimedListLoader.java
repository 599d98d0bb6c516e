package unnamed;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;

/**
 * The time-ordered entries behind one row of the message list (a WaTalkModel). load() first takes
 * what fetchLatest gives (the stored entries), then what fetchBefore(now) gives (entries the
 * server has up to now); after each, onLoadFinished and onDataChanged run. Entries arriving one by
 * one (addItem or add2, as a parsed item or as its JSON) go through onEntryLoaded and
 * onDataChanged. An entry whose unique id is already held is not added twice.
 */
public abstract class TimedListLoader {

    protected WaTalkModel model;
    protected ArrayList<UniqueItem> items = new ArrayList<>();
    protected TimedListener listener;

    public TimedListLoader(WaTalkModel model) {
        this.model = model;
    }

    protected abstract UniqueItem parseItem(JSONObject obj);

    protected abstract void onEntryLoaded(UniqueItem item);

    /** Gives the stored entries, or null. */
    protected abstract void fetchLatest(ResultCallback2 callback);

    /** Gives the entries up to time that are not stored yet, or null. */
    protected abstract void fetchBefore(long time, ResultCallback2 callback);

    protected abstract void onLoadFinished();

    protected abstract void onDataChanged();

    public void setListener(TimedListener listener) {
        this.listener = listener;
    }

    public TimedListener getListener() {
        return listener;
    }

    public void load() {
        fetchLatest(new ResultCallback2<Object>() {
            @Override
            public void onResult(Object stored) {
                addItems(stored);
                onLoadFinished();
                onDataChanged();
                fetchBefore(System.currentTimeMillis(), new ResultCallback2<Object>() {
                    @Override
                    public void onResult(Object fetched) {
                        if (addItems(fetched) > 0) {
                            onLoadFinished();
                            onDataChanged();
                        }
                    }
                });
            }
        });
    }

    private boolean contains(UniqueItem item) {
        for (UniqueItem held : items) {
            if (held == item || (item.getUniqueId() != 0 && held.getUniqueId() == item.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    /** Adds the entries of a list (null adds none); returns how many were new. */
    public int addItems(Object list) {
        int added = 0;
        if (list instanceof List) {
            for (Object one : (List<?>) list) {
                if (one instanceof UniqueItem && !contains((UniqueItem) one)) {
                    items.add((UniqueItem) one);
                    added++;
                }
            }
        }
        return added;
    }

    /** Adds one entry that arrived on its own: a UniqueItem, or the JSON parseItem reads. */
    public void addItem(Object entry) {
        UniqueItem item = entry instanceof JSONObject ? parseItem((JSONObject) entry) : (UniqueItem) entry;
        if (item == null || contains(item)) {
            return;
        }
        items.add(item);
        onEntryLoaded(item);
        onDataChanged();
    }

    public void add2(Object entry) {
        addItem(entry);
    }

    /** Sorts the entries by time, oldest first, and returns them. */
    public ArrayList<UniqueItem> getSortedItems() {
        Collections.sort(items, new Comparator<UniqueItem>() {
            @Override
            public int compare(UniqueItem a, UniqueItem b) {
                return Long.compare(a.getTime(), b.getTime());
            }
        });
        return items;
    }

    /** The entries held (the loader's own list). */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> getCachedMessages() {
        return (ArrayList<T>) (ArrayList<?>) items;
    }

    /** The oldest entry, or null. */
    public UniqueItem getFirstMessage() {
        ArrayList<UniqueItem> sorted = getSortedItems();
        return sorted.isEmpty() ? null : sorted.get(0);
    }

    /** Counts the entries newer than lastReadTime that take part in the unread count. */
    public int countUnreadBefore(long lastReadTime) {
        int count = 0;
        for (UniqueItem item : items) {
            if (item.getTime() > lastReadTime && !item.didSkipUnReadCheck()) {
                count++;
            }
        }
        return count;
    }

    public void markAllRead() {
        ArrayList<UniqueItem> sorted = getSortedItems();
        if (!sorted.isEmpty()) {
            model.mLastReadTime = sorted.get(sorted.size() - 1).getTime();
        }
        model.mUnReadNum = 0;
        model.changeModel();
    }
}
