/*
 * Renders one row in a fan-group picker list, binding a FansGroupModel to a 60dp-high row with a
 * round avatar, the group name, a select toggle and a join/open action button. A group the user
 * has joined shows only the select toggle; otherwise only the action button shows. Tapping the
 * toggle flips the model's selected flag, keeping the total across the panel at five or fewer.
 * Each flip is then reported through the callback passed in. Joining a group through the action
 * button swaps the row over to the select-toggle state.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaShareActivity;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.home.user.fansgroup.BorderImageView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;

import unnamed.CircleTransform;
import unnamed.EventTracker;
import unnamed.ImageLoader;
import unnamed.ImageOptions;
import unnamed.JsonUtil;
import unnamed.OnSafeClickListener;
import unnamed.RequestOptions;
import unnamed.UrlUtils;
import unnamed.UserManager;
import unnamed.ViewUtils;

public class WaSelectGroupItem extends WaBaseRecycleItem<FansGroupModel> {
    private BorderImageView mAvatar;
    private FansGroupPanel mSelectFansGroupView;
    private TextView mName;
    private ImageView mBg;
    private ImageView mSelectView;
    private TextView mActionView;
    private FansGroupModel mModel;

    /**
     * Receives the bound model after each accepted select toggle; a refused sixth selection does
     * not reach it.
     */
    private ResultCallback2 mInterfance;

    /**
     * When true, the panel is told of a selection change at the start of every toggle attempt.
     */
    private boolean mInPublish;


    private int mAvatarSize;

    public WaSelectGroupItem(@NonNull Context context,boolean isPublish,FansGroupPanel selectFansGroupView,ResultCallback2 interfance) {
        super(context);
        mInPublish=isPublish;
        mSelectFansGroupView=selectFansGroupView;
        mInterfance=interfance;

        mAvatarSize = ViewUtils.dp(40);

        // The row itself is clickable but does nothing
        setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
            }
        });

        mBg=new ImageView(getContext());
        mBg.setImageResource(R.drawable.item_join_fans_cartoon);
        mBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mBg);

        mAvatar = new BorderImageView(getContext());
        addView(mAvatar);

        mName = new TextView(getContext());
        mName.setTextColor(0xff424242);
        mName.setTextSize(15);
        mName.setSingleLine();
        mName.setEllipsize(TextUtils.TruncateAt.END);
        mName.setGravity(Gravity.CENTER_VERTICAL);
        addView(mName);


        mSelectView =new ImageView(context);
        mSelectView.setPadding(ViewUtils.dpToPx(20),ViewUtils.dpToPx(21),ViewUtils.dpToPx(20),ViewUtils.dpToPx(21));
        mSelectView.setImageResource(R.drawable.btn_no_select);
        mSelectView.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                setSelect();
            }
        });
        addView(mSelectView);

        mActionView = new TextView(context);
        mActionView.setTextSize(12);
        mActionView.setGravity(Gravity.CENTER);
        // Branches on login, then membership: logged-out users get a toast inside WaShareActivity
        // and the login screen elsewhere; non-members get the join dialog; members open the group
        // page, except inside WaShareActivity, where nothing happens.
        mActionView.setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(!AppPrefs.isLogin()) {
                    if(getContext() instanceof WaShareActivity) {
                        JsonUtil.showToast(getContext(), "请先登录", false);
                    }else{
                        UserManager.getInstance().showLogin();
                    }
                }else if(!mModel.joined) {
                    EventTracker.getInstance().onEvent(getContext(), "fanquan_list_join");
                    FansGroupManager.getInstance().showJoinDialog(getContext(), mModel, new ResultCallback2<String>() {
                        @Override
                        public void onResult(String error) {
                            if (error != null) {
                                JsonUtil.showToast(getContext(), error);
                                return;
                            }
                            JsonUtil.showToast(getContext(), "加入成功~");
                            // The local flag is set only after the dialog reports no error, so
                            // setActionStyte then hides this button and reveals the select toggle.
                            mModel.joined = true;
                            setActionStyte();
                        }
                    });
                }else {
                    if(!(getContext() instanceof WaShareActivity)){
                        FansGroupManager.getInstance().openGroup(getContext(), mModel);
                    }

                }
            }
        });
        addView(mActionView);

    }

    /**
     * Toggles the model's selected flag and the toggle icon together so they stay in step. In
     * publish mode the panel is notified before the flag changes, so it runs even when the cap
     * below refuses the toggle.
     */
    private void setSelect(){
        if(mInPublish){
            mSelectFansGroupView.onSelectChanged();
        }

        if(mModel.selected){
            mSelectView.setImageResource(R.drawable.btn_no_select);
            mModel.selected=false;
        }else{

            // The count is read from the panel before this model is marked selected, so with five
            // already selected a sixth tap is refused and shows a message. Deselecting skips this
            // check.
            if(mSelectFansGroupView.getSelectedModels().size()>=5){
                AppController.getInstance().showMessage("一次最多选择5圈子");
                return;
            }
            mSelectView.setImageResource(R.drawable.btn_selected);
            mModel.selected=true;
        }

        // Only reached when the toggle actually changed, because the cap case returns early.
        mInterfance.onResult(mModel);
    }

    /**
     * Styles the action button from mModel.joined: unjoined gets a left-to-right gradient pill
     * with 16dp corners. Joined also hides the button and shows the select toggle, which is how a
     * successful join updates the row without rebinding.
     */
    private void setActionStyte(){
        if(!mModel.joined) {
            mActionView.setText("加入");
            mActionView.setTextColor(0xffFFFFFF);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            gradientDrawable.setCornerRadius(ViewUtils.dp(16));
            gradientDrawable.setColors(new int[]{getResources().getColor(R.color.gradient_start_color), getResources().getColor(R.color.gradient_end_color)});
            mActionView.setBackground(gradientDrawable);
        }else {
            mActionView.setText("已加入");
            mActionView.setTextColor(0xffBABABA);
            mActionView.setBackgroundResource(R.drawable.bg_un_join_btn_circle);
            mActionView.setVisibility(GONE);
            mSelectView.setVisibility(VISIBLE);
        }
    }


    @Override
    protected void onModelChanged(FansGroupModel model) {
        mModel = model;

        // The listener re-reads mModel.selected and repaints the toggle icon, so a selection
        // change made elsewhere on this model shows up here.
        mModel.addStatusListener(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if(mModel.selected){
                    mSelectView.setImageResource(R.drawable.btn_selected);
                }else{
                    mSelectView.setImageResource(R.drawable.btn_no_select);
                }
            }
        });


        // The "random" pseudo-group uses a fixed local drawable with no border instead of loading
        // an avatar URL.
        if(model.groupId.equals("random")){

            setBackgroundColor(0xffffffff);

            mAvatar.setImageResource(R.drawable.bg_ugc_group_name);

            mAvatar.setDrawBorder(false);



            mBg.setVisibility(GONE);


        }else{

            setBackgroundColor(0xffFFFFFF);

            mAvatar.setDrawBorder(true);

            updateAvatar(model.avatarUrl);

            mBg.setVisibility(GONE);
        }

        mName.setText(model.name);
        setActionStyte();

        if(mModel.selected){
            mSelectView.setImageResource(R.drawable.btn_selected);
        }else{
            mSelectView.setImageResource(R.drawable.btn_no_select);
        }

        // Visibility is set here after setActionStyte because setActionStyte changes visibility
        // only for joined groups. An unjoined row needs this block to show the action button and
        // hide the toggle.
        if(model.joined){
            mSelectView.setVisibility(VISIBLE);
            mActionView.setVisibility(GONE);
        }else{
            mSelectView.setVisibility(GONE);
            mActionView.setVisibility(VISIBLE);
        }
    }



    /**
     * Returns without loading when the URL is empty or the device is offline, so mAvatar keeps
     * whatever image it already had. Otherwise the image is loaded with a placeholder and cropped
     * to a circle of mAvatarSize.
     */
    private void updateAvatar(String url){
        if(TextUtils.isEmpty(url)){
            return;
        }

        if(!JsonUtil.isNetworkConnected(getContext())) {
            return;
        }

        CircleTransform myTransform = new CircleTransform(WaApplication.appContext, mAvatarSize);

        ImageLoader.with(getContext())
                .load(UrlUtils.toUrl(url))
                .setOptions(new RequestOptions().placeholder(R.drawable.icon_team_default).setOptions(ImageOptions.CIRCLE).setTransform(myTransform))
                .into(mAvatar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The row height is fixed at 60dp whatever the parent offers, and the measured width is
        // taken from the spec as given.
        int height = ViewUtils.dp(60);

        // Reserves 144dp for the 16dp left margin, the 40dp avatar, the 8dp gap and the right-hand
        // controls. For example, a 360dp-wide row leaves 216dp for the name, which ellipsizes
        // beyond that.
        int width1 = width - ViewUtils.dp(144);

        ViewUtils.measure(mBg,ViewUtils.dp(150),height);

        ViewUtils.measure(mAvatar,mAvatarSize);

        // The name is measured to the full row height and laid out at top 0, so its
        // center-vertical gravity centers the text in the row.
        ViewUtils.measure(mName, width1, height);

        ViewUtils.measure(mSelectView,height);

        ViewUtils.measure(mActionView,ViewUtils.dp(66),ViewUtils.dp(28));
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = ViewUtils.dp(16);

        // The background art sits 16dp in from the right edge; it is hidden for every bound model
        // in onModelChanged.
        ViewUtils.layout(mBg,getMeasuredWidth()-mBg.getMeasuredWidth()-ViewUtils.dp(16),0);

        // The avatar is vertically centered: with the 60dp row and 40dp avatar the top is (60 −
        // 40) / 2 = 10dp.
        ViewUtils.layout(mAvatar, x, (getMeasuredHeight() - mAvatar.getMeasuredHeight()) / 2);

        ViewUtils.layout(mName,mAvatar.getRight() +ViewUtils.dp(8),0);

        // The select toggle sits flush with the right edge; its 20dp side padding gives it a
        // larger tap area without a margin.
        ViewUtils.layout(mSelectView,getMeasuredWidth()-mSelectView.getMeasuredWidth(),(getMeasuredHeight() - mSelectView.getMeasuredHeight()) / 2);

        // The action button is inset 16dp from the right edge and centered vertically, so its 28dp
        // height lands at 16dp from the top.
        ViewUtils.layout(mActionView,getMeasuredWidth()-mActionView.getMeasuredWidth() -ViewUtils.dp(16),(getMeasuredHeight() - mActionView.getMeasuredHeight()) / 2);

    }
}
