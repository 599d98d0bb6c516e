package unnamed;

/**
 * A {@link WorkHandler} under the name SessionController uses.
 */
public class TaskDispatcher extends WorkHandler {

    public TaskDispatcher(String name) {
        super(name);
    }
}
