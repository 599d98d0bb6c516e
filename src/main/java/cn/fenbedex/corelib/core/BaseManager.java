package cn.fenbedex.corelib.core;

import android.content.Context;

/**
 * Base of the app's managers: gives them the context that {@link CoreConfig#init} was given.
 */
public class BaseManager {

    public static Context context;
}
