package unnamed;

import java.util.Observable;

public class ObservableLong extends Observable {
    private long l = 0L;

    /**
     * Observers are notified with argument 0, and only when the value actually changes.
     */
    public void setValue(long l) {
        boolean changed = l != this.l;
        this.l = l;
        if (changed) {
            setChanged();
            notifyObservers(Integer.valueOf(0));
        }
    }

    public long getValue() {
        return l;
    }
}
