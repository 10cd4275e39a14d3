/*
 * Keeps the saved login in an SQLite table through an SQLiteOpenHelper. open() must be called
 * before insert, getAll, deleteAll or update, because each of them uses the database that open()
 * obtains; close() releases it. The writes carry no where clause, so update and deleteAll act on
 * every row in the table.
 */
package blocks.gphone.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import blocks.gphone.manager.UserInfo;

/**
 * The saved login: one row of login, password, avatar and display name.
 */
public class DatabaseAdapter {

	private static final String KEY_ROWID = "_id";
	private static final String KEY_LOGIN = "login";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_AVATAR = "avatar";
	private static final String KEY_DISPNAME = "dispname";

	private static final String DATABASE_NAME = "blocks";
	private static final String TABLE = "login";
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper helper_;
	private SQLiteDatabase db_;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs on the first open of a device that has no database yet; the AUTOINCREMENT _id
			// is the only column with a constraint.
			db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ KEY_LOGIN + " TEXT, " + KEY_PASSWORD + " TEXT, " + KEY_AVATAR + " TEXT, " + KEY_DISPNAME + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops the table, so any saved login is lost and the table starts
			// empty again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	public DatabaseAdapter(Context context) {
		helper_ = new DatabaseHelper(context);
	}

	public void open() {
		// Creates the table on first use through onCreate; until this runs, db_ is null.
		db_ = helper_.getWritableDatabase();
	}

	public void close() {
		helper_.close();
	}

	public void insert(String login, String password, String avatar, String dispName) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOGIN, login);
		values.put(KEY_PASSWORD, password);
		values.put(KEY_AVATAR, avatar);
		values.put(KEY_DISPNAME, dispName);
		// Appends a row; rows already there stay until deleteAll clears them.
		db_.insert(TABLE, null, values);
	}

	/**
	 * Columns in order: _id, login, password, avatar, dispname.
	 */
	public Cursor getAll() {
		return db_.query(TABLE, new String[] { KEY_ROWID, KEY_LOGIN, KEY_PASSWORD, KEY_AVATAR, KEY_DISPNAME },
				null, null, null, null, null);
	}

	public void deleteAll() {
		db_.delete(TABLE, null, null);
	}

	/**
	 * Stores the user's avatar and display name in the saved login.
	 */
	public void update(UserInfo info) {
		ContentValues values = new ContentValues();
		values.put(KEY_AVATAR, info.GetAvatar());
		values.put(KEY_DISPNAME, info.GetDisplayName());
		db_.update(TABLE, values, null, null);
	}
}
