package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * The callbacks that follow a page or view through the page layer (PageStack and the controller
 * that pushes views). Every callback type the callers name is a {@link Route}: the page layer
 * drives a route through onAttach, onDetach, canGoBack/goBack and interceptTouch, and each of those
 * hands on to the names the callers override, one after the other, so an override of any one
 * name receives the event.
 */
public class ActivityRouter {

    public static class Route {

        /** The page was added to the stack. */
        public void onAttach() {
            onAttached();
        }

        public void onAttached() {
            onEnter();
        }

        public void onEnter() {
            onPageOpened();
        }

        public void onPageOpened() {
        }

        /** The page left the stack. */
        public void onDetach() {
            onRemoved();
        }

        public void onRemoved() {
            onClose();
        }

        public void onClose() {
            onFinish();
        }

        public void onFinish() {
            onDismiss();
        }

        public void onDismiss() {
            onPageClosed();
        }

        public void onPageClosed() {
            onPop();
        }

        public void onPop() {
            onDone();
        }

        public void onDone() {
            onDestroy();
        }

        public void onDestroy() {
            onRelease();
        }

        public void onRelease() {
        }

        /** True when the route handles back itself instead of letting the page close. */
        public boolean canGoBack() {
            return interceptBack();
        }

        public boolean interceptBack() {
            return blocksBack();
        }

        public boolean blocksBack() {
            return onBackPressed();
        }

        public boolean onBackPressed() {
            return false;
        }

        /** Called instead of closing the page when {@link #canGoBack()} is true. */
        public void goBack() {
            onBack();
        }

        /** Back handling of a route that keeps its page; the page stays as it is by default. */
        public void onBack() {
        }

        /** Offers a touch on the page to the route; true means the route consumed it. */
        public boolean interceptTouch(boolean start, MotionEvent event, View topView) {
            return dispatchTouch(start, event, topView);
        }

        public boolean dispatchTouch(boolean start, MotionEvent event, View topView) {
            return onInterceptTouch(start, event, topView);
        }

        public boolean onInterceptTouch(boolean start, MotionEvent event, View topView) {
            return onTouch(start, event, topView);
        }

        public boolean onTouch(boolean start, MotionEvent event, View topView) {
            return false;
        }

        /** True when the page layer should keep touches inside this page. */
        public boolean shouldConsume() {
            return false;
        }

        /** True when a swipe to the right may close the page. */
        public boolean isSwipeBackEnabled() {
            return true;
        }

        /** True when the pages below stay visible under this one. */
        public boolean isTransparent() {
            return false;
        }
    }

    public static class Callback extends Route {
    }

    public static class SimpleCallback extends Callback {
    }

    public static class PageCallback extends Callback {
    }

    public static class Listener extends Route {

        @Override
        public void onPageOpened() {
            onShow();
        }

        /** The page came into sight. */
        public void onShow() {
        }

        @Override
        public boolean blocksBack() {
            return onInterceptBack();
        }

        public boolean onInterceptBack() {
            return onBackPressed();
        }
    }

    public static class OnCloseListener extends Route {
    }

    public static class OnPopListener extends Route {
    }

    public static class Options extends Route {
    }

    public static class Transition extends Route {
    }

    public static class DefaultTransition extends Transition {
    }

    public static class FeatureCallback extends Route {

        /** The feature's view came into sight. */
        public void onShow() {
        }

        /** The feature's view went out of sight. */
        public void onHide() {
        }
    }

    public static class SimpleFeatureCallback extends FeatureCallback {
    }

    public static class TouchListener extends Route {
    }

    public static class SimpleTouchListener extends TouchListener {
    }

    /** Told when a page session that a manager opened has ended. */
    public interface SessionListener {
        void onSessionEnd();
    }
}
