package cn.fenbedex.talkmoment.card_feature.task;

import cn.fenbedex.talkmoment.WaApplication;

import unnamed.PrefBoolean;
import unnamed.UserManager;

/**
 * The task state the client keeps itself: whether the user drew the lottery from the task centre
 * (kept per user).
 */
public class TaskManager {

    private static final TaskManager instance = new TaskManager();

    public static TaskManager getInstance() {
        return instance;
    }

    public void setDrawTaskDone(boolean done) {
        new PrefBoolean(WaApplication.appContext, "draw_task_done_" + UserManager.getInstance().getUserId(), 3, false)
                .set(done);
    }
}
