/*
 * Static helpers for null-or-empty tests on text and collections, with varargs any and all
 * variants and a whitespace-only test. Also JSON syntax checks that parse with org.json, and
 * keyboard and toast shortcuts acting on a given view or context.
 */
package cn.fenbedex.corelib.core.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Empty and JSON checks on values, the soft keyboard and short toasts.
 */
public class ObjectUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** True when any of the texts is empty. */
    public static boolean isEmpty(CharSequence... texts) {
        // A call with a single text picks the one-argument overload; only two or more texts, or an
        // explicit array, land here, and a null array makes the loop throw NullPointerException.
        return isAnyEmpty(texts);
    }

    public static boolean isAnyEmpty(CharSequence... texts) {
        // With no texts it returns false, while isAllEmpty returns true; e.g. ("a", "") gives true
        // here.
        for (CharSequence text : texts) {
            if (isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllEmpty(CharSequence... texts) {
        // E.g. ("", null) gives true and ("", "a") gives false.
        for (CharSequence text : texts) {
            if (!isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /** True when the text holds a character other than white space. */
    public static boolean hasText(CharSequence text) {
        // trim drops characters up to the space, so "  \n" gives false and " a " gives true.
        return text != null && text.toString().trim().length() > 0;
    }

    /** True when the text parses as a JSON object or a JSON array. */
    public static boolean isJson(String text) {
        // Objects are tried first; arrays are only parsed when the trimmed text starts with '['.
        if (isJsonObject(text)) {
            return true;
        }
        // The prefix checks refuse plain values such as "123" or "true" without parsing them.
        if (isEmpty(text) || !text.trim().startsWith("[")) {
            return false;
        }
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean isJsonObject(String text) {
        if (isEmpty(text) || !text.trim().startsWith("{")) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because showSoftInput works on the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A view not attached to a window has a null token, and nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showToast(Context context, int resId) {
        // resId is a string resource, shown for the short duration.
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
