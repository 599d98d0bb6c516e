/*
 * Process-wide singleton that holds a list of Releasable objects for each Context, plus two
 * Setting entries. Callers register objects with addReleasable and later call releaseFor with the
 * same Context. That releases each registered object and empties the context's list. Contexts are
 * told apart by identity, not equals.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;

import cn.fenbedex.corelib.core.SettingType;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.Releasable;
import unnamed.Setting;

public class HomeManager
{

    /**
     * The holder idiom creates the instance on the first getInstance call, and class
     * initialisation makes it exactly once.
     */
    private static final class Holder
    {
        static HomeManager instance = new HomeManager();
    }

    private Setting hasUpdate = new Setting(SettingType.BOOLEAN, "has_update", false);

    private Setting selectTopics = new Setting(SettingType.STRING, "select_topics", "");

    private int refCount = 0;
    private HashMap<String, ArrayList<Releasable>> releasablesByContext = new HashMap<>();

    private HomeManager()
    {

    }

    public static void releaseFor(Context context)
    {
        HomeManager.getInstance().releaseItems(context);
    }

    private void releaseItems(Context context)
    {
        String key = contextKey(context);
        ArrayList<Releasable> releasables = releasablesByContext.get(key);
        if (releasables == null) return;

        for (Releasable releasable : releasables) {
            if (releasable != null) {
                releasable.release();
            }
        }

        // The list is emptied but its map entry stays, so later addReleasable calls for the same
        // context reuse it.
        releasables.clear();
    }

    /**
     * The key depends only on object identity, so an overridden equals or hashCode on the Context
     * has no effect.
     */
    public String contextKey(Context context)
    {
        return Integer.toHexString(System.identityHashCode(context));
    }

    public static HomeManager getInstance()
    {
        return Holder.instance;
    }

    public void addReleasable(Context context, Releasable releasable)
    {
        String key = contextKey(context);
        ArrayList<Releasable> releasables = releasablesByContext.get(key);
        if (releasables == null) {
            releasables = new ArrayList<>();
            releasablesByContext.put(key, releasables);
        }
        // An object already registered (by equals) is skipped, so it is released once per round.
        if (releasables.contains(releasable)) return;

        releasables.add(releasable);
    }

    public void setHasUpdate(boolean update)
    {
        hasUpdate.set(update);
    }

    public Setting getSelectTopics()
    {
        return selectTopics;
    }
}
