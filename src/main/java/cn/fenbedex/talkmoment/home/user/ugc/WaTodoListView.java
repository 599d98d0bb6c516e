package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.framework.yang.json.JsonField;
import cn.fenbedex.talkmoment.framework.yang.json.WaJSONModel;

import unnamed.LayoutUtil;

/**
 * A todo list of a post (card type "todo"): its items one per line, ticked when done.
 */
public class WaTodoListView extends LinearLayout {

    /** The card's data: its title and items. The parser adds the items from "list". */
    public static class WaTodoListModel extends WaJSONModel {
        @JsonField(name = "title")
        private String title;

        private final List<WaTodoListItemModel> list = new ArrayList<>();

        public String getTitle() {
            return title;
        }

        public List<WaTodoListItemModel> getList() {
            return list;
        }
    }

    /** One item: its text and whether it is done. */
    public static class WaTodoListItemModel extends WaJSONModel {
        @JsonField(name = "content")
        private String content;

        @JsonField(name = "done")
        private boolean done;

        public String getContent() {
            return content;
        }

        public boolean isDone() {
            return done;
        }
    }

    public WaTodoListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setModel(WaTodoListModel model) {
        removeAllViews();
        for (WaTodoListItemModel item : model.getList()) {
            TextView line = new TextView(getContext());
            line.setTextSize(15);
            line.setTextColor(item.isDone() ? 0xffa6a6a6 : 0xff424242);
            line.setText((item.isDone() ? "☑ " : "☐ ") + item.getContent());
            line.setPadding(0, LayoutUtil.dp(4), 0, LayoutUtil.dp(4));
            addView(line);
        }
    }
}
