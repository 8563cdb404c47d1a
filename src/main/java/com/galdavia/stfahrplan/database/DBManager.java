package com.galdavia.stfahrplan.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

public class DBManager extends SQLiteOpenHelper {

	private final static String DB_NAME = "stfahrplan.db";
	/**
	 * Raising this needs one asset script per version step, named as onUpgrade builds them.
	 */
	private final static int DB_VERSION = 13;
	@SuppressLint("StaticFieldLeak")
	private static DBManager instance;
	private Context context;

	public DBManager(Context ctx) {

		super(ctx, DB_NAME, null, DB_VERSION);
		context = ctx;
	}


	public static DBManager getInstance(Context context) {

		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {

		executeScript(db, "stfahrplan.sql");
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		while (oldVersion < newVersion) {
			// Runs one script per version, in order; 11 to 13 runs upgrade11to12.sql, then
			// upgrade12to13.sql. The post-increment yields both numbers in one expression.
			String filename = "upgrade" + (oldVersion++) + "to" + oldVersion + ".sql";
			executeScript(db, filename);
		}
	}


	/**
	 * Each line of the asset goes to execSQL alone, so every statement must fit on one line. All
	 * lines run in one transaction, which commits only if every line succeeds and the file is read
	 * to the end. A script that can't be read throws, so onCreate or onUpgrade fails and the
	 * database version is not raised.
	 */
	private void executeScript(SQLiteDatabase db, String name) {

		InputStream in = null;
		BufferedReader reader = null;
		InputStreamReader inStreamReader = null;
		String line;

		try {
			db.beginTransaction();
			in = context.getAssets().open(name);
			inStreamReader = new InputStreamReader(in, StandardCharsets.UTF_8);
			reader = new BufferedReader(inStreamReader);
			line = reader.readLine();

			while (line != null) {
				db.execSQL(line);
				line = reader.readLine();
			}
			db.setTransactionSuccessful();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new SQLException("Cannot read " + name, e);
		}
		finally {
			db.endTransaction();
			// Closing the reader also closes the stream reader and the asset stream below it.
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Copies the database file to Backup_stfahrplan.db in the public "stfahrplan_Data" folder. A
	 * freshly created folder holds no old backup; otherwise any existing backup is deleted first.
	 */
	public void backupDB() {

		try {

			File dataDirectory = Environment.getDataDirectory();
			File backupFolder = Environment.getExternalStoragePublicDirectory("stfahrplan_Data");

			File currentDB = new File(dataDirectory, "/data/com.galdavia.stfahrplan/databases/" + DB_NAME);
			File backupDB = new File(backupFolder, "Backup_" + DB_NAME);

			if (backupFolder.mkdirs()) {
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
			}
			else {

				if (backupDB.exists()) {
					backupDB.delete();
				}

				FileChannel in = new FileInputStream(currentDB).getChannel();
				FileChannel out = new FileOutputStream(backupDB).getChannel();
				out.transferFrom(in, 0, in.size());
				in.close();
				out.close();
			}
		}
		catch (IOException e) {
			Log.w("ExternalStorage", "Error writing ", e);
		}
	}

}
