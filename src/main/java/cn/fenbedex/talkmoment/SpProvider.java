package cn.fenbedex.talkmoment;

import cn.fenbedex.corelib.core.ContextHolder;
import unnamed.SharedPrefsFactory;
import unnamed.SharedPrefsFile;

public class SpProvider extends ContextHolder {

    /**
     * Each create call yields a new SharedPrefsFile with the same name.
     */
    public static SharedPrefsFactory createSpProvider() {
        return new SharedPrefsFactory() {
            @Override
            public SharedPrefsFile create() {
                return createSharedPrefs();
            }
        };
    }

    public static SharedPrefsFile createSharedPrefs() {
        return new SharedPrefsFile(getSpName());
    }

    private static String getSpName() {
        return toSpName(WaMainActivity.class.getPackage().getName());
    }

    /**
     * Example: cn.fenbedex.talkmoment becomes cn_fenbedex_talkmoment_sp. Moving WaMainActivity to
     * another package changes the file name, so earlier saved values are no longer read.
     */
    private static String toSpName(String packageName) {
        String name = packageName.replace(".", "_");
        return name + "_sp";
    }

}
