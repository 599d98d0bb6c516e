/*
 * Builds a post from the text input, the parts kept from an edited post and at most one imported
 * link, joins them with "||" and sends it through FansGroupManager. The mode is fixed at
 * construction: editing when a card is given with edit true, posting to one group when a group is
 * given, otherwise posting with a FansGroupPanel whose picks are read only at submit. submit
 * chooses the request and finish reports its outcome. doneCallback, set by the caller, is used at
 * most once, with true after a successful post or false when the view closes first.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.DataCallback;
import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ActivityRouter;
import unnamed.InputDialog;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;

/**
 * The post editor: text, an optional link (imported through the link's title), and, without a
 * given group, the user's groups to post to (none makes it a personal moment). Editing an existing
 * post keeps its pictures and other parts. Content is sent as the post's parts joined by "||".
 */
public class WaEditUGCView extends ViewGroup {

    private final FansGroupModel group;
    private final RecommendCard card;
    private final TitleBar2 titleBar;
    private final EditText input;
    private final TextView linkView;
    private final TextView importButton;
    private final FansGroupPanel groupPanel;
    /** Parts of an edited post that are not text (pictures, videos, links). */
    private final ArrayList<String> keptParts = new ArrayList<>();
    private JSONObject link;
    private ResultCallback<Boolean> doneCallback;

    public WaEditUGCView(Context context, FansGroupModel group) {
        this(context, group, null, false);
    }

