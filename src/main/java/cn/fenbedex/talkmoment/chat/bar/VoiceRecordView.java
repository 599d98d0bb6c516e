package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The strip over the chat bar's input while a voice message plays back or records; a tap closes
 * it.
 */
public class VoiceRecordView extends TextView {

    public VoiceRecordView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(14);
        setTextColor(0xFF424242);
        setBackgroundColor(0xFFF2F2F2);
        setText("语音中，点击收起");
    }
}
