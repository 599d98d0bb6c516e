package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.home.user.BaseCardListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

/**
 * The post editor opened from a group's timeline ("+"): it posts to that group, then reloads the
 * timeline's list, and tells the caller when it closes.
 */
public class UgcPostPage extends WaEditUGCView {

    private final boolean importFirst;
    private BaseCardListView danmuContainer;

    /** importFirst opens the link import at once. */
    public UgcPostPage(Context context, FansGroupModel group, boolean importFirst) {
        super(context, group);
        this.importFirst = importFirst;
    }

    /** The list the new post shows up in. */
    public void setDanmuCotainer(BaseCardListView container) {
        this.danmuContainer = container;
    }

    /** Opens the page; the callback (may be null) hears when it closes. */
    public void show(final ErrorCallback callback) {
        setDoneCallback(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean posted) {
                if (posted != null && posted && danmuContainer != null) {
                    danmuContainer.refresh();
                }
                if (callback != null) {
                    callback.onComplete(null);
                }
            }
        });
        AppController.getInstance().pushView(this, getUGCViewCallback());
        if (importFirst) {
            handleToolAction("import");
        }
    }
}