    public WaEditUGCView(Context context, FansGroupModel group, RecommendCard card, boolean edit) {
        super(context);
        this.group = group;
        // Without edit the card is dropped, so every later check on card also means editing.
        this.card = edit ? card : null;
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        // The title follows the same priority as submit: editing first, then the given group, then
        // a personal moment.
        titleBar.setTitle(this.card != null ? "修改帖子" : group != null ? "发布到" + group.name : "发布动态");
        titleBar.setActionText(this.card != null ? "修改" : "发布");
        titleBar.setAction(new DelayedTask() {
            @Override
            public void execute() {
                submit();
            }
        });
        addView(titleBar);

        input = new EditText(context);
        input.setTextSize(16);
        input.setHint("说点什么吧...");
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        input.setBackground(null);
        addView(input);

        linkView = new TextView(context);
        linkView.setTextSize(14);
        linkView.setTextColor(0xff117bfd);
        linkView.setVisibility(GONE);
        addView(linkView);

        importButton = new TextView(context);
        importButton.setTextSize(14);
        importButton.setTextColor(0xff757575);
        importButton.setText("导入链接");
        importButton.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                handleToolAction("import");
            }
        });
        addView(importButton);

        // The group picker exists only for a new post without a group; its callbacks do nothing
        // because submit reads the picks from the panel, and passing false lets several groups be
        // picked.
        if (group == null && this.card == null) {
            groupPanel = new FansGroupPanel(context, false, "ugc", new ResultCallback<FansGroupModel>() {
                @Override
                public void onResult(Exception e, FansGroupModel result) {
                }
            }, new ErrorCallback() {
            });
            addView(groupPanel);
        } else {
            groupPanel = null;
        }

        if (this.card != null && this.card.message != null) {
            splitContent(this.card.message.content);
        }
    }

    /** Keeps the text parts in the input and the other parts for saving. */
    private void splitContent(String content) {
        if (content == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // The separator is escaped because split takes a regular expression. Parts starting with a
        // brace are kept whole, and text parts go to the input one per line, so hi, a JSON part
        // and there give an input of hi and there on two lines plus one kept part.
        for (String part : content.split("\\|\\|")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.startsWith("{")) {
                keptParts.add(part);
            } else {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        input.setText(text.toString());
    }

    /** The route to show this view with; its close ends the editing. */
    public ActivityRouter.Callback getUGCViewCallback() {
        return new ActivityRouter.Callback() {
            @Override
            public void onClose() {
                super.onClose();
                // The callback is cleared before it runs, so the editing is reported only once,
                // here as not posted.
                if (doneCallback != null) {
                    ResultCallback<Boolean> callback = doneCallback;
                    doneCallback = null;
                    callback.onResult(false);
                }
            }
        };
    }

    /** Runs a tool of the editor; "import" asks for a link to attach. */
    public void handleToolAction(String action) {
        // Any action other than import is ignored.
        if (!"import".equals(action)) {
            return;
        }
        final InputDialog dialog = AppController.getInstance().showInputDialog(getContext(), "", "导入链接", null);
        dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // A blank entry just closes the dialog; otherwise the trimmed link is fetched.
                String text = dialog.getText();
                dialog.dismiss();
                if (!StringUtils.isEmpty(text)) {
                    importLink(text.trim());
                }
            }
        });
    }

    /** Fills the editor from a share of another app: its comment and its link. */
    public void setExternalData(String comment, String url) {
        // A null comment clears the input; the link is imported only when the url is non-empty.
        input.setText(comment == null ? "" : comment.trim());
        if (!StringUtils.isEmpty(url)) {
            importLink(url);
        }
    }

    private void importLink(final String url) {
        FansGroupManager.getInstance().fetchLinkTitle(url, new DataCallback<JSONObject>() {
            @Override
            public void onResult(Exception e, JSONObject result) {
                // A reply without a title counts as failure: a toast shows and any link attached
                // earlier stays.
                if (result == null || TextUtils.isEmpty(result.optString("title"))) {
                    StringUtils.showToast(getContext(), "链接解析失败");
                    return;
                }
                try {
                    // The typed url fills in when the reply has none; JSONObject.put declares
                    // JSONException, which is caught and ignored here.
                    if (TextUtils.isEmpty(result.optString("url"))) {
                        result.put("url", url);
                    }
                } catch (Exception ignored) {
                }
                // A new link replaces the earlier one, since only one link part is sent.
                link = result;
                linkView.setText(result.optString("title"));
                linkView.setVisibility(VISIBLE);
                // The link line turns visible, which moves the import button and the group panel
                // down.
                requestLayout();
            }
        });
    }

    private String buildContent() {
        // Parts go in the order text, kept parts, link, and an empty text is left out; text hi
        // with a link gives hi, then the link's JSON, joined by ||, while no text, parts or link
        // gives an empty string.
        ArrayList<String> parts = new ArrayList<>();
        String text = input.getText().toString().trim();
        if (!text.isEmpty()) {
            parts.add(text);
        }
        parts.addAll(keptParts);
        if (link != null) {
            parts.add(link.toString());
        }
        return TextUtils.join("||", parts);
    }

    private void submit() {
        String content = buildContent();
        // Nothing to send stops here, before the loading indicator is shown.
        if (content.isEmpty()) {
            StringUtils.showToast(getContext(), "内容不能为空");
            return;
        }
        AppController.getInstance().showLoading();
        // Editing sends the new content for the card's legoId, with the group id when the editor
        // belongs to a group; a null result counts as failure.
        if (card != null) {
            DataCallback<Boolean> edited = new DataCallback<Boolean>() {
                @Override
                public void onResult(Exception e, Boolean ok) {
                    finish(ok != null && ok, "修改成功");
                }
            };
            if (group != null) {
                FansGroupManager.getInstance().editLego(content, group.groupId, card.legoId, edited);
            } else {
                FansGroupManager.getInstance().editMoment(content, card.legoId, edited);
            }
            return;
        }
        // Target groups are the given group alone, or else the panel's picks in list order.
        ArrayList<String> groups = new ArrayList<>();
        if (group != null) {
            groups.add(group.groupId);
        } else if (groupPanel != null) {
            for (FansGroupModel model : groupPanel.getSelectedModels()) {
                groups.add(model.groupId);
            }
        }
        // No target group makes a personal moment; success means a non-null reply.
        if (groups.isEmpty()) {
            FansGroupManager.getInstance().postMoment(content, new DataCallback<JSONObject>() {
                @Override
                public void onResult(Exception e, JSONObject lego) {
                    finish(lego != null, "发布成功");
                }
            });
        } else {
            FansGroupManager.getInstance().postMultiLego(content, groups, 1, -1, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(Exception e, JSONObject result) {
                    finish(result != null, "发布成功");
                }
            });
        }
    }

    private void finish(boolean ok, String message) {
        AppController.getInstance().hideLoading();
        // Loading is hidden in both outcomes; on failure the success text has 成功 replaced by 失败
        // and the editor stays open for another try.
        if (!ok) {
            StringUtils.showToast(getContext(), message.replace("成功", "失败"));
            return;
        }
        StringUtils.showToast(getContext(), message);
        // The callback is taken and cleared before goBack, so if the close runs onClose, it finds
        // no callback and cannot also report false.
        ResultCallback<Boolean> callback = doneCallback;
        doneCallback = null;
        AppController.getInstance().goBack();
        FansGroupManager.getInstance().refreshPage();
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /** Hears the end of the editing: true when something was posted. */
    void setDoneCallback(ResultCallback<Boolean> callback) {
        this.doneCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int padding = LayoutUtil.dp(16);
        LayoutUtil.measure(titleBar, width, 0);
        // The input has a fixed 160 dp height, the link line may use up to the padded width, and
        // the import button takes its own size.
        LayoutUtil.measureExactly(input, width - 2 * padding, LayoutUtil.dp(160));
        linkView.measure(MeasureSpec.makeMeasureSpec(width - 2 * padding, MeasureSpec.AT_MOST), 0);
        importButton.measure(0, 0);
        if (groupPanel != null) {
            // The group panel gets the height left after the title bar, input, link line, import
            // button and three 16 dp gaps, and never less than zero.
            int used = titleBar.getMeasuredHeight() + input.getMeasuredHeight() + linkView.getMeasuredHeight()
                    + importButton.getMeasuredHeight() + 3 * padding;
            LayoutUtil.measureExactly(groupPanel, width, Math.max(0, height - used));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int padding = LayoutUtil.dp(16);
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(input, padding, titleBar.getBottom() + padding);
        // Children stack down the page with 16 dp gaps; the link line takes a row only while it is
        // visible.
        int y = input.getBottom() + padding;
        if (linkView.getVisibility() == VISIBLE) {
            LayoutUtil.layout(linkView, padding, y);
            y = linkView.getBottom() + padding;
        }
        LayoutUtil.layout(importButton, padding, y);
        if (groupPanel != null) {
            LayoutUtil.layout(groupPanel, 0, importButton.getBottom() + padding);
        }
    }
}
