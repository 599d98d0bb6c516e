/*
 * Full-size white page that holds one BasicView in FORGOT_PWD mode. LoginView opens it through
 * PageManager when its forgot-password link is tapped.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

public class ForgotPasswordView extends ViewGroup{

    private BasicView content;

    public ForgotPasswordView(Context context) {
        super(context);

        this.setBackgroundColor(0xFFFFFFFF);

        content = new BasicView(context, BasicView.ViewType.FORGOT_PWD);
        addView(content);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The child is measured against the full width and height that the parent offers, which is
        // the same size this page reports for itself.
        ViewUtils.measure(content, widthSize, heightSize);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtils.layout(content,0, 0);
    }
}
