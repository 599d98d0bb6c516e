/*
 * Shows a list of occupations fetched over HTTP, lets the user pick one and passes the choice to
 * UserManager.changeCareer. The constructor builds a title bar and a recycler wrapped in a
 * LoadingView, then starts the fetch. The response is parsed inside a task posted through
 * AppController, which fills the adapter and switches the state view. A tap marks the tapped model
 * selected and clears the rest, refreshes the list, sends the change and goes back once a result
 * arrives.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.yang.json.JsonMapper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.ItemDivider;
import unnamed.LoadingView;
import unnamed.EmptyConfig;
import unnamed.UserManager;

public class WaOccupationPickView extends FrameLayout {
    TitleBar2 titleBar;
    WaRecycleView<OccupationModel> recycleView;
    WaRecycleAdapter<OccupationModel, ?> adapter;
    LoadingView stateView;

    public WaOccupationPickView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xffeff1f4);
        titleBar = new TitleBar2(context);
        titleBar.setTitle("职业");

        addView(titleBar);

        recycleView = new WaRecycleView<OccupationModel>(context) {
            @Override
            protected WaBaseRecycleItem<OccupationModel> getItemView(ViewGroup root, int viewType) {
                return new WaOccupationItem(getContext());
            }
        };

        ItemDivider divider = new ItemDivider(getContext());
        divider.setHeadVisible(false);
        divider.setColor(0xfff1f3f5);
        recycleView.addItemDecoration(divider);

        recycleView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
            @Override
            public void onItemClick(final Object item, View view) {

                // Selection is matched by reference against the clicked object. The full refresh
                // then rebinds every row, so the old check mark disappears.
                for (int i = 0; i < adapter.size(); i++) {
                    OccupationModel model = adapter.get(i);
                    if (model == item) {
                        model.setSelected(true);
                    } else {
                        model.setSelected(false);
                    }
                }
                adapter.notifyDataSetChanged();

                // Going back happens on any result, because the Integer is never inspected.
                UserManager.getInstance().changeCareer((OccupationModel) item, new ResultCallback2<Integer>() {
                    @Override
                    public void onResult(Integer integer) {
                        AppController.getInstance().goBack();
                    }
                });

            }
        });

        adapter = recycleView.getAdapter();

        stateView = new LoadingView(getContext());
        // The recycler is not added to this layout directly. The LoadingView takes it as content
        // and switches between it and the empty or error state.
        stateView.setContent(recycleView);

        EmptyConfig config = new EmptyConfig();
        config.setEmptyText("空空如也~");
        stateView.setConfig(config);
        stateView.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        addView(stateView);
        loadOccupations();
    }

    private void loadOccupations() {

        HttpClient.get("https://chatbot.api.talkmoment.com/profile/user/career/list", new HttpClient.ResponseCallback() {
            @Override
            public void onResponse(final Exception e, final String data) {
                // The network result is handled inside a posted task, and every view update in the
                // response happens there.
                AppController.getInstance().post(new DelayedTask() {
                    @Override
                    public void run() {
                        // A failed request or a missing body shows the error state. err_no is read
                        // with optInt, which returns 0 when the key is absent, so a response
                        // without err_no counts as success.
                        if (e != null || data == null) {
                            stateView.showError();
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (jsonObject.optInt("err_no") != 0) {
                                stateView.showError();
                                return;
                            }
                            JSONObject result = jsonObject.optJSONObject("result");
                            JSONArray jsonArray = result.optJSONArray("list");


                            List<OccupationModel> list = new ArrayList<>();
                            // Each parsed entry is compared with equals against the user's current
                            // career, so only a matching entry starts checked. If the current
                            // career is null, none match.
                            OccupationModel model = UserManager.getInstance().getUserInfo().getCareer();
                            for (int i = 0; i < jsonArray.length(); i++) {

                                OccupationModel m = JsonMapper.fromJson(OccupationModel.class, jsonArray.optJSONObject(i));

                                // mark the user's current career as selected
                                if (m.equals(model)) {
                                    m.setSelected(true);
                                } else {
                                    m.setSelected(false);
                                }
                                list.add(m);
                            }

                            // The adapter content is replaced as a whole, and an empty list
                            // switches the state view to its empty state with the configured text.
                            adapter.replaceWith(list);
                            stateView.setEmpty(list.isEmpty());

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // Malformed JSON shows the empty state, not the error state used for
                            // network and err_no failures.
                            stateView.setEmpty(true);
                        }

                    }
                });


            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // A zero height spec is UNSPECIFIED, so the title bar picks its own height. The state view
        // gets exactly the remaining height.
        titleBar.measure(widthMeasureSpec, 0);
        stateView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h - titleBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        LayoutUtil.setPosition(titleBar, 0, 0);
        // This uses the title bar's getBottom, so the title bar has to be positioned first.
        LayoutUtil.setPosition(stateView, 0, titleBar.getBottom());
    }

    /**
     * One row: a colored tag, the occupation name and a check mark shown only for the selected
     * model. Checkable works through the bound model: setChecked and toggle change the model and
     * rebind the row, so they need onModelChanged to have set mModel first.
     */
    static class WaOccupationItem extends WaBaseRecycleItem<OccupationModel> implements Checkable {
        private final int mHeight = LayoutUtil.scaledDp(40);
        private final int mPaddingHorizonal = LayoutUtil.scaledDp(16);
        private TextView mTypeTag;
        private TextView mName;
        private ImageView mCheckFlag;

        public WaOccupationItem(@NonNull Context context) {
            super(context);
            setBackgroundColor(0xffffffff);
            mTypeTag = new TextView(context);
            mTypeTag.setTextSize(10);
            mTypeTag.setTextColor(Color.WHITE);
            mTypeTag.setGravity(Gravity.CENTER);
            addView(mTypeTag);

            mName = new TextView(context);
            mName.setTextColor(0xff424242);
            mName.setTextSize(14);
            mName.setSingleLine();
            mName.setEllipsize(TextUtils.TruncateAt.END);
            addView(mName);

            mCheckFlag = new ImageView(context);
            mCheckFlag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mCheckFlag.setImageResource(R.drawable.icon_status_notice);
            mCheckFlag.setVisibility(View.GONE);
            addView(mCheckFlag);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = mHeight;

            LayoutUtil.setSize(mTypeTag, LayoutUtil.scaledDp(28), LayoutUtil.scaledDp(14));
            LayoutUtil.setSize(mCheckFlag, LayoutUtil.scaledDp(20));

            // Width left for the name after the two 16-unit side paddings, the tag, the check mark
            // and another 16 units of gaps. For a 360 scaled-dp row that is 360 - 16 - 32 - 28 -
            // 20 = 264.
            int mAvailableWidth = w - LayoutUtil.scaledDp(16) - mPaddingHorizonal * 2 - mTypeTag.getMeasuredWidth() - mCheckFlag.getMeasuredWidth();

            float mDesiredNameWidth = Layout.getDesiredWidth(mName.getText(), mName.getPaint());

            // The name gets exactly its text's desired width, capped at the space left, so a short
            // name stays tight and a long one is cut with the end ellipsis.
            mName.measure(MeasureSpec.makeMeasureSpec((int) Math.min(mAvailableWidth, mDesiredNameWidth), MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
            LayoutUtil.setPosition(mTypeTag, mPaddingHorizonal, (getMeasuredHeight() - mTypeTag.getMeasuredHeight()) / 2);

            // The name is placed after the tag's right edge, so the tag must be positioned before
            // it. The check mark is pinned 8 units from the right edge.
            LayoutUtil.setPosition(mName, mTypeTag.getRight() + LayoutUtil.scaledDp(8), (getMeasuredHeight() - mName.getMeasuredHeight()) / 2);
            LayoutUtil.setPosition(mCheckFlag, getMeasuredWidth() - mCheckFlag.getMeasuredWidth() - LayoutUtil.scaledDp(8), (getMeasuredHeight() - mCheckFlag.getMeasuredHeight()) / 2);

        }

        @Override
        protected void onModelChanged(OccupationModel model) {
            mModel = model;
            mCheckFlag.setVisibility(mModel.isSelected() ? View.VISIBLE : View.GONE);
            mName.setText(mModel.getName());
            mTypeTag.setText(mModel.getTag());

            // A new rounded background is built on every bind so the tag color follows the current
            // model.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(mModel.getColor());
            drawable.setCornerRadius(LayoutUtil.scaledDp(4));

            mTypeTag.setBackground(drawable);
        }

        @Override
        public void setChecked(boolean b) {
            mModel.setSelected(b);

            onModelChanged(mModel);
        }

        @Override
        public boolean isChecked() {
            return mModel.isSelected();
        }

        @Override
        public void toggle() {
            setChecked(!isChecked());
        }
    }
}
