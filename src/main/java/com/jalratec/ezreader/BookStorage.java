/*
 * Keeps the reading history in a SQLite table with one row per book name. open() has to run before
 * any other method here, since every query goes through the database it opens; close() releases it
 * through the helper. insert and update build the same six position columns with position().
 * select copies a row into BookPageFactory's static fields, so the reader's state is whatever the
 * last select loaded. getHistory returns a live cursor that the caller owns and must close.
 */
package com.jalratec.ezreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The books read, one row a book, in the app's own SQLite database. A row keeps the byte offsets
 * and page of the saved position, the page total (0 while not indexed) and the pages read.
 */
public class BookStorage {
	private static final String DATABASE_NAME = "ezreader.db";
	/**
	 * Raising this makes the helper call onUpgrade, which leaves the table as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "books";

	private DatabaseHelper mHelper;
	/**
	 * Stays null until open(), so a call made before open() has no database to use.
	 */
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because bookname is UNIQUE, inserting a name that is already stored fails, and the
			// existing row can only change through update.
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, bookname TEXT UNIQUE NOT NULL, "
					+ "shortname TEXT, lastpath TEXT, begin INTEGER, end INTEGER, pageno INTEGER, pagetotal INTEGER, "
					+ "readcount INTEGER, hasupgrade INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public BookStorage(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	public BookStorage open() {
		// On the first call this creates ezreader.db and runs onCreate.
		mDb = mHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mHelper.close();
	}

	public long insert(String bookname, String shortname, String bookpath, int begin, int end, int pageno,
			int pagetotal, int readcount, int hasupgrade) {
		ContentValues values = position(begin, end, pageno, pagetotal, readcount, hasupgrade);
		values.put("bookname", bookname);
		values.put("shortname", shortname);
		values.put("lastpath", bookpath);
		// SQLiteDatabase.insert returns the new _id, or -1 when the row is refused, for example
		// when the name already exists.
		return mDb.insert(TABLE, null, values);
	}

	public int update(String bookname, int begin, int end, int pageno, int pagetotal, int readcount, int hasupgrade) {
		// The name is bound as an argument, not spliced into the SQL. Returns 0 when no row has
		// that name, and nothing is inserted in that case.
		return mDb.update(TABLE, position(begin, end, pageno, pagetotal, readcount, hasupgrade), "bookname=?",
				new String[] { bookname });
	}

	private ContentValues position(int begin, int end, int pageno, int pagetotal, int readcount, int hasupgrade) {
		ContentValues values = new ContentValues();
		values.put("begin", begin);
		values.put("end", end);
		values.put("pageno", pageno);
		values.put("pagetotal", pagetotal);
		values.put("readcount", readcount);
		values.put("hasupgrade", hasupgrade);
		return values;
	}

	/**
	 * Puts the book's saved position back into BookPageFactory and returns its page total, or -1
	 * when the book has no row.
	 */
	public int select(String bookname) {
		// bookname is unique, so at most one row matches.
		Cursor c = mDb.query(TABLE, new String[] { "begin", "end", "pageno", "pagetotal", "readcount" }, "bookname=?",
				new String[] { bookname }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return -1;
			}
			BookPageFactory.m_mbBufBegin = c.getInt(0);
			BookPageFactory.m_mbBufEnd = c.getInt(1);
			BookPageFactory.m_mbPage = c.getInt(2);
			// The start flag is set to the same value as the saved page.
			BookPageFactory.m_mbStartFlag = BookPageFactory.m_mbPage;
			BookPageFactory.m_mbPageTotal = c.getInt(3);
			BookPageFactory.m_mbReadCount = c.getInt(4);
			return BookPageFactory.m_mbPageTotal;
		} finally {
			// The cursor is closed on both the -1 path and the loaded path.
			c.close();
		}
	}

	public Cursor getHistory() {
		// AUTOINCREMENT ids only grow, so sorting by _id descending lists the most recently added
		// book first.
		return mDb.query(TABLE, new String[] { "_id", "bookname", "shortname", "lastpath", "pageno", "pagetotal",
				"hasupgrade" }, null, null, null, null, "_id DESC");
	}

	public int deleteBook(int id) {
		// Returns 0 or 1, since _id is the primary key.
		return mDb.delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Deletes every row but the given book's.
	 */
	public int deleteBook(String bookname) {
		// With rows a, b and c and bookname b, this deletes a and c and returns 2. A name that has
		// no row deletes every row.
		return mDb.delete(TABLE, "bookname<>?", new String[] { bookname });
	}
}
