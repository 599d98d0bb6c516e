package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layer over the whole of the view it is added to, for voice recording; the owner sizes it to
 * itself when its own size changes.
 */
public class VoiceRecordOverlay extends FrameLayout {

    public VoiceRecordOverlay(Context context) {
        super(context);
        setBackgroundColor(0x33000000);
    }

    /** Adds the layer to container, sized and placed to cover it. */
    protected void attachTo(ViewGroup container) {
        container.addView(this);
        measure(MeasureSpec.makeMeasureSpec(container.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(container.getHeight(), MeasureSpec.EXACTLY));
        layout(0, 0, container.getWidth(), container.getHeight());
    }
}
