package unnamed;

import android.content.Context;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.home.TopicSelectView;

/**
 * The interest picker the settings open; it is the topic picker {@link TopicSelectView}, whose
 * "完成" saves the picked topics as the user's tastes and refreshes the home view.
 */
public class InterestPickerView extends TopicSelectView {

    public InterestPickerView(Context context, String from, ResultCallback2<ArrayList> callback) {
        super(context);
    }
}
