/*
 * Profile editing page: a title bar over a scrolling column of rows, each showing one value from
 * UserManager and opening an editor on tap. Text rows go through editText, and gender and birthday
 * go through a sheet or a date dialog. Each of these sends the change to UserManager and passes
 * the reply to saved, which updates the row's text only on a zero code. Career and interests open
 * other pages, and closing the career page calls refresh to reread every value. When enterFromTask
 * is set, each successful save also goes back.
 */
package cn.fenbedex.talkmoment.home.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.home.ArrowItemView;
import cn.fenbedex.talkmoment.home.TopicSelectView;
import cn.fenbedex.talkmoment.widget.ActionSheet2;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ActivityRouter;
import unnamed.InputDialog;
import unnamed.LayoutUtil;
import unnamed.OnSafeClickListener;
import unnamed.StringUtils;
import unnamed.UserManager;
import unnamed.UserProfile;

/**
 * Page "个人资料": one row each for avatar, nickname, gender, birthday, school, career, intro and
 * interests, showing the current value; a tap edits it. Opened from a task, the page closes after
 * the first change saved.
 */
public class ProfileEditView extends ViewGroup {

    protected final TitleBar2 titleBar;
    private final ScrollView scrollView;
    private final ImageView avatarView;
    private final TextView nicknameValue;
    private final TextView genderValue;
    private final TextView schoolValue;
    private final TextView careerValue;
    private final TextView introValue;
    private final TextView birthdayValue;
    /**
     * Read by each saved callback when its reply arrives, so setting it after construction still
     * takes effect.
     */
    private boolean enterFromTask;

