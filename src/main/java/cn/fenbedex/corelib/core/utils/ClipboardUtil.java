/*
 * Copies plain text to the system clipboard through ContextHolder.appContext, which has to be set
 * before copy runs; the clip carries the label "text".
 */
package cn.fenbedex.corelib.core.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.fenbedex.corelib.core.ContextHolder;

/**
 * Puts text on the system clipboard.
 */
public class ClipboardUtil {

    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) ContextHolder.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
