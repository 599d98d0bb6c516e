/*
 * Delivers queued session responses, one at a time, to a registered ResponseListener on the thread
 * that runs it. The run loop takes an item from the blocking queue and keeps it only if its
 * session is the same object as the current request. It then hands the item's body to the listener
 * and waits on a shared lock until setSession notifies it. A reply whose parsed messages carry
 * text of two or more characters, or an answer card, sets the stopped flag. That flag pauses
 * taking until setRequest or resume clears it.
 */
package unnamed;

import cn.fenbedex.talkmoment.chat.ChatCard;
import cn.fenbedex.talkmoment.chat.ChatMessage;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public class MessageConsumer implements Runnable {
    /**
     * Read by the run loop and written by other threads, so it is volatile; while it is true, the
     * loop keeps re-checking it without taking from the queue.
     */
    private volatile boolean stopped = false;

    private volatile ChatMessage request;
    private Object lock;
    private ResponseListener session;
    private BlockingQueue queue;

    public MessageConsumer(BlockingQueue queue) {
        this.queue = queue;
        lock = new Object();
    }

    @Override
    public void run() {
        while (true) {
            if (stopped) {
                continue;
            }
            Object sessionObj;
            try {
                SessionController.logSession("consumer start start take " + Thread.currentThread().getName());
                sessionObj = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            synchronized (lock) {
                try {
                    CounterObservable.getInstance().setCount(queue.size());
                    SessionController.logSession("consumer start start take done ");

                    if (session == null) {
                        SessionController.logSession("call back == null1");

                        // Blocks until setSession assigns a listener and calls notify; setSession
                        // returns without notifying while stopped is true.
                        lock.wait();
                    }

                    // This is a reference comparison: a response counts only if it was made for
                    // the exact ChatMessage last passed to setRequest, and any other item is
                    // dropped after a 100 ms wait.
                    if (((SessionResponse) sessionObj).session == request) {
                        String text = ((SessionResponse) sessionObj).responseBody;
                        session.onResponse(text);
                        List<ChatMessage> sessions = ChatSessionLoader.parseSessions(text);
                        boolean shouldStop = false;

                        // Stop consuming once a reply carries a sub-topic or an answer card.
                        for (ChatMessage session : sessions) {
                            // For example, a message whose text is "ok" (length 2) stops
                            // consumption, while null or one-character text does not.
                            if (session.text != null && session.text.length() >= 2) {
                                shouldStop = true;
                            }

                            if (session.cards != null) {
                                for (ChatCard card : session.cards) {
                                    if (card.getType().equals("answer")) {
                                        shouldStop = true;
                                    }
                                }
                            }

                        }

                        if (shouldStop) {
                            stopped = true;
                            SessionController.logSession("dev ++ consumer stop by subroottopic");
                        }

                        // Releases the lock until the next notify from setSession, so each
                        // delivered response needs a fresh setSession call before the next item is
                        // taken.
                        lock.wait();
                    } else {
                        SessionController.logSession("dev is not current request");

                        lock.wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void setRequest(ChatMessage request) {
        this.request = request;
        stopped = false;
    }

    public void resume() {
        stopped = false;
    }

    public void setSession(ResponseListener callback) {
        SessionController.logSession("dev +++ get session");

        if (stopped) {
            return;
        }

        synchronized (lock) {
            SessionController.logSession("dev +++ real get session");

            this.session = callback;
            lock.notify();
        }
    }
}
