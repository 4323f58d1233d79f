/*
 * Wraps one SQLite file and one table per subclass: each subclass names its table and creation
 * SQL, while the shared code opens the file in the constructor and reads, inserts, updates,
 * deletes and counts rows of that table. Six subclasses share user_db.sqlite at version 4, and
 * opening it through any of them creates or upgrades all six tables, using throwaway helper
 * instances built only to supply their SQL. Other files open at version 1, and copyMainDatabase
 * fills main.sqlite from the assets. After closeDatabase, data calls need open first.
 */
package com.beldario.cityguides1055.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {

	String tag = "DbManager";

	/**
	 * Null until the constructor opens the file, after closeDatabase, and for the SQL-only helpers
	 * made by userDbHelpers; ensureTable, isOpen and the transaction methods check it, the data
	 * methods expect it set.
	 */
	SQLiteDatabase database = null;
	Context context;
	String dbName = "";

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	// set while onCreate makes the user_db.sqlite helpers only to read their SQL; they open nothing
	private static final ThreadLocal<Boolean> sqlOnly = new ThreadLocal<Boolean>();

	/**
	 * Opens the named file at schema version 1.
	 */
	public DbManager(Context context, String name) {
		this(context, name, 1);
	}

	public DbManager(Context context, String name, int version) {
		super(context, name, null, version);
		dbName = name;
		Log.d(tag, "constructor called");
		this.context = context;

		// userDbHelpers sets this flag; without it each helper built inside onCreate would reopen
		// user_db.sqlite while the outer helper is still inside getWritableDatabase.
		if (sqlOnly.get() == null) {
			// getWritableDatabase may run onCreate or onUpgrade here, inside the constructor.
			database = this.getWritableDatabase();
		}
	}

	/**
	 * Used by every query, insert, update and delete, and spliced as text into the sqlite_master
	 * lookups.
	 */
	public abstract String tableName();

	// вызывается только при создании таблицы
	public abstract String createTableSql();

	/**
	 * Only user_db.sqlite tables are created here: every table of its helpers that is still
	 * missing, whichever helper opens the file. Other files are expected to arrive prebuilt.
	 */
	public void onCreate(SQLiteDatabase db) {
		// Any other file name gets no tables, so a missing prebuilt file is created empty and
		// hasTable then reports false.
		if (dbName.equals("user_db.sqlite")) {
			for (DbManager helper : userDbHelpers()) {
				// The per-table check lets onCreate run again from onUpgrade, ensureTable and
				// ensureTableExists without issuing CREATE TABLE for tables already present;
				// tableExists runs on the helper but against the outer connection.
				if (!helper.tableExists(db)) {
					db.execSQL(helper.createTableSql());
				}
			}
		}
	}

	/**
	 * Builds one instance of each of the six user_db.sqlite subclasses with the flag set, so they
	 * open nothing and serve only for tableName, createTableSql and upgradeTable.
	 */
	private DbManager[] userDbHelpers() {
		sqlOnly.set(Boolean.TRUE);
		try {
			return new DbManager[] {new CompactMarkersDb(context), new CouponsDb(context),
					new EasySearchDb(context), new EasySearchHistoryDb(context),
					new RouteDb(context), new RoutePointsDb(context)};
		} finally {
			// Clearing the flag in finally holds even if a constructor throws, so later helpers on
			// this thread open their file normally.
			sqlOnly.remove();
		}
	}

	/**
	 * For user_db.sqlite one upgrade serves every table, whichever helper opens the file first: an
	 * upgrade from below version 4 drops the saved coupons, each helper upgrades its own table, and
	 * onCreate then makes the tables still missing, coupons among them.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(tag, "onUpgrade() called. Old version = " + oldVersion +
				", new version = " + newVersion);
		Log.d(tag, "Удалим старую таблицу с купонами");
		// The drop sits outside the file-name check, so it runs for any file this helper upgrades
		// from below version 4; e.g. user_db.sqlite at version 3 opened by CouponsDb loses coupons
		// here, RouteDb adds app_id in the loop, and onCreate recreates coupons.
		if (oldVersion < 4)
			db.execSQL("DROP TABLE IF EXISTS coupons");
		if (dbName.equals("user_db.sqlite")) {
			for (DbManager helper : userDbHelpers()) {
				helper.upgradeTable(db, oldVersion, newVersion);
			}
			onCreate(db);
		}
	}

	// a helper whose table changed between versions alters it here
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns true only when the table already existed; when it is missing, onCreate runs on the
	 * open connection and false is still returned, so callers must check again; with no open
	 * database it does nothing and returns false.
	 */
	public boolean ensureTable() {
		boolean result = false;
		if (database != null) {
			Cursor cursor = database.rawQuery(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = '"
							+ tableName() + "'", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					return true;
				} else {
					cursor.close();
				}
			}

			onCreate(database);
		}
		return result;
	}

	/**
	 * Same check as ensureTable without a result or null guard; onCreate creates tables only for
	 * user_db.sqlite.
	 */
	public void ensureTableExists() {
		Cursor cursor = database.rawQuery(
				"select DISTINCT tbl_name from sqlite_master where tbl_name = '"
						+ tableName() + "'", null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return;
			} else {
				cursor.close();
			}
		}
		onCreate(database);
	}

	/**
	 * Looks the table name up in sqlite_master, where DISTINCT folds a table and its indexes into
	 * one row, so any row means present; a null connection gives false.
	 */
	private boolean tableExists(SQLiteDatabase db) {
		boolean result = false;
		if (db != null) {
			Cursor cursor = db
					.rawQuery(
							"select DISTINCT tbl_name from sqlite_master where tbl_name = '"
									+ tableName() + "'", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					result = true;
				} else {
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Checks this helper's own connection; the five methods below are aliases of it.
	 */
	public boolean hasTable() {
		return tableExists(database);
	}

	public boolean exists() {
		return hasTable();
	}

	public boolean isTableExists() {
		return hasTable();
	}

	public boolean hasVirtualTable() {
		return hasTable();
	}

	public boolean virtualTableExists() {
		return hasTable();
	}

	// главная база считается установленной, когда в ней есть таблица
	public boolean isDatabaseExist() {
		return hasTable();
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	// открывает базу снова после close() и говорит, есть ли таблица
	public boolean open() {
		// Reopening goes through getWritableDatabase, so onCreate or onUpgrade may run again as in
		// the constructor.
		if (!isOpen()) {
			database = getWritableDatabase();
		}
		return hasTable();
	}

	public boolean openDatabase() {
		return open();
	}

	// создает недостающие таблицы user_db.sqlite
	public void createDatabase() {
		ensureTableExists();
	}

	/**
	 * queryNumEntries returns a long, narrowed here to int.
	 */
	public int count() {
		return (int) DatabaseUtils.queryNumEntries(database, tableName());
	}

	/**
	 * Nulling the field makes isOpen report false so open or copyMainDatabase reconnect.
	 */
	public void closeDatabase() {
		if (database != null) {
			Log.d(tag, "Закрыли DB");
			database.close();
			database = null;
		}
	}

	/**
	 * Runs createTableSql as given, with no existence check; returns false only when no database
	 * is open.
	 */
	public boolean createTable() {
		boolean result = false;
		if (database != null) {
			database.execSQL(createTableSql());
			result = true;
		} else {
			Log.d(tag, "DB IS NULL!!!!");
		}

		return result;
	}

	public long insert(ContentValues values) {
		return insert(values, null);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; any exception, including one from a
	 * closed connection, is logged and swallowed.
	 */
	public long insert(ContentValues values, String nullColumnHack) {
		long result = -1;
		// The read lock is shared, so inserts from several threads may hold it at once.
		readLock.lock();
		try {
			result = database.insert(tableName(), nullColumnHack, values);
		} catch (SQLiteException e) {
			Log.d(tag, "SQLiteException= " + e);
		} catch (Exception e) {
			Log.d(tag, "1 Exception= " + e);
		} finally {
			readLock.unlock();
		}

		return result;
	}

	/**
	 * The short query, getItems, select and selectAll overloads pass null for what they omit and
	 * all end in the seven-argument query below.
	 */
	public SparseArray<HashMap<String, String>> query(String[] columns) {
		return query(columns, null, null, null, null, null, null);
	}

	public SparseArray<HashMap<String, String>> getItems(String[] columns) {
		return query(columns);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns) {
		return query(columns);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns,
			String selection, String[] selectionArgs) {
		return query(columns, selection, selectionArgs);
	}

	public SparseArray<HashMap<String, String>> select(String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		return query(columns, selection, selectionArgs, orderBy);
	}

	public SparseArray<HashMap<String, String>> selectAll(String[] columns,
			String orderBy) {
		return query(columns, orderBy);
	}

	public SparseArray<HashMap<String, String>> query(String[] columns,
			String orderBy) {
		return query(columns, null, null, null, null, orderBy, null);
	}

	public SparseArray<HashMap<String, String>> query(String[] columns,
			String selection, String[] selectionArgs) {
		return query(columns, selection, selectionArgs, null, null, null, null);
	}

	public SparseArray<HashMap<String, String>> query(String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		return query(columns, selection, selectionArgs, null, null, orderBy,
				null);
	}

	/**
	 * Reads each row into a map from column name to its string value, keyed 0, 1, 2 in cursor
	 * order; e.g. two rows queried with columns {name} give keys 0 and 1, each holding one name
	 * entry, and no rows give an empty array.
	 */
	public SparseArray<HashMap<String, String>> query(String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		SparseArray<HashMap<String, String>> result = new SparseArray<HashMap<String, String>>();

		try {
			Cursor cursor = database.query(tableName(), columns, selection,
					selectionArgs, null, null, orderBy, limit);
			if (cursor != null) {
				int i = 0;
				HashMap<String, String> item;
				if (cursor.moveToFirst()) {
					do {
						item = new HashMap<String, String>();

						// Every requested column must be in the cursor; getString returns null for
						// SQL NULL, so map values can be null.
						for (int j = 0; j < columns.length; j++) {
							item.put(columns[j],
									cursor.getString(cursor
											.getColumnIndex(columns[j])));
						}
						result.put(i++, item);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
			Log.d(tag, "SQLiteException select");
			// On this or the argument error below, the rows read so far are returned and a Google
			// Analytics event records file, table and arguments, where the arrays print as
			// references, not contents.
			com.google.analytics.tracking.android.EasyTracker.getInstance(context).send(MapBuilder.createEvent("db manager", "SQLiteException", "select (" + dbName + ", " + tableName() + ", " + columns + ", " + selectionArgs + ")", null).build());

		} catch (IllegalArgumentException e) {
			Log.d(tag, "IllegalArgumentException select");
			com.google.analytics.tracking.android.EasyTracker.getInstance(context).send(MapBuilder.createEvent("db manager", "IllegalArgumentException", "select (" + dbName + ", " + tableName() + ", " + columns + ", " + selectionArgs + ")", null).build());
		}
		return result;
	}

	/**
	 * Returns the affected row count and needs an open database.
	 */
	public int delete(String whereClause, String[] whereArgs) {
		return database.delete(tableName(), whereClause, whereArgs);
	}

	/**
	 * A null where clause removes every row of the table.
	 */
	public int deleteAll() {
		return delete(null, null);
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether any row changed.
	 */
	public void update(ContentValues values, String whereClause,
			String[] whereArgs) {
		try {
			database.update(tableName(), values, whereClause, whereArgs);
		} catch (Exception e) {
			Log.d(tag, "2 Exception= " + e);
		}
	}

	/**
	 * Reports the open file's schema version, e.g. 4 for user_db.sqlite once opened through a
	 * version-4 helper.
	 */
	public int getVersion() {
		return database.getVersion();
	}

	public void copyDatabase() {
		copyMainDatabase();
	}

	/**
	 * The file is closed for the copy and opened again afterwards, so this helper then reads the
	 * copied database.
	 */
	// копируем главную базу из ассета (папка по языку системы) в папку баз данных
	public void copyMainDatabase() {
		// Closing first drops this helper's connection before the file is overwritten.
		closeDatabase();
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			// Only the parent of the user_db.sqlite path is used, so main.sqlite lands in the same
			// database folder.
			String destPath = context.getDatabasePath("user_db.sqlite")
					.getParent();

			String language = Locale.getDefault().getLanguage();

			String databaseFolderName = "en/";

			// Nine languages have their own asset folder and any other falls back to en/; e.g.
			// "de" reads de/main.sqlite and "pl" reads en/main.sqlite.
			if (language.equals("ru") || language.equals("de")
					|| language.equals("fr") || language.equals("es")
					|| language.equals("pt") || language.equals("it")
					|| language.equals("ja") || language.equals("zh")
					|| language.equals("ko")) {
				databaseFolderName = Locale.getDefault().getLanguage() + "/";
			}

			myInput = context.getAssets().open(
					databaseFolderName + "main.sqlite");
			//проверяем есть ли язык в переведенных, если нет, то копируем дефолтный анг

			String outFileName = destPath + "/" + "main.sqlite";
			Log.d(tag, "outputFileName= " + outFileName);
			myOutput = new FileOutputStream(outFileName);
			// Transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which stops the loop after the last chunk of at
			// most 1024 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();

			myInput.close();

		} catch (IOException e) {
			// A failed copy is only logged and may leave a partial file; the finally block closes
			// both streams quietly even if already closed.
			Log.d(tag, "IOException");
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(myOutput);
			org.apache.commons.io.IOUtils.closeQuietly(myInput);
		}
		// Reopens this helper's own file, named dbName, whether or not the copy succeeded.
		database = getWritableDatabase();
	}

	/**
	 * This and the three transaction methods below are no-ops, or give false, when no database is
	 * open, so calls after closeDatabase are skipped silently.
	 */
	public boolean inTransaction() {
		if (database == null) {
			return false;
		}
		return database.inTransaction();
	}

	public void endTransaction() {
		if (database != null) {
			database.endTransaction();
		}
	}

	public void beginTransaction() {
		if (database != null) {
			database.beginTransaction();
		}
	}

	public void setTransactionSuccessful() {
		if (database != null) {
			database.setTransactionSuccessful();
		}
	}
}
