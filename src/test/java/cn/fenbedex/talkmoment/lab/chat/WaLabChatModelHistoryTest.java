/*
 * Checks that lab chat messages survive a new database instance. The test inserts three messages
 * across two rooms, then inserts a duplicate of one and updates another's state. It then clears
 * SqliteManager's singleton by reflection, reinitialises the database and queries room-1. Inserts
 * and the query finish asynchronously, so each step is followed by idleUntil, which pumps the main
 * looper until the expected value appears.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;

import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.corelib.core.sqlite.SqliteManager;
import cn.fenbedex.talkmoment.DatabaseInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lab chat history: messages the chat stores come back from queryHistory after the app restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class WaLabChatModelHistoryTest {

    @Test
    public void storedMessagesComeBackNewestFirstAfterReopen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseInitializer.initDatabase(context);

        // Times 1000 and 2000 fall in room-1. The room-2 message at 1500 lies between them, so it
        // would appear in the middle of the result if the room filter failed.
        final WaLabChatModel older = message("room-1", 1000L, 11L, "{\"text\":\"it's me\"}");
        final WaLabChatModel newer = message("room-1", 2000L, 12L, "{\"text\":\"hi\"}");
        final WaLabChatModel elsewhere = message("room-2", 1500L, 13L, "{}");
        WaLabChatModel.insertFetchAndKeepTransient(older);
        WaLabChatModel.insertFetchAndKeepTransient(newer);
        WaLabChatModel.insertFetchAndKeepTransient(elsewhere);
        // A dbId of -1 means the insert has not finished; each model receives its row id once its
        // insert completes.
        idleUntil(() -> older.getDbId() != -1 && newer.getDbId() != -1 && elsewhere.getDbId() != -1);

        // The same message arriving again takes the stored row's id instead of adding a row.
        final WaLabChatModel again = message("room-1", 1000L, 11L, "{}");
        // Room, time and message id match the older message but the data differs. The assert at
        // the end shows that the stored row keeps its original data.
        WaLabChatModel.insertFetchAndKeepTransient(again);
        idleUntil(() -> again.getDbId() != -1);
        assertEquals(older.getDbId(), again.getDbId());

        older.setState("{\"liked\":true}");
        older.update();

        // Nulls the private static sInstance field so that the next initDatabase builds a fresh
        // SqliteManager, the way a restarted app would. The field name must match the class
        // exactly or getDeclaredField throws.
        Field instance = SqliteManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DatabaseInitializer.initDatabase(context);

        final List<?>[] history = new List<?>[1];
        // With 5000L as the time argument, all stored times (1000, 1500, 2000) are smaller. The
        // expected size of 2 therefore shows that the 1500 row is left out by room.
        WaLabChatModel.queryHistory("room-1", 5000L, new ResultCallback2<List>() {
            @Override
            public void onResult(List list) {
                history[0] = list;
            }
        });
        idleUntil(() -> history[0] != null);
        assertEquals(2, history[0].size());
        WaLabChatModel first = (WaLabChatModel) history[0].get(0);
        WaLabChatModel second = (WaLabChatModel) history[0].get(1);
        // Newest first: the message at 2000 comes before the one at 1000.
        assertEquals(newer.getDbId(), first.getDbId());
        assertEquals(older.getDbId(), second.getDbId());
        assertEquals("{\"text\":\"it's me\"}", second.getData());
        assertEquals("text", second.getType());
        // The state written by update() before the reopen must be read back from the database.
        assertEquals("{\"liked\":true}", second.getState());
    }

    /**
     * Sets room, time and message id directly on the fields and gives every message the type text.
     */
    private static WaLabChatModel message(String room, long time, long messageId, String data) {
        WaLabChatModel model = new WaLabChatModel();
        model.mRoom = room;
        model.mCreateTime = time;
        model.mMessageId = messageId;
        model.setType("text");
        model.setData(data);
        return model;
    }

    /**
     * Polls at most 500 rounds of 10 ms, about 5 seconds, idling the main looper each round. It
     * then asserts the condition, so a stuck operation fails the test instead of hanging it.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
