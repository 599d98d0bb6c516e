package unnamed;

import java.util.ArrayList;

/**
 * A topic of the interest picker: a root with its sub topics, or one sub topic (subItem), which
 * is what a user follows.
 */
public class TopicItem extends TagModel {
    public String title;
    public String text;
    public int accentColor;
    public boolean selected;
    public boolean subItem;
    public ArrayList<TopicItem> subTopics = new ArrayList<>();

    public TopicItem() {
    }

    public TopicItem(long id) {
        this.id = id;
    }
}