    public ProfileEditView(Context context) {
        super(context);
        setBackgroundColor(0xfff1f3f5);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("个人资料");
        addView(titleBar);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(context);
        scrollView.addView(rows);
        addView(scrollView);

        // The avatar image is 40dp square; refresh loads it at this size with half of it as the
        // corner radius, which makes it a circle.
        int avatarSize = LayoutUtil.dp(40);
        avatarView = new ImageView(context);
        avatarView.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        addRow(rows, "头像", avatarView, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The host context must be an Activity, since the picture request is started
                // through it; the same constant serves as both the type extra and the request
                // code.
                Intent intent = new Intent(getContext(), WaPictureSelectActivity.class);
                intent.putExtra("type", WaPictureSelectActivity.REQUEST_AVATAR);
                ((Activity) getContext()).startActivityForResult(intent, WaPictureSelectActivity.REQUEST_AVATAR);
            }
        });

        nicknameValue = valueView();
        addRow(rows, "昵称", nicknameValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                editText("修改昵称", nicknameValue, new TextSaver() {
                    @Override
                    public void save(String text, ResultCallback2<Integer> callback) {
                        UserManager.getInstance().changeNickname(text, callback);
                    }
                });
            }
        });

        genderValue = valueView();
        addRow(rows, "性别", genderValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ActionSheet2 sheet = new ActionSheet2(getContext());
                sheet.setList(new String[]{"男", "女"});
                sheet.setSelectListener(new ActionSheet2.PopupSelectListener() {
                    @Override
                    public void onSelect(int index, final String value) {
                        // The sheet's index is zero-based while the code sent is one-based:
                        // picking 男 (index 0) sends "1" and 女 sends "2". The row then shows the
                        // picked label.
                        UserManager.getInstance().changeGender(String.valueOf(index + 1), saved(new Runnable() {
                            @Override
                            public void run() {
                                genderValue.setText(value);
                            }
                        }));
                    }
                });
                sheet.show();
            }
        });

        birthdayValue = valueView();
        addRow(rows, "生日", birthdayValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The dialog opens on today's month and day, 18 years back.
                Calendar now = Calendar.getInstance();
                new DatePickerDialog(getContext(), (picker, year, month, day) -> {
                    final Calendar date = Calendar.getInstance();
                    // Hour, minute and second are set to zero before the time in milliseconds is
                    // saved; the month from the picker is already zero-based as Calendar expects,
                    // and dayText adds one back for display.
                    date.set(year, month, day, 0, 0, 0);
                    UserManager.getInstance().changeBirthday(date.getTimeInMillis(), saved(new Runnable() {
                        @Override
                        public void run() {
                            birthdayValue.setText(dayText(date));
                        }
                    }));
                }, now.get(Calendar.YEAR) - 18, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        schoolValue = valueView();
        addRow(rows, "学校", schoolValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                editText("修改学校", schoolValue, new TextSaver() {
                    @Override
                    public void save(String text, ResultCallback2<Integer> callback) {
                        UserManager.getInstance().changeSchool(text, callback);
                    }
                });
            }
        });

        careerValue = valueView();
        addRow(rows, "职业", careerValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // No save callback updates the career row here; instead, refresh rereads all
                // values from UserManager when the pushed picker closes.
                AppController.getInstance().pushView(new WaOccupationPickView(getContext()), new ActivityRouter.OnCloseListener() {
                    @Override
                    public void onClose() {
                        super.onClose();
                        refresh();
                    }
                });
            }
        });

        introValue = valueView();
        addRow(rows, "简介", introValue, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                editText("修改简介", introValue, new TextSaver() {
                    @Override
                    public void save(String text, ResultCallback2<Integer> callback) {
                        UserManager.getInstance().changeDescription(text, callback);
                    }
                });
            }
        });

        // The interests row has no value view, so addRow leaves its add-on empty, and nothing here
        // refreshes after that page closes.
        addRow(rows, "兴趣", null, new OnSafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AppController.getInstance().pushView(new TopicSelectView(getContext()));
            }
        });

        // Fills every row once at construction; later updates come from save callbacks or from the
        // career page closing.
        refresh();
    }

    /** Opened from the task centre: the page closes once a change is saved. */
    public void setEnterFromTask(boolean enterFromTask) {
        this.enterFromTask = enterFromTask;
    }

    /** The day as the birthday row shows it, e.g. 1990-5-1. */
    private static String dayText(Calendar date) {
        // Calendar months run from 0 to 11, hence the +1; month and day are not zero-padded.
        return date.get(Calendar.YEAR) + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DAY_OF_MONTH);
    }

    /** Shows the user's current values. */
    private void refresh() {
        // The avatar is loaded before the null check, so it is shown even when no profile is
        // cached; a null profile leaves the text rows unchanged.
        UserProfile profile = UserManager.getInstance().getUserInfo();
        int avatarSize = LayoutUtil.dp(40);
        LayoutUtil.loadRoundImage(avatarView, UserManager.getInstance().getAvatarUrlForDisplay(), avatarSize, avatarSize, avatarSize / 2);
        if (profile == null) {
            return;
        }
        nicknameValue.setText(profile.getNickname());
        genderValue.setText(profile.getGender());
        // Zero stands for no birthday set and leaves the row's text as it was.
        if (profile.getBirthday() != 0) {
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(profile.getBirthday());
            birthdayValue.setText(dayText(date));
        }
        schoolValue.setText(profile.getSchool());
        // A profile without a career shows an empty row.
        careerValue.setText(profile.getCareer() == null ? "" : profile.getCareer().getName());
        introValue.setText(profile.getDescription());
    }

    /**
     * One save call per text field: editText hands it the trimmed text together with a callback
     * built by saved.
     */
    private interface TextSaver {
        void save(String text, ResultCallback2<Integer> callback);
    }

    /**
     * Opens an input dialog prefilled with the row's current text. On confirm, blank input is
     * refused with a toast and the dialog stays open; otherwise the dialog closes first and the
     * save runs, and the row shows the new text only after a zero reply.
     */
    private void editText(String title, final TextView valueView, final TextSaver saver) {
        final InputDialog dialog = AppController.getInstance().showInputDialog(getContext(),
                valueView.getText().toString(), title, null);
        dialog.getActionButton().setOnClickListener(new OnSafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // A null dialog text is treated as empty, and trimming means a value made only of
                // spaces is refused as well.
                final String text = dialog.getText() == null ? "" : dialog.getText().trim();
                if (text.isEmpty()) {
                    StringUtils.showToast(getContext(), "不能为空");
                    return;
                }
                dialog.dismiss();
                saver.save(text, saved(new Runnable() {
                    @Override
                    public void run() {
                        valueView.setText(text);
                    }
                }));
            }
        });
    }

    /** The reply of a save: 0 runs the update (and closes a page opened from a task). */
    private ResultCallback2<Integer> saved(final Runnable update) {
        return new ResultCallback2<Integer>() {
            @Override
            public void onResult(Integer code) {
                // A null code counts as failure, like any non-zero code, and the row keeps its old
                // text; null is checked first so that unboxing for the comparison cannot throw.
                if (code == null || code != 0) {
                    StringUtils.showToast(getContext(), "保存失败，请稍后重试");
                    return;
                }
                update.run();
                StringUtils.showToast(getContext(), "保存成功");
                // goBack runs after the row update and the toast, so a page opened from a task
                // closes on the first save that succeeds.
                if (enterFromTask) {
                    AppController.getInstance().goBack();
                }
            }
        };
    }

    /**
     * Value text for a row: grey, single line, right-aligned within a fixed 200dp width and
     * wrap-content height (-2).
     */
    private TextView valueView() {
        TextView value = new TextView(getContext());
        value.setTextSize(14);
        value.setTextColor(0xffa6a6a6);
        value.setSingleLine();
        value.setLayoutParams(new LinearLayout.LayoutParams(LayoutUtil.dp(200), -2));
        value.setGravity(android.view.Gravity.RIGHT);
        return value;
    }

    /**
     * Adds a row with the given label. A non-null value is shown as the row's add-on, and the row
     * spans the full width (-1).
     */
    private void addRow(LinearLayout rows, String name, View value, View.OnClickListener listener) {
        ArrowItemView row = new ArrowItemView(getContext(), name);
        if (value != null) {
            row.setAddOn(value);
        }
        row.setOnClickListener(listener);
        rows.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        LayoutUtil.measure(titleBar, width, 0);
        // The title bar takes its own height and the scroll view gets exactly the rest, so the
        // rows scroll inside it below the title bar.
        LayoutUtil.measureExactly(scrollView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(titleBar, 0, 0);
        LayoutUtil.layout(scrollView, 0, titleBar.getBottom());
    }
}
