/*
 * Android storage back end for the configuration manager: metadata lives in an SQLite database,
 * configuration files in the app's private "config" directory, and bundled defaults in the app
 * assets. Listing first merges a default chosen by the device language, then reads every metadata
 * row. If no rows exist, it asks the database helper to reset the tables. Each database method
 * opens its own helper and connection and closes them before returning, so no connection is shared
 * between calls. Committing only broadcasts a reload-config intent.
 */
package com.teltavio.jarvis.home.common.config.android;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.teltavio.jarvis.home.common.config.ConfigManager;
import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.database.ConfigDatabaseHelper;
import com.teltavio.jarvis.home.common.database.ConfigMetaDataDao;
import com.teltavio.jarvis.home.common.feedback.FileLogger;
import com.teltavio.jarvis.home.common.feedback.TextUtil;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AndroidConfigFileManager extends ConfigManager {
	private static String LOG_TAG = "AndroidConfigFileManager";
	
	private Context context;

	private FileLogger logger;

	public AndroidConfigFileManager(Context context) {
		this.context = context;

		logger = new FileLogger(context, LOG_TAG);
	}

	@Override
	public List<ConfigMetaData> listAll() {
		PreferenceManager.getDefaultSharedPreferences(context);
		
		// The language test is a substring match on the locale string, so "fr_FR" and "fr_CA" both
		// pick the French asset, and every other locale falls back to English.
		String lang = Locale.getDefault().toString();
		
		try {
			if (lang.contains("fr")) {
				saveOrMerge(TextUtil.readStream(openAsset(
						"start" + File.separator + "fr" + File.separator + "Majordome (Gentil) 2.0.233.jarvis")), false, true);
			} else {
				saveOrMerge(TextUtil.readStream(
						openAsset("start" + File.separator + "en" + File.separator + "Butler (Kind) 2.0.113.jarvis")), false, true);
			}
		} catch (Exception e) {
			// A missing or unreadable default asset is only logged, so the stored metadata is
			// still returned.
			logger.log(FileLogger.Level.ERROR, "Error while loading default config", e);
		}

		return readAllMetaData();
	}

	@Override
	protected InputStream openAsset(String name) throws IOException {
		return context.getAssets().open("defaultConfig" + File.separator + name);
	}

	@Override
	protected List<ConfigMetaData> readAllMetaData() {
		List<ConfigMetaData> result = new LinkedList<ConfigMetaData>();
		try {
			ConfigDatabaseHelper helper = new ConfigDatabaseHelper(context);
			SQLiteDatabase db = helper.openDatabase();
			try {
				ConfigMetaDataDao dao = new ConfigMetaDataDao();
				result = dao.findAll(db);
				// An empty table triggers a reset through the helper, which is given this manager,
				// and then the rows are read again.
				if (result.isEmpty()) {
					helper.resetTables(db, this);
					result = dao.findAll(db);
				}
			} finally {
				db.close();
			}
			helper.close();
		} catch (Exception e) {
			// On failure the list read so far is returned, which is the initial empty list if the
			// first read failed.
			new FileLogger(context, "ConfigFileManager").log(FileLogger.Level.ERROR, "Pb when loading config meta datas",
					e);
		}
		return result;
	}

	@Override
	protected void addMetaData(ConfigMetaData metaData) {
		ConfigDatabaseHelper helper = new ConfigDatabaseHelper(context);
		SQLiteDatabase db = helper.openDatabase();
		ConfigMetaDataDao dao = new ConfigMetaDataDao();
		try {
			dao.insert(db, metaData);
		} finally {
			db.close();
		}
		helper.close();
	}

	@Override
	public ConfigMetaData findMetaData(int id) {
		ConfigDatabaseHelper helper = new ConfigDatabaseHelper(context);
		SQLiteDatabase db = helper.openDatabase();
		ConfigMetaData result;
		try {
			ConfigMetaDataDao dao = new ConfigMetaDataDao();
			result = dao.findById(db, id);
		} finally {
			db.close();
		}
		helper.close();
		
		return result;
	}

	@Override
	protected File getConfigDir() {
		return context.getDir("config", Context.MODE_PRIVATE);
	}
	
	@Override
	public File getStoragePath() {
		return context.getCacheDir();
	}

	@Override
	protected void removeMetaData(int idConf) {
		ConfigDatabaseHelper helper = new ConfigDatabaseHelper(context);
		SQLiteDatabase db = helper.openDatabase();
		try {
			ConfigMetaDataDao dao = new ConfigMetaDataDao();
			dao.delete(db, idConf);
		} finally {
			db.close();
		}
		helper.close();
	}

	@Override
	protected void persistMetaData(ConfigMetaData metaData) {
		ConfigDatabaseHelper helper = new ConfigDatabaseHelper(context);
		SQLiteDatabase db = helper.openDatabase();
		try {
			ConfigMetaDataDao dao = new ConfigMetaDataDao();
			dao.update(db, metaData);
		} finally {
			db.close();
		}
		helper.close();
	}

	@Override
	public void commit() {
		// Sends the reload action as a broadcast; nothing is saved here.
		context.sendBroadcast(new Intent(JarvisControlerService.REQUEST_RELOAD_CONFIG));
	}
}
