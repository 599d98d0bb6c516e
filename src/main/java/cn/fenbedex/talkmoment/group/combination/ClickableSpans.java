/*
 * Three ClickableSpan types for tappable runs of text. Two open a profile card for a fixed user id
 * and differ only in text color. The third passes the tap to an OnSafeClickListener. Each one
 * turns off the underline that ClickableSpan draws by default.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.fenbedex.talkmoment.home.user.profile.FriendApi;

import unnamed.OnSafeClickListener;

public class ClickableSpans {

    public static class OrangeUserSpan extends ClickableSpan {
        private int userId;

        public OrangeUserSpan(int userId) {
            super();
            this.userId = userId;
        }

        /**
         * Runs when the span is drawn: it sets the run's text color and clears the default
         * underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFFFF7A00);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Uses the tapped view's context, so the card opens over whatever screen hosts the
            // text.
            FriendApi.showProfileCard(widget.getContext(), userId);
        }
    }

    public static class BlueUserSpan extends ClickableSpan {
        private int userId;

        public BlueUserSpan(int userId) {
            super();
            this.userId = userId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFF6182AC);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            FriendApi.showProfileCard(widget.getContext(), userId);
        }
    }

    public static class CallbackSpan extends ClickableSpan {
        public CallbackSpan(OnSafeClickListener listener) {
            super();
            this.listener = listener;
        }

        /**
         * Public and read at click time, so it can be replaced or cleared after construction; a
         * null listener makes taps do nothing.
         */
        public OnSafeClickListener listener;

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFF424242);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onSafeClick(widget);
            }
        }
    }
}
