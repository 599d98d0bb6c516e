/*
 * Full-screen interest picker: a title bar on top and a TopicChoiceList filling the rest. On
 * construction it fetches the root topics over HTTP and turns each root and its sub topics into
 * TopicItem models. Sub topics the user already follows are pre-selected, and the list is handed
 * to the view on the UI thread. The title bar's action sends the current selection to
 * UserManager.changeTastes and, once a result arrives, asks AppController to refresh on the UI
 * thread.
 */
package cn.fenbedex.talkmoment.home;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.chat.list.CardCategoryColors;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.StringUtils;
import unnamed.TopicChoiceList;
import unnamed.TopicItem;
import unnamed.UserManager;

/**
 * 选择话题的界面
 */
public class TopicSelectView extends FrameLayout
{

    private TitleBar2 titleBar;
    private TopicChoiceList topicList;

    public TopicSelectView(@NonNull Context context)
    {
        super(context);
        setBackgroundColor(Color.WHITE);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("兴趣");
        titleBar.setActionText("完成");
        titleBar.setAction(new DelayedTask() {
            @Override
            public void run()
            {
                ArrayList<TopicItem> select = topicList.getSelect();

                UserManager.getInstance().changeTastes(select, new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer result)
                    {
                        AppController.getInstance().runOnUi(new DelayedTask() {
                            @Override
                            public void run()
                            {
                                AppController.getInstance().refresh();
                            }
                        });
                    }
                });
            }
        });
        addView(titleBar);

        topicList = new TopicChoiceList(getContext());
        topicList.setPadding(0, LayoutUtil.scaleSize(15), 0, 0);
        addView(topicList);

        loadTopics();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED with size 0, so the title bar picks its own height; the list
        // gets exactly the remainder, e.g. 1920 - 144 = 1776px.
        titleBar.measure(widthMeasureSpec, 0);
        topicList.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(hSize - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(wSize, hSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        LayoutUtil.layoutAt(titleBar, 0, 0);
        // The list's top is the title bar's bottom, which the line above has just set.
        LayoutUtil.layoutAt(topicList, 0, titleBar.getBottom());
    }


    private void loadTopics()
    {
        HttpClient.get("https://chatbot.api.example/topic/map/root/sub/list?topic_id=11", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(Exception error, String response)
            {
                // On a network error or a null body the list simply stays empty; nothing is
                // retried.
                if (error != null || response == null) return;

                JSONArray topicsList = StringUtils.parseArray(response);
                if (topicsList == null || topicsList.length() == 0) return;

                final ArrayList<TopicItem> items = new ArrayList<>();
                // getUserInfo() must be non-null here, while followTopics may be null and is
                // checked inside the loop.
                List<TopicItem> followTopics = UserManager.getInstance().getUserInfo().getFollowTopics();
                for (int index = 0; index < topicsList.length(); index++) {

                    try {
                        JSONObject rootTopic = topicsList.getJSONObject(index);
                        TopicItem item = new TopicItem();
                        item.title = rootTopic.getString("root");

                        // Colours are looked up by root title, and each sub topic inherits its
                        // root's colour.
                        item.accentColor = CardCategoryColors.getInstance().getAccentColor(item.title);

                        item.subTopics = parseSubTopics(rootTopic.getJSONArray("sub"), item.accentColor);

                        boolean parentTopicSelected = false;
                        for (TopicItem subTopic : item.subTopics) {
                            // contains relies on TopicItem equality; a root counts as selected
                            // when at least one of its sub topics is followed.
                            if (followTopics != null && followTopics.contains(subTopic)) {
                                // 已经关注过一次，那么需要把选择状态保留
                                subTopic.selected = true;
                                parentTopicSelected = true;
                            }
                        }

                        item.selected = parentTopicSelected;
                        items.add(item);
                    } catch (JSONException je) {
                        // A root that lacks "root" or "sub", or has any malformed sub entry, is
                        // skipped whole, because parseSubTopics throws out of that root.
                        continue;
                    }
                }


                // Even if every root fails to parse, an empty list is still passed to setModel.
                AppController.getInstance().runOnUi(new DelayedTask() {
                    @Override
                    public void run()
                    {
                        topicList.setModel(items);
                    }
                });

            }
        });
    }

    /**
     * A null or empty array yields an empty list; a sub object missing display, text or id throws
     * JSONException to the caller.
     */
    private ArrayList<TopicItem> parseSubTopics(JSONArray subArray, int color) throws JSONException
    {
        ArrayList<TopicItem> topics = new ArrayList<>();
        if (subArray == null || subArray.length() == 0) return topics;

        for (int index = 0; index < subArray.length(); index++) {
            TopicItem item = new TopicItem();
            JSONObject subObj = subArray.getJSONObject(index);
            item.accentColor = color;
            item.title = subObj.getString("display");
            item.text = subObj.getString("text");
            // org.json's getLong also accepts a numeric string.
            item.id = subObj.getLong("id");
            item.subItem = true;
            topics.add(item);
        }
        return topics;
    }
}
