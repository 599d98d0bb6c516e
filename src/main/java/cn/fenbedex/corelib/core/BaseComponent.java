package cn.fenbedex.corelib.core;

import android.content.Context;

/**
 * Base of components built for the activity in front: {@code currentContext} is that activity,
 * {@code appContext} the application context, both as they were when the component was made.
 */
public class BaseComponent {

    protected Context currentContext = ContextHolder.currentActivity;
    protected Context appContext = ContextHolder.appContext;
}
