/*
 * Maps a chat card's category string to display colors, shared through a lazily created single
 * instance. getColors picks one of twelve fixed palettes by exact string match and falls back to
 * grey for anything else. getAccentColor takes the third entry of that list. isKnownCategory
 * checks the same twelve strings, so a category it rejects is exactly one that gets the grey
 * fallback. reset removes every registered observer and drops the held state model.
 */
package cn.fenbedex.talkmoment.chat.list;

import cn.fenbedex.talkmoment.chat.data.WaBasicCardStateModel;

import java.util.ArrayList;
import java.util.Observable;

public class CardCategoryColors extends Observable {

    private static CardCategoryColors sInstance;

    private WaBasicCardStateModel mStateModel;

    public void reset() {
        deleteObservers();
        mStateModel = null;
    }

    /**
     * Double-checked locking: the first, unlocked test skips the lock once the instance exists.
     * The second test, inside the lock, stops two threads that both saw null from each creating an
     * instance.
     */
    public static CardCategoryColors getInstance() {
        if( sInstance == null ) {
            synchronized( CardCategoryColors.class ) {
                if( sInstance == null ) {
                    sInstance = new CardCategoryColors();
                }
            }
        }
        return sInstance;
    }

    /**
     * The list is rebuilt on every call. A null category is not in it, so null returns false
     * instead of throwing.
     */
    public boolean isKnownCategory(String category) {
        ArrayList<String> namedCategory = new ArrayList<>();
        namedCategory.add("游戏");
        namedCategory.add("二次元");
        namedCategory.add("欢乐");
        namedCategory.add("休闲");
        namedCategory.add("才艺");
        namedCategory.add("娱乐圈");
        namedCategory.add("互联网");
        namedCategory.add("生活");
        namedCategory.add("萌宠");
        namedCategory.add("体育");
        namedCategory.add("三次元");
        namedCategory.add("文化");
        if (namedCategory.contains(category)) {
            return true;
        }
        return false;
    }

    // 返回分类的第三个颜色
    public int getAccentColor(String category) {
        // Example: an unrecognised category yields the grey list, so this returns 0xFF808080.
        return getColors(category).get(2);
    }

    /**
     * Each result holds exactly three ARGB ints: the first is the category's RGB at 0x99 alpha,
     * and the other two are the same RGB fully opaque. The fallback's first entry is a lighter
     * grey than its other two. Matching calls equals on the argument, so a null category throws
     * NullPointerException, unlike isKnownCategory.
     */
    public ArrayList<Integer> getColors(String category) {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        if (category.equals("三次元")) {
            ret.add(0x993F51B5);
            ret.add(0xFF3F51B5);
            ret.add(0xFF3F51B5);

        } else if (category.equals("文化")) {
            ret.add(0x99673AB7);
            ret.add(0xFF673AB7);
            ret.add(0xFF673AB7);

        } else if (category.equals("游戏")) {
            ret.add(0x999C27B0);
            ret.add(0xFF9C27B0);
            ret.add(0xFF9C27B0);

        } else if (category.equals("欢乐")) {
            ret.add(0x99E51C23);
            ret.add(0xFFE51C23);
            ret.add(0xFFE51C23);

        } else if (category.equals("互联网")) {
            ret.add(0x9903A9F4);
            ret.add(0xFF03A9F4);
            ret.add(0xFF03A9F4);

        } else if (category.equals("娱乐圈")) {
            ret.add(0x99FF9800);
            ret.add(0xFFFF9800);
            ret.add(0xFFFF9800);

        } else if (category.equals("休闲")) {
            ret.add(0x99FF5722);
            ret.add(0xFFFF5722);
            ret.add(0xFFFF5722);

        } else if (category.equals("二次元")) {
            ret.add(0x99E91E63);
            ret.add(0xFFE91E63);
            ret.add(0xFFE91E63);

        } else if (category.equals("体育")) {
            ret.add(0x99259B24);
            ret.add(0xFF259B24);
            ret.add(0xFF259B24);

        } else if (category.equals("才艺")) {
            ret.add(0x99FF6D00);
            ret.add(0xFFFF6D00);
            ret.add(0xFFFF6D00);

        } else if (category.equals("生活")) {
            ret.add(0x9900B3D4);
            ret.add(0xFF00B3D4);
            ret.add(0xFF00B3D4);

        } else if (category.equals("萌宠")) {
            ret.add(0x99009688);
            ret.add(0xFF009688);
            ret.add(0xFF009688);

        } else {
            ret.add(0x99A6A6A6);
            ret.add(0xFF808080);
            ret.add(0xFF808080);

        }

        return ret;
    }
}
