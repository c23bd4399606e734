/*
 * Creates and versions the search-history database; the caller supplies the name, factory and
 * version. onCreate makes a table with two text columns. An upgrade drops the table, losing all
 * saved history, and recreates it empty.
 */
package cn.torvozo.utlis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search history: table users(pycode, username).
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table users(pycode TEXT, username TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists users");
		onCreate(db);
	}
}
