/*
 * Builds a full-screen prize-wheel page: a category tab strip, a hint about the user's bean
 * balance, the wheel, a rotating list of recent winners, and two buttons that open the fragment
 * bag and the recharge page. The constructor creates the children and starts three server loads
 * through ChipManager: the prize list that configures the wheel, the user's owned fragments, and
 * the recent winners that fill the ViewFlipper. A draw runs tryDraw, which checks the bean
 * balance, the remaining chances and whether the bag is full, then requestDraw, whose server reply
 * spins the wheel. The wheel's result callback maps the prize name back through findPrize to
 * showPrizeDialog. beanCount, drawChances and typeSetting are shared by these steps and updated
 * from server replies, and switching a category tab reloads the prize list.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DelayedTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.ui.ViewLayoutUtils;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChipManager;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.card_feature.task.TaskManager;
import cn.fenbedex.talkmoment.home.user.profile.FriendApi;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

/**
 * Custom onMeasure and onLayout place every child at a fixed dp size in one vertical column, so
 * FrameLayout gravity and LayoutParams play no part in positioning.
 */
public class LotteryView extends FrameLayout {

    private TitleBar2 titleBar;
    private TextView earnButton;
    /**
     * The selected prize category, sent by loadPrizes and requestDraw and used to highlight a tab.
     * Its default equals the first tab's label, so that tab starts highlighted.
     */
    private Setting typeSetting = new Setting(ValueType.STRING, "carousel_tye", "电子产品");
    private LotteryWheelView wheelView;
    private CategoryTabs categoryTabs;
    private TextView messageView;
    private Button bagButton;
    private Button chargeButton;
    /**
     * Width of messageView. updateHint switches it between 240dp and 200dp, and both onMeasure and
     * onLayout read it, so a change appears on the next layout pass.
     */
    private int messageWidth;
    private int messageHeight;
    private int earnWidth;
    private int earnHeight;
    /**
     * prizeList, prizeColors, prizeNames and prizeIcons are rebuilt together in loadPrizes and
     * share one index: entry i of each describes wheel slot i.
     */
    private List<PrizeItem> prizeList;
    private Integer[] prizeColors;
    private String[] prizeNames;
    private List<Bitmap> prizeIcons = new ArrayList<>();
    /**
     * Bean balance. It starts from the constructor argument, is replaced by total_bean from each
     * draw reply, and is raised by 50 locally when an order-2 prize is claimed.
     */
    private int beanCount = 0;
    /**
     * Draws left today. It stays 5 until a prize-list or draw reply overwrites it with the
     * server's chance value.
     */
    private int drawChances = 5;
    /**
     * The PrizeItem the open prize dialog acts on. Its owned count changes when the dialog is set
     * up and after a successful discard.
     */
    private PrizeItem selectedPrize;
    private List<WinnerInfo> winners;
    private int flipperHeight;
    private ViewFlipper winnerFlipper;
    private int wheelSize;
    private int buttonWidth;
    private int buttonHeight;
    private View promoButton;
    private View bagBackground;
    private View chargeBackground;
    private View infoIcon;
    /**
     * Set by the caller after construction. It is forwarded to RechargeView and, when true, marks
     * the draw task done once a prize is claimed.
     */
    private boolean enterFromTask;
    /**
     * True when the winner timer stopped because the view was detached. onAttachedToWindow uses it
     * to restart a single timer chain.
     */
    private boolean winnerPaused;

