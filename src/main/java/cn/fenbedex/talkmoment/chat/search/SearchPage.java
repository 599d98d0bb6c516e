/*
 * Builds a search page with a search bar, a cancel button to the bar's right, and a results view
 * filling the height below them. Each text change stores the trimmed keyword and reposts one
 * delayed task, so search runs only for the last edit after 300 ms of quiet. The default results
 * view is a FansGroupLayout in the given mode. The first non-empty keyword creates a
 * FansGroupSearchList, sets it as the layout's provider and reloads it. Later keywords go to that
 * same list. Subclasses can replace createResults and search, which share groupLayout.
 */
package cn.fenbedex.talkmoment.chat.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupLayout;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupSearchList;

import unnamed.LayoutUtil;

/**
 * The search page: a search field with a cancel button over the results. It searches groups by
 * keyword, 300 ms after the typing stops; a tapped group opens. Subclasses search other things
 * (createResults and search).
 */
public class SearchPage extends FrameLayout {

    protected final SearchBarView searchBar;
    private final TextView cancelButton;
    private final View results;
    /**
     * Bound to the main looper, so search runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int mode;
    private final FansGroupModel group;
    private FansGroupLayout groupLayout;
    private FansGroupSearchList groupSearch;
    /**
     * The latest trimmed text. searchTask reads it when it fires, not when it is posted.
     */
    private String pendingKeyword = "";

    /**
     * Kept as one instance so removeCallbacks can cancel the post made by the previous keystroke.
     */
    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            search(pendingKeyword);
        }
    };

    /** focusInput: the cursor goes into the field at once. */
    public SearchPage(Context context, boolean focusInput) {
        // Mode 0 with no group gives plain results.
        this(context, focusInput, 0, null);
    }

    /**
     * mode as FansGroupLayout takes it: 0 plain results, 1 or 2 results that group can ask to
     * relate to (as child, or as parent).
     */
    protected SearchPage(Context context, boolean focusInput, int mode, FansGroupModel group) {
        super(context);
        // mode and group must be set before createResults runs below, because it reads them.
        this.mode = mode;
        this.group = group;
        setBackgroundColor(0xFFFFFFFF);

        searchBar = new SearchBarView(context);
        searchBar.setHint("搜索圈子");
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // "  ab " becomes "ab". Text made only of spaces becomes empty, which clears the
                // results.
                pendingKeyword = s.toString().trim();
                handler.removeCallbacks(searchTask);
                // Typing a, ab and abc quickly runs only search("abc"), 300 ms after the last key.
                handler.postDelayed(searchTask, 300);
            }
        });
        addView(searchBar);

        cancelButton = new TextView(context);
        cancelButton.setText("取消");
        cancelButton.setTextSize(15);
        cancelButton.setTextColor(0xFF3D8AF7);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // page.
                AppController.getInstance().hideSoftInput();
                AppController.getInstance().goBack();
            }
        });
        addView(cancelButton);

        // Called from the constructor, so an override runs before the subclass's own field
        // initializers. It can rely only on what SearchPage has already set.
        results = createResults(context);
        addView(results);

        if (focusInput) {
            searchBar.focus();
        }
    }

    /** The view the results show in. */
    protected View createResults(Context context) {
        groupLayout = new FansGroupLayout(context, null, mode, group);
        groupLayout.initLoadMore();
        return groupLayout;
    }

    /** Shows what matches keyword; an empty keyword clears the results. */
    protected void search(String keyword) {
        // Clearing comes first, so an empty keyword leaves an empty list.
        groupLayout.clearAll();
        if (keyword.isEmpty()) {
            return;
        }
        groupLayout.setGroupName(keyword);
        // The search list is created once and reused for every later keyword.
        if (groupSearch == null) {
            groupSearch = new FansGroupSearchList(keyword);
            groupLayout.setProvider(groupSearch);
            groupSearch.reload();
        } else {
            groupSearch.setKeyword(keyword);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending search so it does not run after the page has left the window.
        handler.removeCallbacks(searchTask);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int cancelWidth = LayoutUtil.dp(56);
        // The bar takes the width left after the 56 dp cancel button. Its height is UNSPECIFIED
        // because the bar sets its own height.
        searchBar.measure(MeasureSpec.makeMeasureSpec(width - cancelWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int barHeight = searchBar.getMeasuredHeight();
        // Excluding the inset gives the button the same band as the field; onLayout places it at
        // the inset.
        LayoutUtil.measureExactly(cancelButton, cancelWidth, barHeight - LayoutUtil.getTopInset());
        // The results take the rest of the height; for example, a height of 1000 with a 200 bar
        // leaves 800.
        LayoutUtil.measureExactly(results, width, Math.max(0, height - barHeight));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LayoutUtil.layout(searchBar, 0, 0);
        LayoutUtil.layout(cancelButton, searchBar.getMeasuredWidth(), LayoutUtil.getTopInset());
        LayoutUtil.layout(results, 0, searchBar.getMeasuredHeight());
    }
}
