/*
 * Registers one SQLite database config with SqliteManager and then initializes the manager. The
 * config is named talkmoment.db, has version 18 and holds five model tables. registerTables runs
 * before init, so the config is already added when the manager is initialized.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;

import cn.fenbedex.corelib.core.ContextHolder;
import cn.fenbedex.corelib.core.sqlite.DatabaseCallback;
import cn.fenbedex.corelib.core.sqlite.DatabaseConfig;
import cn.fenbedex.corelib.core.sqlite.SqliteManager;
import cn.fenbedex.talkmoment.card_feature.flow.WaTopicFlowModel;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.framework.media.WaMediaDataEntity;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.topic.WaHotTopicModel;

public class DatabaseInitializer extends ContextHolder {


	public static void initDatabase(Context context) {
		registerTables();

		SqliteManager.getInstance().init(context);
	}

	private static void registerTables() {
		AppDatabase database = new AppDatabase();

		SqliteManager.getInstance().addDatabase(database);
	}

	public static class AppDatabase extends DatabaseConfig {

		public AppDatabase() {
			// addTables runs inside the constructor, so the table list is complete before
			// registerTables hands the config to SqliteManager.
			super("talkmoment.db", 18);

			setCallback(new DatabaseCallback() {
				@Override
				public void invoke() {
				}
			});

			addTables();
		}

		private void addTables() {
			addTable(WaLabChatModel.bindTable());

			addTable(WaMediaDataEntity.bindTable());

			addTable(WaTalkModel.bindTable());

			addTable(WaHotTopicModel.bindTable());

			addTable(WaTopicFlowModel.bindTable());
		}

	}

}
