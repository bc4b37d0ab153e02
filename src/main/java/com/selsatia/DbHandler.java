/*
 * Stores saved server accounts (URL, user name, password, domain id) and two logs in one SQLite
 * database: request/response pairs and exception messages. Each public method opens the writable
 * database, runs one query or write, and most close it before returning. Account writes in
 * addServer and updateServer happen only when selsaTiaPreferences says server addresses are saved.
 * CheckIsDataAlreadyInDBorNot passes stored passwords through PasswordCipher.dec(), and
 * modifyLegacyData re-encodes them with enc() during upgrade. onUpgrade migrates older schemas in
 * cumulative steps keyed on the old version.
 */
package com.selsatia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.selsatia.constant.Constant;
import com.selsatia.model.ExistsServerUser;
import com.selsatia.model.LogModel;
import com.selsatia.model.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbHandler extends SQLiteOpenHelper {
	// Database Version
	private static final int DATABASE_VERSION = 6;
	// Database Name
	private static final String DATABASE_NAME = "V5System.db";
	// Legacy table, replaced by USER_ACCOUNTS in version 5
	private static final String TABLE_URL = "ServerURL";
	private static final String TABLE_REQUEST	= "RequestLog";
	private static final String TABLE_LOG	= "ExceptionLog";
	private static final String USER_ACCOUNTS = "USER_ACCOUNTS";

	/**
	 * Cursor code reads USER_ACCOUNTS by position: 0 _id, 1 ServerURL, 2 USER_NAME, 3 PASSWORD, 4
	 * DOMAINID, so column order in both CREATE statements must not change.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_URL = "ServerURL";
	public static final String COLUMN_USER_NAME = "USER_NAME";
	public static final String COLUMN_PASSWORD = "PASSWORD";
	public static final String COLUMN_DOMAIN_ID = "DOMAINID";
	public static final String COLUMN_REQUEST	= "RequestLog";
	public static final String COLUMN_RESPONSE	= "ResponseLog";
	/**
	 * The string is the column name on disk, so it must stay exactly as written to match existing
	 * tables.
	 */
	public static final String COLUMN_Exception	= "Exceoption";
	public static final String COLUMN_TIME	= "StringTime";
	// The log tables, in the column order that getLogList and getExceptionList read.
	private static final String CREATE_REQUEST = "CREATE TABLE " + TABLE_REQUEST + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_REQUEST + " TEXT," + COLUMN_RESPONSE + " TEXT," + COLUMN_TIME + " TEXT)";
	private static final String CREATE_LOG = "CREATE TABLE " + TABLE_LOG + "(" + COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_Exception + " TEXT," + COLUMN_TIME + " TEXT)";

	/**
	 * Used only to build selsaTiaPreferences in addServer and updateServer.
	 */
	private Context mContext;
	/**
	 * Created at the start of each method that needs it and set back to null before that method
	 * returns.
	 */
	private PasswordCipher passwordCipher;

	/**
	 * The name and version arguments are ignored; the helper always opens DATABASE_NAME at
	 * DATABASE_VERSION.
	 */
	public DbHandler(Context context, String name,
                     SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

		mContext = context;
    }

	/**
	 * Fresh installs get USER_ACCOUNTS and the two log tables. The old ServerURL table is never
	 * created here, so it exists only on devices upgraded from an older schema.
	 */
	public void onCreate(SQLiteDatabase db) {
	 	// UNIQUE(ServerURL, DOMAINID) allows one row per URL and domain pair, though SQLite treats
	 	// NULL domains as distinct, so several NULL-domain rows can share a URL. This text must
	 	// stay in step with table_new in onUpgrade.
	 	db.execSQL("CREATE TABLE USER_ACCOUNTS(_id INTEGER PRIMARY KEY AUTOINCREMENT,ServerURL TEXT NOT NULL ,USER_NAME TEXT,PASSWORD TEXT,DOMAINID TEXT , UNIQUE(ServerURL,DOMAINID))");
		db.execSQL(CREATE_REQUEST);
		db.execSQL(CREATE_LOG);
	}

	/**
	 * Example: oldVersion 2 runs all three blocks: it adds DOMAINID to the old table, copies rows
	 * into USER_ACCOUNTS, drops and recreates the logs, then re-encodes passwords. oldVersion 5
	 * runs only the last block.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 3) {
			db.beginTransaction();
			Log.d("DATABASE_LOG", "ALTER TABLE "
					+ TABLE_URL
					+ " ADD COLUMN "
					+ COLUMN_DOMAIN_ID
					+ " TEXT  DEFAULT '\' ");
			// The column is added so the copy into USER_ACCOUNTS below can select DomainId from
			// the old table.
			db.execSQL("ALTER TABLE "
					+ TABLE_URL
					+ " ADD COLUMN "
					+ COLUMN_DOMAIN_ID
					+ " TEXT  DEFAULT '\' ");

			db.setTransactionSuccessful();
			db.endTransaction();
		}

		if(oldVersion <= 4) {
			db.beginTransaction();

			String table_new = "CREATE TABLE "
					+ USER_ACCOUNTS
					+ "("
					+ COLUMN_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COLUMN_URL
					+ " TEXT NOT NULL ,"
					+ COLUMN_USER_NAME
					+ " TEXT,"
					+ COLUMN_PASSWORD
					+ " TEXT,"
					+ COLUMN_DOMAIN_ID
					+ " TEXT" + ", UNIQUE("+COLUMN_URL+","+COLUMN_DOMAIN_ID +")"
					+ ")";

			db.execSQL(table_new);
			// INSERT ... SELECT maps by position: _id, ServerURL, StringName, StringPassword and
			// DomainId fill _id, ServerURL, USER_NAME, PASSWORD and DOMAINID, so row ids carry
			// over.
			db.execSQL("INSERT INTO "+USER_ACCOUNTS+" SELECT "+ COLUMN_ID +
					", "+ COLUMN_URL +
					", StringName, StringPassword, DomainId from "+TABLE_URL);
			// Dropped only after the copy, inside the same transaction, so the rows already exist
			// in USER_ACCOUNTS.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_URL);

			db.setTransactionSuccessful();
			db.endTransaction();
			db.beginTransaction();
			// The log tables are dropped in a separate transaction; the oldVersion <= 5 block,
			// which also runs here, creates them again.
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_LOG);
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_REQUEST);

			db.setTransactionSuccessful();
			db.endTransaction();
		}

		// Version 6 creates the log tables again, which version 5 dropped and never created.
		if(oldVersion <= 5) {
			db.execSQL(CREATE_REQUEST);
			db.execSQL(CREATE_LOG);
			// Passwords are encoded last, after the rows exist in USER_ACCOUNTS, so every migrated
			// password, plain or in the older form, is stored once in enc()'s form.
			modifyLegacyData(db);
		}
	}

	public void addException(String exception) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_Exception, exception);
		// Time is stored as the text of epoch milliseconds, which getExceptionList turns back into
		// a long.
		values.put(COLUMN_TIME, ""+System.currentTimeMillis());
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		long insert = sqliteDatabase.insert(TABLE_LOG, null, values);
		Log.d("addException",": "+insert);
		sqliteDatabase.close();
	}

	// Returns the stored account for the server URL, with the password decrypted by dec().
	public ExistsServerUser CheckIsDataAlreadyInDBorNot(String fieldValue) {
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		ExistsServerUser existsServerUser = null;
		passwordCipher = new PasswordCipher();
		String selectQuery = "Select * from "+USER_ACCOUNTS+" where "+ COLUMN_URL + " = ?";
		Cursor cursor  = sqliteDatabase.rawQuery(selectQuery, new String[]{String.valueOf(fieldValue)});
		// A URL can have several rows with different domains; only the row moveToFirst lands on is
		// returned, and null comes back when none match.
		if(cursor.getCount()>0){
			if(cursor.moveToFirst()){
				String username = cursor.getString(2);
				String password = cursor.getString(3);
				// Null or empty passwords skip dec() and are returned as stored.
				if(password != null && password.length()>0){
					password = passwordCipher.dec(password);
				}
				String domainId = cursor.getString(4);
				existsServerUser = new ExistsServerUser(username,password,domainId);
			}
		}
		cursor.close();
		passwordCipher = null;
		sqliteDatabase.close();
		return existsServerUser;
	}

	/**
	 * Fills the map from the first row only, keyed by user name, with the password as stored and
	 * not decoded; an empty table gives an empty map.
	 */
	public Map<String,String> getAllURLDomainCombo(){
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		Map<String,String> userPasswordDomain = new HashMap<>();
		passwordCipher = new PasswordCipher();
		String selectQuery = "Select * from "+USER_ACCOUNTS;
		Cursor cursor  = sqLiteDatabase.rawQuery(selectQuery, null);
		boolean isDataExists = cursor.getCount() > 0;
		if(isDataExists){
			if(cursor.moveToFirst()){
				userPasswordDomain.put(cursor.getString(2),cursor.getString(3));
			}
		}
		cursor.close();
		passwordCipher = null;
		sqLiteDatabase.close();

		return userPasswordDomain;
	}

	/**
	 * Returns the password exactly as stored, without dec(). String.valueOf turns a null argument
	 * into the text "null", which only matches a row whose value is that text.
	 */
	public ExistsServerUser CheckIfUrlDomainComboExists(String serverUrl, String domainId){
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		ExistsServerUser existsServerUser = null;
		String sqlSelectQuery = "Select * from "+USER_ACCOUNTS + " where "+COLUMN_URL +" = ? and " + COLUMN_DOMAIN_ID + " = ?";
		Cursor cursor = sqLiteDatabase.rawQuery(sqlSelectQuery,
				new String[]{String.valueOf(serverUrl), String.valueOf(domainId)});
		boolean isRowExist = cursor.getCount() > 0;
		if(isRowExist){
			if(cursor.moveToFirst()){
				String username = cursor.getString(2);
				String password = cursor.getString(3);
				String domain = cursor.getString(4);
				existsServerUser = new ExistsServerUser(username,password,domain);
			}
		}
		cursor.close();
		sqLiteDatabase.close();
		return existsServerUser;
	}

	/**
	 * Returns null when the URL has no rows, and an empty list when every matching row has a null
	 * or empty domain.
	 */
	public ArrayList<String> getDomainListForUrl(String fieldValue) {
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		String domainId;
		ArrayList<String> listOfDomain = null;
		String selectQuery = "Select domainid from "+USER_ACCOUNTS+" where "+ COLUMN_URL + " = ?";
		Cursor cursor  = sqliteDatabase.rawQuery(selectQuery, new String[]{String.valueOf(fieldValue)});
		boolean isUrlExists = cursor.getCount() > 0;
		if(isUrlExists){
			listOfDomain = new ArrayList<>();
			if(cursor.moveToFirst()){
				do{
					domainId = cursor.getString(0);
					if(domainId != null && domainId.length() > 0){
						listOfDomain.add(domainId);
					}

				}
				while(cursor.moveToNext());
			}
		}

		cursor.close();
		sqliteDatabase.close();
		return listOfDomain;
	}

	// Adding new record in USER_ACCOUNTS table
	public void addServer(String serverURL, String userName, String password, String domainId) {

		// When the preference is off, nothing is written.
		selsaTiaPreferences prefenrences = new selsaTiaPreferences(mContext);

		if(prefenrences.getSaveServerAddress()){
			ContentValues values = new ContentValues();
			values.put(COLUMN_URL, serverURL);
			values.put(COLUMN_USER_NAME, userName);
			// The password is stored as passed, with no enc() applied; a null becomes the text
			// "null".
			values.put(COLUMN_PASSWORD, ""+password);
			values.put(COLUMN_DOMAIN_ID, domainId);
			SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
			// insert returns -1 when the URL and domain pair already exists; updateServer is the
			// path for existing pairs.
			long status = sqliteDatabase.insert(USER_ACCOUNTS, null, values);
			Log.d("addREquest", ": " + status);
			sqliteDatabase.close();
		}

	}

	public List<String> getAllServerUrl() {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		List<String> list = new ArrayList<>();
		String sqliteQuery = "Select * from " + USER_ACCOUNTS;
		Cursor cursor = sqLiteDatabase.rawQuery(sqliteQuery, null);
		if(cursor.getCount()>0){
			if(cursor.moveToFirst()){
				do {
					// One entry per row, so a URL with several domains appears several times.
					String server_add = cursor.getString(1);
					list.add(server_add);
				}while(cursor.moveToNext());

			}
		}

		cursor.close();
		sqLiteDatabase.close();
		return  list;
	}

	public List<String> getDomainServerCombo(){
		SQLiteDatabase sqlSelect = this.getWritableDatabase();
		List<String> list= new ArrayList<>();
		String selectQuery = "Select * from "+ USER_ACCOUNTS;
		Cursor cursor = sqlSelect.rawQuery(selectQuery,null);
		if(cursor.getCount()>0){
			if(cursor.moveToFirst()){
				do{
					String domainId = cursor.getString(4);
					if(domainId != null &&  domainId.length()>0){
						list.add(domainId + "@" + cursor.getString(1));
					}
					else{
						list.add(cursor.getString(1));
					}


				}while (cursor.moveToNext());
			}
		}

		cursor.close();
		sqlSelect.close();
		return  list;
	}

	// Getting All Records in USER_ACCOUNTS table
	public List<UserAccount> getAllUserAccount() {
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();

		List<UserAccount> userAccounts = new ArrayList<UserAccount>();

		// Select All Query
		String selectQuery = "Select * from " + USER_ACCOUNTS;
		Cursor cursor = sqliteDatabase.rawQuery(selectQuery, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					UserAccount userAccount = new UserAccount();
					userAccount.setServer_url(cursor.getString(1));
					userAccount.setUserName(cursor.getString(2));
					// The password is copied as stored, without dec().
					userAccount.setPassword(cursor.getString(3));
					userAccount.setDomainId(cursor.getString(4));
					userAccounts.add(userAccount);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();
		sqliteDatabase.close();
		return userAccounts;
	}

	public void updateServer(String serverUrl, String userName, String password, String domainId) {
		selsaTiaPreferences pref = new selsaTiaPreferences(mContext);
		if(pref.getSaveServerAddress()){
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN_URL, serverUrl);
				values.put(COLUMN_USER_NAME, userName);
				values.put(COLUMN_PASSWORD, ""+password);
				values.put(COLUMN_DOMAIN_ID, domainId);
				SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
				// Matches on URL and domain, so it can only change user name and password; no row
				// matches a new pair, so nothing is inserted and status is 0.
				long status = sqliteDatabase.update(USER_ACCOUNTS, values, "ServerURL=?"
						+ " and "
						+ COLUMN_DOMAIN_ID
						+ " = ?",
						new String[]{String.valueOf(serverUrl), String.valueOf(domainId)});
				Log.d("updateREquest", ": " + status);
				sqliteDatabase.close();
			}catch (android.database.SQLException exception){
				// Write failures are logged and not passed to the caller.
				Log.e("DBUPDATE ERROR", exception.toString());
			}

		}

	}
  
	// Deleting all records from USER_ACCOUNTS table.
	public void deleteServerTableData() {

		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		// A null where clause deletes every row; the returned count is logged.
		long deleted = sqliteDatabase.delete(USER_ACCOUNTS, null, null);
		Log.d("deleting data", ": " + deleted);
		sqliteDatabase.close();
	}

	// Deleting the records of a server URL
		public void deleteRowServerURL(String ServerURL) {
			// Any exception is caught and dropped, so the caller gets no signal of failure.
			try{
				SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
				sqliteDatabase.delete(USER_ACCOUNTS, "ServerURL" + "=?",
						new String[]{String.valueOf(ServerURL)});
	            sqliteDatabase.close();
			}catch (Exception e){}
		}

	public void removePasswordFromDb(String serverUrl) {

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		// Blanks the password of every row with this URL, whatever its domain;
		// CheckIsDataAlreadyInDBorNot then skips dec() for these empty values.
		String updatePassword = "Update "+ USER_ACCOUNTS + " SET PASSWORD = '" +""+  "' " +
				"where "+ COLUMN_URL + "= ?";
		String selectQuery = "Select * from " +USER_ACCOUNTS;
		Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
		boolean isDataExists = cursor.getCount() > 0;
		if(isDataExists){
			// The update runs only when the table has at least one row.
			sqLiteDatabase.execSQL(updatePassword, new Object[]{String.valueOf(serverUrl)});
		}
		cursor.close();
		sqLiteDatabase.close();
	}

	public void deleteUser(String userName) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String selectQuery = "Select * from "+ USER_ACCOUNTS;
		// The update has no where clause, so every row loses its user name and password while its
		// URL and domain stay.
		String updateQuery = "Update "+ USER_ACCOUNTS + " SET USER_NAME ='' , "+COLUMN_PASSWORD+" = ''";
		Cursor cursor  = sqLiteDatabase.rawQuery(selectQuery, null);
		boolean isRowExist = cursor.getCount() > 0;
		if(isRowExist){
			sqLiteDatabase.execSQL(updateQuery);
		}
		cursor.close();
		sqLiteDatabase.close();
	}
  
	public void addREquest(String jsonRequest, String jsonResponse) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_REQUEST,jsonRequest);
		values.put(COLUMN_RESPONSE, jsonResponse);
		// Time as epoch-millisecond text, parsed back by getLogList.
		values.put(COLUMN_TIME, ""+System.currentTimeMillis());
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		long status = sqliteDatabase.insert(TABLE_REQUEST, null, values);
		Log.d("addREquest", ": " + status);
		sqliteDatabase.close();
	}
	
	public ArrayList<LogModel> getLogList(){
		ArrayList<LogModel> modLogs = new ArrayList<LogModel>();
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		String selectQuery = "Select * FROM "+ TABLE_REQUEST;
		Cursor cursor = sqliteDatabase.rawQuery(selectQuery, null);
		// An empty table gives an empty list; a time value that is not a number would throw
		// NumberFormatException from Long.parseLong.
		if(cursor.moveToFirst()){
			do{
				LogModel model = new LogModel();
				model.mLogId = cursor.getString(0);
				model.mRequest = cursor.getString(1);
				model.mResponse = cursor.getString(2);
				model.mLogTime = Long.parseLong(cursor.getString(3));
				modLogs.add(model);
			}while (cursor.moveToNext());
		}
		cursor.close();
		sqliteDatabase.close();
		return modLogs;
	}

	public ArrayList<LogModel> getExceptionList(){
		ArrayList<LogModel> modLogs = new ArrayList<LogModel>();
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		String selectQuery = "Select * FROM "+ TABLE_LOG;
		Cursor cursor = sqliteDatabase.rawQuery(selectQuery, null);
		if(cursor.moveToFirst()){
			do{
				LogModel model = new LogModel();
				model.mLogId = cursor.getString(0);
				model.mException = cursor.getString(1);
				model.mLogTime = Long.parseLong(cursor.getString(2));
				modLogs.add(model);
			}while (cursor.moveToNext());
		}
		cursor.close();
		sqliteDatabase.close();
		return modLogs;
	}
	
	
	/**
	 * Returns true only if at least one row was deleted, so an already empty table gives false.
	 */
	public boolean deleteLogs(int tableIndex) {
		// 1 selects the request log, anything else the exception log
		String tableName = "";
		if (tableIndex == Constant.REQUEST_LOG) {
			tableName = TABLE_REQUEST;
		}else {
			tableName = TABLE_LOG;
		}
		SQLiteDatabase sqliteDatabase = this.getWritableDatabase();
		// Deleting all records of the chosen table
		return sqliteDatabase.delete(tableName, null, null) > 0;
	}

	/**
	 * Works on the database handed to onUpgrade and does not close it. Each non-empty password p
	 * becomes enc(dec(p)); for example, row 7 holding p is rewritten with that value, while null
	 * or empty passwords are left alone.
	 */
	private void modifyLegacyData(SQLiteDatabase db) {
		passwordCipher = new PasswordCipher();
		String pwd;
		String select = "SELECT "+ COLUMN_ID +" , " + COLUMN_PASSWORD + " from " + USER_ACCOUNTS;
         Cursor cursor = db.rawQuery(select,null);
		if(cursor.moveToFirst()){
			do {
				pwd = cursor.getString(1);
				int id  = cursor.getInt(0);
				if(pwd != null && pwd.length()>0){
					pwd = passwordCipher.enc(passwordCipher.dec(pwd));
					db.execSQL("UPDATE "+ USER_ACCOUNTS +" SET "+ COLUMN_PASSWORD +" = "
							+ "'"+pwd+"'" + " where " + COLUMN_ID + " = " + id);

				}

			}while (cursor.moveToNext());
		}
		passwordCipher = null;
		cursor.close();

	}

	public void deleteAccount(String server_url, String domain) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		String del = COLUMN_URL + " = ? and " + COLUMN_DOMAIN_ID + " = ? ";
		// Deletes rows matching both URL and domain; at most one when the domain is non-null,
		// because of the UNIQUE pair.
		long i = sqLiteDatabase.delete(USER_ACCOUNTS,del, new String[]{server_url,domain});
		Log.d("delete status = ", ": " + i);
		sqLiteDatabase.close();

	}

}
