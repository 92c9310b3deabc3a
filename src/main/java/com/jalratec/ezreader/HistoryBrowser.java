/*
 * Shows the reading history kept in BookStorage as a list, hands the chosen book back to the
 * caller and offers delete, share and delete-all from a long-press menu. onCreate reads the open
 * book's name from the launching extras, opens the static mBookList and builds the cursor-backed
 * list through fill. Every row handler moves the shared cursor to its row before reading it.
 * Deleting also removes files named after the book under BookPageFactory.EXTERN_PATH, and
 * onDestroy closes the storage.
 */
package com.jalratec.ezreader;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ezreader.free.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class HistoryBrowser extends ListActivity {
	private List<IconText> mDirectoryList = new ArrayList<IconText>();
	/**
	 * Path of the book the reader has open, from the bookname extra; DELETE refuses its row, while
	 * DELETE_ALL passes it to deleteBook and delete_all_Cache.
	 */
	private String mCurrentBookName;
	/**
	 * Static, so each onCreate replaces it and each onDestroy closes whatever it then holds.
	 */
	public static BookStorage mBookList;
	/**
	 * History cursor from fill; handlers reposition it before every read, so its position is
	 * shared state.
	 */
	private Cursor cursor;
	/**
	 * Context-menu item ids, given to menu.add in onCreate and matched in onContextItemSelected.
	 */
	final int DELETE = Menu.FIRST;
	final int SHARE = Menu.FIRST + 1;
	final int DELETE_ALL = Menu.FIRST + 2;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void shareFile(String name) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// A file:// uri may not leave the app, so the book goes out through the FileProvider.
		intent.putExtra(Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(this, "com.ezreader.free.fileProvider", new File(name)));
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	/**
	 * Drops the last extension from the book's file name and deletes up to seven derived files
	 * under EXTERN_PATH: /sd/novel.txt gives novel.dat, .idx, .umd, .epub, .epcache, .htm and
	 * .html.
	 */
	public void deleteCache(String bookname) {
		String name = (new File(bookname)).getName();
		String base;
		int dot = name.lastIndexOf('.');
		// A name whose only dot is leading, such as .hidden, is kept whole.
		if (dot > 0) {
			base = name.substring(0, dot);
		} else {
			base = name;
		}
		name = base + ".dat";
		// EXTERN_PATH is joined with no separator, so it has to end with one.
		String cachename = BookPageFactory.EXTERN_PATH + name;
		String indexname = BookPageFactory.EXTERN_PATH + base + ".idx";
		String umdname = BookPageFactory.EXTERN_PATH + base + ".umd";
		String epubname = BookPageFactory.EXTERN_PATH + base + ".epub";
		String epcachename = BookPageFactory.EXTERN_PATH + base + ".epcache";
		String htmname = BookPageFactory.EXTERN_PATH + base + ".htm";
		String htmlname = BookPageFactory.EXTERN_PATH + base + ".html";
		File cachefile = new File(cachename);
		if (cachefile.exists())
			cachefile.delete();
		File indexfile = new File(indexname);
		if (indexfile.exists())
			indexfile.delete();
		File umdfile = new File(umdname);
		if (umdfile.exists())
			umdfile.delete();
		File epubfile = new File(epubname);
		if (epubfile.exists())
			epubfile.delete();
		File epcachefile = new File(epcachename);
		if (epcachefile.exists())
			epcachefile.delete();
		File htmfile = new File(htmname);
		if (htmfile.exists())
			htmfile.delete();
		File htmlfile = new File(htmlname);
		if (htmlfile.exists())
			htmlfile.delete();
	}

	/**
	 * Accepts every name except the seven given exact names; the non-short-circuit | still yields
	 * a plain OR, only evaluating all seven tests.
	 */
	public static FilenameFilter getFileExtensionFilter(final String extdat, final String extindex, final String extumd,
			final String extepub, final String extepcache, final String exthtm, final String exthtml) {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {

				if (name.equals(extdat) | name.equals(extindex) | name.equals(extumd) | name.equals(extepub)
						| name.equals(extepcache) | name.equals(exthtm) | name.equals(exthtml)) {
					return false;
				} else
					return true;
			}
		};
	}

	/**
	 * Deletes every regular file in EXTERN_PATH except the seven derived from bookname, so the
	 * open book keeps its files while all others lose theirs; subfolders stay.
	 */
	public void delete_all_Cache(String bookname) {
		String name = (new File(bookname)).getName();
		String base;
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
		} else {
			base = name;
		}
		name = base + ".dat";
		String cachename = name;
		String indexname = base + ".idx";
		String umdname = base + ".umd";
		String epubname = base + ".epub";
		String epcachename = base + ".epcache";
		String htmname = base + ".htm";
		String htmlname = base + ".html";
		File dir = new File(BookPageFactory.EXTERN_PATH);
		// 给文件列表写了一个过滤器
		File[] filesList = dir.listFiles(getFileExtensionFilter(cachename, indexname, umdname, epubname, epcachename,
				htmname, htmlname));

		// listFiles returns null if EXTERN_PATH is not a readable directory; nothing is cached then.
		if (filesList == null)
			return;
		for (File file : filesList) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * DELETE warns and stops on the open book's row, otherwise removes the row by _id and, only
	 * when storage reports a removal, requeries, redraws and deletes the files. DELETE_ALL acts on
	 * the open book name, not the pressed row.
	 */
	public boolean onContextItemSelected(MenuItem aItem) {
		// A long press selects nothing, so the cursor is moved to the pressed row first.
		cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo()).position);
		switch (aItem.getItemId()) {
		case DELETE:
			// Compared without case, so a row differing only in case is also refused.
			if (mCurrentBookName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndexOrThrow("bookname")))) {
				Toast.makeText(this, R.string.warning, Toast.LENGTH_LONG).show();
				break;
			}
			// Read while the cursor still points at the pressed row, before requery reloads it.
			String name = cursor.getString(cursor.getColumnIndexOrThrow("bookname"));
			if (mBookList.deleteBook(cursor.getInt(cursor.getColumnIndexOrThrow("_id"))) > 0) {
				cursor.requery();
				getListView().invalidateViews();
				deleteCache(name);
			}

			break;
		case SHARE:
			String strPath = cursor.getString(cursor.getColumnIndexOrThrow("bookname"));
			shareFile(strPath);
			break;
		case DELETE_ALL:

			if (mBookList.deleteBook(mCurrentBookName) > 0) {
				cursor.requery();
				getListView().invalidateViews();
				delete_all_Cache(mCurrentBookName);
			}

			break;

		}
		return false;

	}

	@Override
	protected void onDestroy() {
		mBookList.close();
		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.listview);
		Bundle bundle = getIntent().getExtras();
		// getExtras is null when the intent carries no extras, and onCreate then fails here, so
		// callers must supply bookname.
		mCurrentBookName = bundle.getString("bookname");

		mBookList = new BookStorage(this);
		mBookList.open();
		browseToHistory();
		setSelection(0);
		// Keeps the cursor on the row highlighted by keys.
		getListView().setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				cursor.moveToPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		getListView().setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.contentMenu);
				menu.add(0, HistoryBrowser.this.DELETE, 0, R.string.delete);
				menu.add(0, HistoryBrowser.this.SHARE, 6, R.string.share);
				menu.add(0, HistoryBrowser.this.DELETE_ALL, 7, R.string.deleteall);
			}
		});
	}

	private void browseToHistory() {
		setTitle(getString(R.string.str_history) + " - " + getString(R.string.app_name));
		fill();
	}

	private void fill() {
		mDirectoryList.clear();
		// Kept in the field so click and menu handlers can move it; HistoryAdaptor fills each row
		// itself beyond the from/to mapping.
		cursor = mBookList.getHistory();
		String[] from = new String[] { "shortname" };
		int[] to = new int[] { R.id.book_filename };
		HistoryAdaptor adapter = new HistoryAdaptor(this, R.layout.browser_item_book_simple, cursor, from, to);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list position is the cursor row; its bookname and lastpath go back as filename and
		// path, and id is the row id narrowed to int.
		cursor.moveToPosition(position);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("filename", cursor.getString(cursor.getColumnIndexOrThrow("bookname")));
		bundle.putString("path", cursor.getString(cursor.getColumnIndexOrThrow("lastpath")));
		bundle.putInt("id", (int) id);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the spinner enabled by the window feature requested in onCreate.
		setProgressBarIndeterminateVisibility(false);
	}
}