    /**
     * Sizes are fixed in dp up front because onMeasure hands them to the children as exact sizes.
     * Children are added in drawing order, so each button's background view is added before its
     * button and is drawn beneath it.
     */
    public LotteryView(@NonNull Context context, int beanCount) {
        super(context);

        this.beanCount = beanCount;

        messageWidth = ViewUtils.dp(240);
        messageHeight = ViewUtils.dp(32);

        earnWidth = ViewUtils.dp(116);
        earnHeight = ViewUtils.dp(32);

        flipperHeight = ViewUtils.dp(17);

        wheelSize = ViewUtils.dp(340);
        buttonWidth = ViewUtils.dp(120);
        buttonHeight = ViewUtils.dp(42);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("抽奖中心");
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        earnButton = new TextView(context);
        earnButton.setText("赚取聊豆");
        earnButton.setTextColor(Color.WHITE);
        earnButton.setTextSize(14);
        earnButton.setGravity(Gravity.CENTER);
        // Opens the task center with the balance as it is at click time, not as it was at
        // construction.
        earnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskCenterView view = new TaskCenterView(getContext(), LotteryView.this.beanCount);
                AppController.getInstance().pushView(view, new ActivityRouter.PageCallback());
            }
        });
        addView(earnButton);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ViewUtils.dpToPx(16));
        drawable.setStroke(ViewUtils.dpToPx(1), 0x66ffffff);
        earnButton.setBackground(drawable);

        categoryTabs = new CategoryTabs(context);
        addView(categoryTabs);

        messageView = new TextView(context);
        updateHint();
        messageView.setTextSize(16);
        messageView.setTextColor(0xffff7a00);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView);

        infoIcon = new View(context);
        infoIcon.setBackgroundResource(R.drawable.lucky_share_info_icon);
        addView(infoIcon);

        promoButton = new View(context);
        promoButton.setBackgroundResource(R.drawable.lucky_poster_share_icon);
        // Opens a web page with the current user id appended as a query parameter.
        promoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().openUrl(context, "http://app.example/pingchouchou/?uid=" + AppPrefs.getUid());
            }
        });
        addView(promoButton);

        winnerFlipper = new ViewFlipper(context);
        winnerFlipper.setBackground(null);

        // Outgoing winner line: it slides up by its own height while fading out over 1000 ms.
        TranslateAnimation out1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f
        );
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet out1AnimSet = new AnimationSet(true);
        out1AnimSet.addAnimation(out1);
        out1AnimSet.addAnimation(alphaAnimation);
        out1AnimSet.setDuration(1000);
        winnerFlipper.setOutAnimation(out1AnimSet);

        // Incoming winner line: it starts one height below and slides into place while fading in,
        // so the lines appear to scroll upward.
        TranslateAnimation out2 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(0f, 1.0f);
        AnimationSet out2AnimSet = new AnimationSet(true);
        out2AnimSet.addAnimation(out2);
        out2AnimSet.addAnimation(alphaAnimation2);
        out2AnimSet.setDuration(1000);
        winnerFlipper.setInAnimation(out2AnimSet);

        addView(winnerFlipper);

        wheelView = new LotteryWheelView(context);
        // The wheel reports three events. onImageLoaded starts a draw attempt, onResult gives the
        // landed prize name that findPrize maps back to a loaded PrizeItem, and onAnimate is
        // ignored.
        wheelView.setRotateListener(new AnimationCallback() {
            @Override
            public void onImageLoaded(ImageView image) {
                tryDraw();
            }

            @Override
            public void onResult(int position, String prize) {
                showPrizeDialog(findPrize(prize));
            }

            @Override
            public void onAnimate(ValueAnimator animator) {

            }
        });
        addView(wheelView);

        bagBackground = new View(context);
        bagBackground.setBackground(getButtonBgViewDrawable());
        addView(bagBackground);

        bagButton = new Button(context);
        bagButton.setText("碎片背包");
        bagButton.setTextSize(16);
        bagButton.setTextColor(Color.WHITE);
        bagButton.setPadding(0, 0, 0, 0);
        bagButton.setBackground(getButtonBgDrawable());
        bagButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openShardBag();
            }
        });
        addView(bagButton);

        chargeBackground = new View(context);
        chargeBackground.setBackground(getButtonBgViewDrawable());
        addView(chargeBackground);

        chargeButton = new Button(context);
        chargeButton.setText("话费充值");
        chargeButton.setTextSize(16);
        chargeButton.setTextColor(Color.WHITE);
        chargeButton.setPadding(0, 0, 0, 0);
        chargeButton.setBackground(getButtonBgDrawable());
        chargeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance().openPage(new RechargeView(context, enterFromTask));
            }
        });
        addView(chargeButton);

        setBackgroundResource(R.drawable.lucky_draw_bg);

        // These three loads run independently. findPrize needs prizeList from loadPrizes, and the
        // fragment list from syncInventory goes to ChipManager, which showPrizeDialog queries.
        loadPrizes();
        syncInventory();
        loadWinners();
    }

    public void setEnterFromTask(boolean enterFromTask) {
        this.enterFromTask = enterFromTask;
    }

    /**
     * The checks run in order and the first failure wins. Under 100 beans leads to the task center
     * prompt even when no chances remain. Next, zero chances gives a toast, and then a bag of 60
     * or more fragments asks the user to discard some. Only when all checks pass is the confirm
     * dialog shown, and only its button calls requestDraw.
     */
    private void tryDraw() {
        if (beanCount < 100) {
            showTaskDialog();
        } else if (drawChances <= 0) {
            JsonUtil.showToast(getContext(), "你今天已经没有抽奖机会啦");
        } else if (ChipManager.getInstance().getChipCount() >= 60) {
            showDiscardDialog();
        } else {
            DialogBuilder builder = new DialogBuilder(getContext());
            builder.setActionText("确定");
            // The popup is dismissed right after the request is sent; the reply arrives later
            // through requestDraw's callback.
            builder.getActionButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDraw();
                    AppController.getInstance().dismissDialog();
                }
            });

            TextView messageView = new TextView(getContext());
            // Shows drawChances as last known locally, for example 3 after two draws from the
            // default 5.
            messageView.setText("确定要花费100聊豆抽奖吗? \n" +
                    " (每天最多抽5次，今天还有" + drawChances + "次)");
            messageView.setTextSize(18);
            messageView.setGravity(Gravity.CENTER);
            messageView.setPadding(0,
                    ViewLayoutUtils.dpToPx(getContext(), 16), 0,
                    ViewLayoutUtils.dpToPx(getContext(), 16));
            messageView.setTextColor(getResources().getColor(R.color.common_mid_gray));
            builder.setContentView(messageView);
            AppController.getInstance().showPopup(builder, null);
        }
    }

    /**
     * Confirming sends the user to the task center with the current balance and closes this
     * prompt.
     */
    private void showTaskDialog() {
        DialogBuilder builder = new DialogBuilder(getContext());
        builder.setActionText("确定");
        builder.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskCenterView view = new TaskCenterView(getContext(), beanCount);
                AppController.getInstance().pushView(view, new ActivityRouter.PageCallback());
                AppController.getInstance().dismissDialog();
            }
        });

        TextView messageView = new TextView(getContext());
        messageView.setText("聊豆不足100，进入任务中心赚取聊豆?");
        messageView.setTextSize(18);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0,
                ViewLayoutUtils.dpToPx(getContext(), 16), 0,
                ViewLayoutUtils.dpToPx(getContext(), 16));
        messageView.setTextColor(getResources().getColor(R.color.common_mid_gray));
        builder.setContentView(messageView);
        AppController.getInstance().showPopup(builder, null);
    }

    /**
     * Shown when the bag holds 60 or more fragments; confirming opens the bag so the user can
     * discard some.
     */
    private void showDiscardDialog() {
        DialogBuilder builder = new DialogBuilder(getContext());
        builder.setActionText("确定");
        builder.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                openShardBag();
                AppController.getInstance().dismissDialog();
            }
        });

        TextView messageView = new TextView(getContext());
        messageView.setText("碎片背包已满，请丢弃部分碎片继续抽奖");
        messageView.setTextSize(18);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0,
                ViewLayoutUtils.dpToPx(getContext(), 16), 0,
                ViewLayoutUtils.dpToPx(getContext(), 16));
        messageView.setTextColor(getResources().getColor(R.color.common_mid_gray));
        builder.setContentView(messageView);
        AppController.getInstance().showPopup(builder, null);
    }

    /**
     * Pushes the fragment bag page with its own back handling. interceptBack reports true while
     * the bag is editing, and onBack then leaves edit mode instead of falling through to the
     * default back behavior.
     */
    private void openShardBag() {
        final ChipBagView bag = new ChipBagView(getContext());
        AppController.getInstance().pushView(bag, new ActivityRouter.PageCallback() {
            @Override
            public void onBack() {
                if (bag.isEditing()) {
                    bag.exitEditing();
                } else {
                    super.onBack();
                }
            }

            @Override
            public boolean interceptBack() {
                return bag.isEditing();
            }
        });
    }

    /**
     * Sends uid, the current category and version 2 to ChipManager.draw. If the reply's
     * error.err_code is nonzero, its err_msg is shown as a toast. Otherwise chances and balance
     * are taken from the reply, and the wheel spins only when the reply's uid is this user, chance
     * is not negative and position is above zero. A null reply does nothing, and a missing key
     * ends the handler through the JSONException catch.
     */
    private void requestDraw() {
        try {
            JSONObject json = new JSONObject();
            json.put("uid", UserManager.getInstance().getUserId());
            json.put("type", typeSetting.getValue());
            json.put("version", 2);

            ChipManager.getInstance().draw(json, new ResultCallback2<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        if (result != null) {
                            JSONObject json = result.getJSONObject("error");
                            if (json.getInt("err_code") != 0) {
                                JsonUtil.showToast(getContext(), json.getString("err_msg"));
                            } else {
                                // Balance and chances are taken from the reply even when the spin
                                // below is skipped.
                                drawChances = result.getInt("chance");
                                int resultUid = result.getInt("uid");
                                int resultPosition = result.getInt("position");
                                beanCount = result.getInt("total_bean");
                                if (resultUid == UserManager.getInstance().getUserId() && drawChances >= 0 && resultPosition > 0) {
                                    // The server position is remapped before rotating: 1 stays 1
                                    // and any other value p becomes 10 - p, so 3 turns into 7 and
                                    // 8 into 2.
                                    resultPosition = resultPosition == 1 ? resultPosition : 10 - resultPosition;
                                    wheelView.rotateTo(resultPosition);

                                    // Refreshes the hint from the new total_bean; the prize dialog
                                    // comes later, from the wheel's onResult.
                                    updateHint();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the won prize before the user chooses. If ChipManager has no fragment with that
     * name, the PrizeItem from prizeList itself is stamped with this user and owned = 1, and it is
     * added to ChipManager only when required is above zero. An existing fragment has its owned
     * count raised by one. The dialog then offers to claim or discard.
     */
    private void showPrizeDialog(final PrizeItem prize) {
        if (prize == null) return;

        // The lookup is by prize name only.
        selectedPrize = ChipManager.getInstance().findChip(prize.name);

        if (selectedPrize == null) {
            selectedPrize = prize;
            selectedPrize.uid = UserManager.getInstance().getUserId();
            selectedPrize.owned = 1;
            // With required at 0, the item is not added to ChipManager, so its owned count is not
            // kept there.
            if (selectedPrize.required > 0) {
                ChipManager.getInstance().addChip(selectedPrize);
            }
        } else {
            selectedPrize.owned++;
        }

        DialogBuilder dialogBuilder = new DialogBuilder(getContext());
        dialogBuilder.setActionText("立即领取");
        dialogBuilder.setCancelText("放弃");
        dialogBuilder.setShowCancel(true);
        dialogBuilder.setContenViewPaddingTop(ViewUtils.dp(10));
        dialogBuilder.setOnActionListener(new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {

                // Claim path: when enterFromTask is set, the draw task is marked done first.
                if (enterFromTask) {
                    TaskManager.getInstance().setDrawTaskDone(true);
                }

                // Prizes with a required count open the exchange page for that fragment. Order-2
                // prizes add 50 beans to the local balance, so 150 becomes 200 and the hint then
                // offers 2 draws.
                if (selectedPrize.required > 0) {
                    RewardExchangeView exchangeView = new RewardExchangeView(getContext(), selectedPrize);
                    AppController.getInstance().pushView(exchangeView, new ActivityRouter.PageCallback());
                }
                if (selectedPrize.order == 2) {
                    beanCount += 50;
                    updateHint();
                }

                WinnerInfo winner = new WinnerInfo();
                winner.uid = UserManager.getInstance().getUserId();
                winner.name = UserManager.getInstance().getNickname();
                winner.prizeInfo = prize.description;

                // Inserts the user's own win right after the line on screen, so the next flip
                // shows it. An empty flipper simply takes it as its only child.
                if (winnerFlipper.getChildCount() > 0) {
                    int viewPosition = winnerFlipper.getDisplayedChild();
                    winnerFlipper.addView(createWinnerView(winner), viewPosition + 1);
                } else {
                    winnerFlipper.addView(createWinnerView(winner));
                }
            }
        });

        dialogBuilder.setOnCancelListener(new ErrorCallback() {
            @Override
            public void onComplete(Exception e) {
                // Discard path: asks the server to drop the fragment by name. The reply string is
                // parsed as JSON and checked on err_no.
                ChipManager.getInstance().discardChip(prize.name, new ResultCallback2<String>() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            if (object.getInt("err_no") != 0) {
                                JsonUtil.showToast(getContext(), "丢弃碎片失败");
                            } else {
                                JsonUtil.showToast(getContext(), "丢弃碎片成功");
                                // The local count drops only when err_no reports success.
                                selectedPrize.owned--;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // The dialog body shows the prize description under a badge and a title.
        dialogBuilder.setContentView(new PrizeRevealView(getContext(), prize.description));
        AppController.getInstance().showPopup(dialogBuilder, null);
    }

    /**
     * Builds one of two texts whose spans paint the fixed words white, so only the number keeps
     * messageView's orange text color. Under 100 beans, the 7-character prefix and 6-character
     * suffix are white; 40 beans shows 60 as the amount still missing. Otherwise the 9-character
     * prefix and 1-character suffix are white, and the number is beanCount / 100 rounded down, so
     * 350 beans shows 3.
     */
    private void updateHint() {
        if (beanCount < 100) {
            messageWidth = ViewUtils.dp(240);
            SpannableString span = new SpannableString("聊豆不足,还差" + (100 - beanCount) + "个就能抽奖了");
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 7, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), span.length() - 6, span.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            messageView.setText(span);
        } else {
            messageWidth = ViewUtils.dp(200);
            SpannableString span = new SpannableString("你的聊豆还能再抽奖" + (beanCount / 100) + "次");
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), span.length() - 1, span.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            messageView.setText(span);
        }
    }

    /**
     * Fetches the prize list for the current category and rebuilds the wheel from it. chance
     * replaces drawChances. Each list entry becomes a PrizeItem plus a parsed color, a name and a
     * bundled icon at the same index, and the wheel gets one slot per entry, so 8 entries give 8
     * slots. A JSONException midway leaves prizeList and the arrays partly filled and the wheel
     * config unchanged.
     */
    private void loadPrizes() {
        ChipManager.getInstance().loadPrizes(typeSetting.getValue(), new ResultCallback2<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                if (result != null) {
                    try {
                        drawChances = result.getInt("chance");
                        JSONArray array = result.getJSONArray("list");
                        prizeList = new ArrayList<>();
                        prizeColors = new Integer[array.length()];
                        prizeNames = new String[array.length()];
                        prizeIcons = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            PrizeItem prize = new PrizeItem();
                            prize.type = json.getString("type");
                            prize.order = json.getInt("order");
                            prize.name = json.getString("name");
                            prize.description = json.getString("descr");
                            prize.icon = json.getString("icon");
                            prize.color = json.getString("color");
                            prize.required = json.getInt("required");
                            prize.shareIcon = json.getString("share_icon");
                            prize.shareName = json.getString("share_name");
                            prizeList.add(prize);
                            prizeColors[i] = Color.parseColor(prize.color);
                            prizeNames[i] = prize.name;
                            prizeIcons.add(loadPrizeIcon(prize));
                        }
                        // Icons pass through LotteryWheelView.prepareIcons before use.
                        // loadPrizeIcon returns null for type and order pairs it does not match,
                        // so the list can hold null entries.
                        prizeIcons = LotteryWheelView.prepareIcons(prizeIcons);
                        // Mode 1 with white 13dp text. The new config replaces whatever the wheel
                        // showed for the previous category.
                        LotteryWheelView.Config config = new LotteryWheelView.Config().setColors(prizeColors).setNames(prizeNames).setIcons(prizeIcons).setMode(1).setItemCount(prizeColors.length).setTextColor(Color.WHITE).setTextSize((float) ViewUtils.dp(13)).build();
                        wheelView.setConfig(config);
                        updateHint();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads the user's fragments from the server, parses each into a PrizeItem with its owned and
     * required counts, and passes the list to ChipManager.saveChips. Nothing is passed on if any
     * entry fails to parse.
     */
    private void syncInventory() {
        ChipManager.getInstance().loadChips(new ResultCallback2<JSONArray>() {
            @Override
            public void onResult(JSONArray result) {
                if (result != null) {
                    try {
                        List<PrizeItem> prizes = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json = result.getJSONObject(i);
                            PrizeItem prize = new PrizeItem();
                            prize.uid = json.getInt("uid");
                            prize.type = json.getString("type");
                            prize.order = json.getInt("order");
                            prize.name = json.getString("name");
                            prize.icon = json.getString("icon");
                            prize.chipIcon = json.getString("chip_icon");
                            prize.owned = json.getInt("owned");
                            prize.required = json.getInt("required");
                            prizes.add(prize);
                        }
                        ChipManager.getInstance().saveChips(prizes);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each server entry becomes a flipper line and a WinnerInfo in winners, in server order. The
     * rotation timer starts only after the whole list has parsed, so a JSONException leaves the
     * lines added so far but starts no timer.
     */
    private void loadWinners() {
        ChipManager.getInstance().loadWinners(new ResultCallback2<JSONArray>() {
            @Override
            public void onResult(JSONArray result) {
                if (result != null) {
                    try {
                        winners = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json = result.getJSONObject(i);
                            JSONObject user = json.getJSONObject("user");
                            WinnerInfo winner = new WinnerInfo();
                            winner.name = user.getString("name");
                            winner.uid = user.getInt("uid");
                            winner.prizeInfo = json.getString("prize_info");
                            winnerFlipper.addView(createWinnerView(winner));
                            winners.add(winner);
                        }
                        scheduleNextWinner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each run flips to the next line and schedules itself again 5000 ms later, forming one chain.
     * When it finds no window token, the chain ends and winnerPaused is set, so a later attach
     * restarts it instead of a second chain running alongside.
     */
    private void scheduleNextWinner() {
        DelayedTask task = new DelayedTask() {
            @Override
            public void execute() {
                // No window token means the view is detached, so the chain stops instead of
                // flipping an off-screen view.
                if (getWindowToken() == null) {
                    winnerPaused = true;
                    return;
                }
                winnerFlipper.showNext();
                scheduleNextWinner();
            }
        };
        AppController.getInstance().postDelayed(task, 5000);
    }

    /**
     * Resumes the winner rotation only if detachment stopped it. Clearing the flag first keeps a
     * later attach from starting another chain.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (winnerPaused) {
            winnerPaused = false;
            scheduleNextWinner();
        }
    }

    /**
     * Builds one flipper line: the winner's name, then a fixed word and the prize text. The name
     * range gets a ClickableSpan that opens that user's profile card, plus a blue color span.
     * LinkMovementMethod is what lets the span receive taps.
     */
    private TextView createWinnerView(final WinnerInfo winner) {
        SpannableString span = new SpannableString(winner.name + " 抽中" + winner.prizeInfo);
        span.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link color but drops the default underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                FriendApi.showProfileCard(getContext(), winner.uid);
            }
        }, 0, winner.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(0xff117bfd), 0, winner.name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        TextView winnerView = new TextView(getContext());
        winnerView.setMovementMethod(LinkMovementMethod.getInstance());
        winnerView.setText(span);
        winnerView.setTextColor(Color.WHITE);
        winnerView.setTextSize(12);
        winnerView.setGravity(Gravity.CENTER);
        return winnerView;
    }

    /**
     * Linear search of the loaded list by exact name. It returns the first match, or null, which
     * makes showPrizeDialog do nothing.
     */
    private PrizeItem findPrize(String name) {
        for (PrizeItem prize : prizeList) {
            if (prize.name.equals(name)) {
                return prize;
            }
        }
        return null;
    }

    /**
     * Background for CategoryTabs: an 8dp rounded fill with a translucent vertical gradient that
     * spans messageHeight (32dp). On the 36dp-tall tab strip, CLAMP extends the end color over the
     * last 4dp.
     */
    private Drawable getTextViewBgDrawable() {
        int radius = ViewUtils.dp(8);
        RoundRectShape rs = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(rs);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        Shader shader = new LinearGradient(
                0, 0, 0, messageHeight,
                new int[]{0xa63e2dc9, 0xa62c46e0},
                null,
                Shader.TileMode.CLAMP);

        shapeDrawable.getPaint().setShader(shader);

        return shapeDrawable;
    }

    /**
     * Translucent solid pill behind each button. The 21dp radius is half the 42dp buttonHeight, so
     * both ends are full semicircles.
     */
    private Drawable getButtonBgViewDrawable() {
        int radius = ViewUtils.dp(21);
        RoundRectShape rs = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(rs);
        shapeDrawable.getPaint().setColor(0x590D083E);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        return shapeDrawable;
    }

    /**
     * Button face. The inset RectF and inner radii cut an inner rounded rectangle out of the outer
     * one, leaving a frame 8 pixels thick (not dp) filled with a white gradient over buttonHeight.
     * The solid fill comes from the separate background view behind it.
     */
    private Drawable getButtonBgDrawable() {
        int radius = ViewUtils.dp(21);
        RoundRectShape rs = new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
                new RectF(8, 8, 8, 8),
                new float[]{radius, radius, radius, radius, radius, radius, radius, radius});

        ShapeDrawable shapeDrawable = new ShapeDrawable(rs);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        Shader shader = new LinearGradient(
                0, 0, 0, buttonHeight,
                new int[]{0x80FFFFFF, 0x59FFFFFF},
                null,
                Shader.TileMode.CLAMP);

        shapeDrawable.getPaint().setShader(shader);

        return shapeDrawable;
    }

    /**
     * Children get fixed sizes, except that titleBar and winnerFlipper take this view's width.
     * categoryTabs ignores the size it is passed and sizes itself to 296 x 36dp. This view takes
     * the full size its parent offers.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

        ViewUtils.measure(titleBar, suggestedWidth, 0);

        ViewUtils.measure(earnButton, earnWidth, earnHeight);

        ViewUtils.measure(categoryTabs, suggestedWidth, suggestedHeight);

        ViewUtils.measure(messageView, messageWidth, messageHeight);

        ViewUtils.measure(infoIcon, ViewUtils.dp(82), ViewUtils.dp(50));

        ViewUtils.measure(promoButton, ViewUtils.dp(66), ViewUtils.dp(54));

        ViewUtils.measure(winnerFlipper, suggestedWidth, flipperHeight);

        ViewUtils.measure(wheelView, wheelSize, wheelSize);

        ViewUtils.measure(bagBackground, buttonWidth, buttonHeight);
        ViewUtils.measure(bagButton, buttonWidth, buttonHeight);
        ViewUtils.measure(chargeBackground, buttonWidth, buttonHeight);
        ViewUtils.measure(chargeButton, buttonWidth, buttonHeight);

        setMeasuredDimension(suggestedWidth, suggestedHeight);
    }

    /**
     * Stacks children top to bottom, with offset tracking the next free y: title bar, tabs, hint,
     * wheel, winner line, then the two buttons side by side. earnButton, infoIcon and promoButton
     * are placed relative to other children and do not advance offset.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offset = 0;

        ViewUtils.layout(titleBar, 0, offset);

        // The tabs are centered horizontally directly under the title bar.
        left = (getMeasuredWidth() - categoryTabs.getMeasuredWidth()) / 2;
        offset += titleBar.getMeasuredHeight();
        ViewUtils.layout(categoryTabs, left, offset);

        // placed above the category tabs, overlapping the title bar
        left = getMeasuredWidth() - earnWidth - ViewUtils.getEdgePadding();
        ViewUtils.layout(earnButton, left, offset - ViewUtils.dp(14) - earnHeight);

        left = (getMeasuredWidth() - messageWidth) / 2;
        offset += categoryTabs.getMeasuredHeight() + ViewUtils.dp(8);
        ViewUtils.layout(messageView, left, offset);

        // infoIcon sits against the right edge, 8dp below the hint.
        left = getMeasuredWidth() - infoIcon.getMeasuredWidth();
        ViewUtils.layout(infoIcon, left, messageView.getBottom() + ViewUtils.dp(8));

        // promoButton also sits against the right edge but starts 6dp above the hint's bottom, so
        // it overlaps the hint row.
        left = getMeasuredWidth() - promoButton.getMeasuredWidth();
        ViewUtils.layout(promoButton, left, messageView.getBottom() - ViewUtils.dp(6));

        left = (getMeasuredWidth() - wheelSize) / 2;
        // Uses messageHeight rather than messageView's measured height, so the wheel starts 8dp
        // below the hint's nominal 32dp box.
        offset += messageHeight + ViewUtils.dp(8);
        ViewUtils.layout(wheelView, left, offset);

        offset += wheelView.getMeasuredHeight();
        // The winner line spans the full width directly under the wheel.
        ViewUtils.layout(winnerFlipper, 0, offset);

        // Centers two buttons with a 40dp gap. At 1080px wide and 3px per dp, each button is 360px
        // and the gap 120px, giving left positions of 120 and, after the next step, 600.
        left = (getMeasuredWidth() - buttonWidth * 2 - ViewUtils.dp(40)) / 2;
        offset += ViewUtils.dp(16) + flipperHeight;
        ViewUtils.layout(bagBackground, left, offset);
        // Each background view shares its button's position and size, so the pill fill sits
        // exactly under the frame.
        ViewUtils.layout(bagButton, left, offset);

        left += buttonWidth + ViewUtils.dp(40);
        ViewUtils.layout(chargeBackground, left, offset);
        ViewUtils.layout(chargeButton, left, offset);
    }

    /**
     * Picks a bundled bitmap by order. Orders 1 and 2 use the same icons for every category, while
     * orders 3 to 8 also depend on type, matching the three tab labels. Any other combination
     * returns null.
     */
    private Bitmap loadPrizeIcon(PrizeItem prize) {
        if (prize.order == 1) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_buy_chip);
        } else if (prize.order == 2) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_bean_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 3) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_ipad_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 4) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_iphone_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 5) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_macbook_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 6) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_earphone_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 7) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_watch_chip);
        } else if ("电子产品".equals(prize.type) && prize.order == 8) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_aerocraft_chip);
        } else if ("女生".equals(prize.type) && prize.order == 3) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_3);
        } else if ("女生".equals(prize.type) && prize.order == 4) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_4);
        } else if ("女生".equals(prize.type) && prize.order == 5) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_5);
        } else if ("女生".equals(prize.type) && prize.order == 6) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_6);
        } else if ("女生".equals(prize.type) && prize.order == 7) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_7);
        } else if ("女生".equals(prize.type) && prize.order == 8) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_female_chip_8);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 3) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_3);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 4) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_4);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 5) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_5);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 6) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_6);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 7) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_7);
        } else if ("王者皮肤".equals(prize.type) && prize.order == 8) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.lucky_king_chip_8);
        }
        return null;
    }

    /**
     * Three labeled tabs in a fixed 296 x 36dp strip with two thin dividers. Selecting a tab
     * updates the shared typeSetting and reloads the outer view's prizes.
     */
    class CategoryTabs extends FrameLayout {

        private TextView electronicTab;
        private TextView femaleTab;
        private TextView kingTab;
        private View divider1;
        private View divider2;

        private int tabWidth = ViewUtils.dp(60);
        private int tabHeight = ViewUtils.dp(20);

        public CategoryTabs(@NonNull Context context) {
            super(context);

            electronicTab = new TextView(context);
            electronicTab.setText("电子产品");
            electronicTab.setTextSize(14);
            electronicTab.setGravity(Gravity.CENTER);
            electronicTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab("电子产品");
                }
            });
            addView(electronicTab);

            femaleTab = new TextView(context);
            femaleTab.setText("女生");
            femaleTab.setTextSize(14);
            femaleTab.setGravity(Gravity.CENTER);
            femaleTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab("女生");
                }
            });
            addView(femaleTab);

            kingTab = new TextView(context);
            kingTab.setText("王者皮肤");
            kingTab.setTextSize(14);
            kingTab.setGravity(Gravity.CENTER);
            kingTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab("王者皮肤");
                }
            });
            addView(kingTab);

            divider1 = new View(context);
            divider1.setBackgroundColor(0x33ffffff);
            addView(divider1);

            divider2 = new View(context);
            divider2.setBackgroundColor(0x33ffffff);
            addView(divider2);

            setBackground(getTextViewBgDrawable());

            // Reads the outer typeSetting, which is already set because outer field initializers
            // run before the outer constructor body creates this strip.
            highlightTab(typeSetting.getValue());
        }

        /**
         * The selected tab turns orange and the others white; a type that matches no label leaves
         * all colors as they were.
         */
        private void highlightTab(String type) {
            switch (type) {
                case "电子产品":
                    electronicTab.setTextColor(0xffff7a00);
                    femaleTab.setTextColor(Color.WHITE);
                    kingTab.setTextColor(Color.WHITE);
                    break;
                case "女生":
                    femaleTab.setTextColor(0xffff7a00);
                    electronicTab.setTextColor(Color.WHITE);
                    kingTab.setTextColor(Color.WHITE);
                    break;
                case "王者皮肤":
                    kingTab.setTextColor(0xffff7a00);
                    femaleTab.setTextColor(Color.WHITE);
                    electronicTab.setTextColor(Color.WHITE);
                    break;
            }
        }

        /**
         * typeSetting is written before loadPrizes because loadPrizes sends its value. The wheel
         * changes only when that reply arrives.
         */
        private void selectTab(String type) {
            highlightTab(type);
            typeSetting.setValue(type);
            loadPrizes();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The size is fixed regardless of the measure specs passed in.
            int width = ViewUtils.dp(296);
            int height = ViewUtils.dp(36);

            ViewUtils.measure(electronicTab, tabWidth, tabHeight);
            ViewUtils.measure(femaleTab, tabWidth, tabHeight);
            ViewUtils.measure(kingTab, tabWidth, tabHeight);
            ViewUtils.measure(divider1, ViewUtils.dp(1), tabHeight);
            ViewUtils.measure(divider2, ViewUtils.dp(1), tabHeight);

            setMeasuredDimension(width, height);
        }

        /**
         * Splits the width into thirds with integer division and centers a 60dp tab in each, with
         * dividers at one and two thirds. At 1px per dp, a third is 98, the tabs start at 19, 117
         * and 215, and the dividers sit at 98 and 196.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            left = (getMeasuredWidth() / 3 - tabWidth) / 2;
            top = (getMeasuredHeight() - tabHeight) / 2;
            ViewUtils.layout(electronicTab, left, top);

            left = getMeasuredWidth() / 3;
            ViewUtils.layout(divider1, left, top);

            left += (getMeasuredWidth() / 3 - tabWidth) / 2;
            ViewUtils.layout(femaleTab, left, top);

            left = getMeasuredWidth() / 3 * 2;
            ViewUtils.layout(divider2, left, top);

            left += (getMeasuredWidth() / 3 - tabWidth) / 2;
            ViewUtils.layout(kingTab, left, top);
        }
    }

    /**
     * Data for one winner line; uid is the user whose profile a tap on the name opens.
     */
    class WinnerInfo {
        public int uid;
        public String name;
        public String prizeInfo;
    }

    class PrizeRevealView extends FrameLayout {

        private TextView titleView;
        private TextView rewardView;
        private View badgeView;

        public PrizeRevealView(@NonNull Context context, String reward) {
            super(context);

            badgeView = new View(context);
            badgeView.setBackgroundResource(R.drawable.dialog_prize_badge);
            addView(badgeView);

            titleView = new TextView(context);
            titleView.setText("恭喜你抽中");
            titleView.setTextColor(0xff424242);
            titleView.setTextSize(22);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView);

            rewardView = new TextView(context);
            rewardView.setText(reward);
            rewardView.setTextColor(0xffff7100);
            rewardView.setTextSize(18);
            rewardView.setGravity(Gravity.CENTER);
            addView(rewardView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);

            ViewUtils.measure(badgeView, ViewUtils.dp(105), ViewUtils.dp(78));

            ViewUtils.measure(titleView, suggestedWidth, ViewUtils.dp(30));

            ViewUtils.measure(rewardView, ViewUtils.dp(217), ViewUtils.dp(50));

            // A dialog that wraps its content gives no height: the view then fits its three lines.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                suggestedHeight = ViewUtils.dp(20) + titleView.getMeasuredHeight() + rewardView.getMeasuredHeight();
            }
            setMeasuredDimension(suggestedWidth, suggestedHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int offset = 0;

            ViewUtils.layout(badgeView, 0, offset);

            offset += ViewUtils.dp(20);
            ViewUtils.layout(titleView, 0, offset);

            left = (getMeasuredWidth() - ViewUtils.dp(217)) / 2;
            offset += titleView.getMeasuredHeight();
            ViewUtils.layout(rewardView, left, offset);
        }
    }
}
