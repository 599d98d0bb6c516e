package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.ui.BaseRootLayout;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.home.PageStack;

/**
 * The main activity's content: the home group with its drawer (FansGroupMenuView), the page stack
 * above it and the overlay layer on top, which AppController fills with dialogs and panels. Views
 * to be captured for sharing are laid out in a hidden holder under the main view.
 */
public class HomeView extends BaseRootLayout implements AppController.Host {

    private final ScrollView hiddenHolder;
    private final FansGroupMenuView mainView;
    private final PageStack pageStack;
    private final FrameLayout overlayLayer;

    public HomeView(Activity activity) {
        super(activity, SystemBarUtils.canTranslucentStatus());

        // A scroll view lets its content take its full height, however long the capture is.
        hiddenHolder = new ScrollView(activity);
        hiddenHolder.setVisibility(INVISIBLE);
        addView(hiddenHolder);

        mainView = new FansGroupMenuView(activity);
        addView(mainView);

        pageStack = new PageStack(activity);
        addView(pageStack);

        overlayLayer = new FrameLayout(activity);
        addView(overlayLayer);

        AppController.getInstance().setHost(this);
    }

    @Override
    public FansGroupMenuView getMainView() {
        return mainView;
    }

    @Override
    public PageStack getPageStack() {
        return pageStack;
    }

    @Override
    public FrameLayout getOverlayLayer() {
        return overlayLayer;
    }

    @Override
    public void refresh() {
        mainView.refresh();
    }

    public void onShow() {
        mainView.onShow();
    }

    public void onHide() {
        mainView.onHide();
    }

    /** Back inside the page stack, for pages the controller leaves to it. */
    public boolean handleBack() {
        return pageStack.goBack();
    }

    /** Back on the home view itself: the drawer closes. */
    public boolean handleHomeBack() {
        return mainView.closeDrawer();
    }

    /** Dark status bar icons (for a light page over the home view) or light ones. */
    @Override
    public void setIphoneStatusBarDark(boolean dark) {
        int flags = getSystemUiVisibility();
        setSystemUiVisibility(dark ? flags | SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Lays the view out unseen, replacing the previous one. */
    @Override
    public void setHideViewContent(View view) {
        hiddenHolder.removeAllViews();
        if (view != null) {
            hiddenHolder.addView(view);
        }
    }
}
