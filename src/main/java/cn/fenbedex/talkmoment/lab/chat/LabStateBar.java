package cn.fenbedex.talkmoment.lab.chat;
// SKELETON
public class LabStateBar extends android.widget.FrameLayout {
    public LabStateBar(android.content.Context c) { super(c); }
}
