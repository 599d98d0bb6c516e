package cn.fenbedex.talkmoment.danmu;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Finds views by class in a view tree, depth first, the root included.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    /** The first view of the class in the tree under root, or null. */
    public static View find(View root, Class<?> cls) {
        if (root == null) {
            return null;
        }
        if (cls.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of the class in the tree under root, in tree order. */
    public static ArrayList<View> findAll(View root, Class<?> cls) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, cls, found);
        return found;
    }

    private static void collect(View view, Class<?> cls, ArrayList<View> found) {
        if (view == null) {
            return;
        }
        if (cls.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), cls, found);
            }
        }
    }

    /** The text of the first TextView in the tree under root, or "" when there is none. */
    public static String textOf(View root) {
        View text = find(root, TextView.class);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    /** The nearest ancestor of view that is of the class, or null. */
    public static View findParent(View view, Class<?> cls) {
        ViewParent parent = view == null ? null : view.getParent();
        while (parent != null) {
            if (cls.isInstance(parent)) {
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
