package unnamed;

import java.util.Observable;

/**
 * Tells its observers of each update time it is given.
 */
public class UpdateObservable extends Observable {

    public void notifyUpdate(long time) {
        setChanged();
        notifyObservers(time);
    }
}
