package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fenbedex.talkmoment.WaApplication;

/**
 * A named SharedPreferences file. The file is opened on use, through the given context or the
 * application's.
 */
public class SharedPrefsFile {
    private final String name;

    public SharedPrefsFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public SharedPreferences getPreferences(Context context) {
        Context c = context != null ? context : WaApplication.appContext;
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
