/*
 * Page for editing a group's topic tags. The upper tag layout shows the topics list passed in,
 * with an input whose text filters the candidate topics in the scrolling layout below. Candidates
 * are fetched once from the topic service and redrawn by refreshCandidates, which hides topics
 * already in the list. Adding or removing sends the change through FansGroupManager, and the list
 * is edited and redrawn only in that call's callback. The caller's list is modified in place, so
 * the caller sees the changes.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.topic.rank.TopicRankItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;

/**
 * Page "添加标签" for a group's topic tags: the group's tags on top (tap × to remove one), an input
 * line that filters the topics below, and the topics one can add (tap to add). Changes are sent at
 * once and kept in the caller's topic list.
 */
public class AddTopicPage extends ViewGroup {

    private static final String TOPICS_URL = "https://chatbot.api.example/topic/map/root/sub/list?topic_id=11";

    /**
     * Only groupId is used, for the add and remove calls.
     */
    private final FansGroupModel groupModel;
    /**
     * The caller's list when one is passed, changed in place; a null argument gets a new empty
     * list, so contains and updateTopics never see null.
     */
    private final ArrayList<TopicRankItem> topics;
    /**
     * Every topic from the service, filled once by loadCandidates; the shown subset is recomputed
     * from it on each refresh.
     */
    private final ArrayList<TopicRankItem> candidates = new ArrayList<>();
    private final TitleBar2 titleBar;
    private final TopicTagLayout groupTags;
    private final TopicTagLayout candidateTags;
    private final ScrollView scrollView;
    /**
     * Trimmed input text; empty means no filter.
     */
    private String filter = "";

    public AddTopicPage(Context context, FansGroupModel groupModel, ArrayList<TopicRankItem> topics) {
        super(context);
        this.groupModel = groupModel;
        this.topics = topics == null ? new ArrayList<TopicRankItem>() : topics;
        setBackgroundColor(0xffffffff);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("添加标签");
        addView(titleBar);

        groupTags = new TopicTagLayout(context, true);
        groupTags.setMaxChildCount(Integer.MAX_VALUE);
        groupTags.setOnRemoveTopicClickListener(new TopicTagItemView.TopicRemoveListener() {
            @Override
            public void onRemove(final TopicRankItem item) {
                FansGroupManager.getInstance().removeTopics(AddTopicPage.this.groupModel.groupId,
                        new int[]{item.id}, new ResultCallback<Object>() {
                    @Override
                    public void onResult(Object result) {
                        // The list changes only once the server call has answered, and the result
                        // value is not inspected; refreshGroupTags then redraws both layouts, so
                        // the removed topic reappears as a candidate.
                        AddTopicPage.this.topics.remove(item);
                        refreshGroupTags();
                    }
                });
            }
        });
        groupTags.setOnInputTopicTextChangedListener(new TopicTagLayout.TopicTextListener() {
            @Override
            public void onTopicTextChanged(String text) {
                // Each text change re-filters the candidates; a null text is treated as empty,
                // which shows them all.
                filter = text == null ? "" : text.trim();
                refreshCandidates();
            }
        });

        candidateTags = new TopicTagLayout(context, false);
        candidateTags.setMaxChildCount(Integer.MAX_VALUE);
        scrollView = new ScrollView(context);
        scrollView.addView(candidateTags);
        addView(groupTags);
        addView(scrollView);

        refreshGroupTags();
        loadCandidates();
    }

    private void loadCandidates() {
        HttpClient.get(TOPICS_URL, new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception e, String response) {
                // A transport error, or a body that does not parse as an array, ends here and
                // leaves the candidates empty.
                JSONArray roots = e == null ? StringUtils.parseArray(response) : null;
                if (roots == null) {
                    return;
                }
                final ArrayList<TopicRankItem> parsed = new ArrayList<>();
                for (int i = 0; i < roots.length(); i++) {
                    // The response is an array of roots, each holding a "sub" array. Only the sub
                    // entries become topics, and roots or entries that are not objects are
                    // skipped.
                    JSONArray subs = roots.optJSONObject(i) == null ? null : roots.optJSONObject(i).optJSONArray("sub");
                    for (int j = 0; subs != null && j < subs.length(); j++) {
                        JSONObject sub = subs.optJSONObject(j);
                        if (sub == null) {
                            continue;
                        }
                        TopicRankItem item = new TopicRankItem();
                        item.id = sub.optInt("id");
                        item.text = sub.optString("text");
                        item.display = sub.optString("display");
                        // Candidates are flat, so each one gets an empty items list.
                        item.items = new ArrayList<>();
                        parsed.add(item);
                    }
                }
                // The parsed list is applied through post, so the candidates and the layouts are
                // changed on the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        candidates.addAll(parsed);
                        refreshCandidates();
                    }
                });
            }
        });
    }

    /** Shows the group's tags, with the input line after them. */
    private void refreshGroupTags() {
        groupTags.updateTopics(topics, true);
        refreshCandidates();
    }

    /** Shows the topics not yet added that match the input. */
    private void refreshCandidates() {
        // A candidate is shown when its id is not in the group's list and the filter is empty or
        // appears in its display or text; for example, the filter "ab" matches a display of "abc".
        ArrayList<TopicRankItem> shown = new ArrayList<>();
        for (TopicRankItem item : candidates) {
            if (!contains(item.id) && (TextUtils.isEmpty(filter) || String.valueOf(item.display).contains(filter)
                    || String.valueOf(item.text).contains(filter))) {
                shown.add(item);
            }
        }
        candidateTags.updateTopics(shown, false);
        // Each TopicTagItemView child at position i gets a click handler that adds shown.get(i),
        // so the handlers are rebuilt on every refresh.
        for (int i = 0; i < candidateTags.getChildCount(); i++) {
            View tag = candidateTags.getChildAt(i);
            if (tag instanceof TopicTagItemView) {
                final TopicRankItem item = shown.get(i);
                tag.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        add(item);
                    }
                });
            }
        }
        // The tag layouts can change height, and onMeasure gives the scroll view what is left
        // under the group tags, so the page measures again.
        requestLayout();
    }

    private void add(final TopicRankItem item) {
        FansGroupManager.getInstance().addTopics(groupModel.groupId, new int[]{item.id}, new ResultCallback<Object>() {
            @Override
            public void onResult(Object result) {
                // Without this check, tapping the same candidate twice before the first reply
                // would add it to the list twice.
                if (!contains(item.id)) {
                    topics.add(item);
                }
                refreshGroupTags();
            }
        });
    }

    private boolean contains(int id) {
        for (TopicRankItem topic : topics) {
            if (topic.id == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        LayoutUtil.measure(groupTags, width, 0);
        // The scroll view gets the height left under the title bar and the group tags, clamped to
        // zero when the tags fill the screen.
        LayoutUtil.measureExactly(scrollView, width, Math.max(0, height - titleBar.getMeasuredHeight() - groupTags.getMeasuredHeight()));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(groupTags, 0, titleBar.getBottom());
        LayoutUtil.layout(scrollView, 0, groupTags.getBottom());
    }
}
