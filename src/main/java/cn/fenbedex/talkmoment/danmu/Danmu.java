package cn.fenbedex.talkmoment.danmu;

import java.util.ArrayList;

/**
 * A bullet comment on a post: its text, colours and style, and where it shows. A corner danmu
 * shows in the post's corner instead of at a position.
 */
public class Danmu {
    public int did;
    public int uid;
    public long createdAt;
    public int legoId;
    public String text;
    public int foreground;
    public int background;
    public int bubble;
    public int animation;
    public ArrayList<DanmuPosition> positions = new ArrayList<>();
    /** Set for danmus that show in the post's corner. */
    public boolean corner;
}
