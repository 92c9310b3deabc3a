package com.jalratec.ezreader;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ezreader.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the open book's bookmarks ("begin:save:page:total:text") and returns to the reader at
 * the picked one, by writing its position into the book's BookStorage row.
 */
public class BookmarksBrowser extends ListActivity {
	/**
	 * One item per entry of mBookmarks, in the same order, so a clicked position indexes both
	 * lists.
	 */
	private List<IconText> mBookmarkList = new ArrayList<IconText>();
	private ArrayList<String> mBookmarks;
	private String mCurrentBookName;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.listview);
		Bundle bundle = getIntent().getExtras();
		mBookmarks = bundle.getStringArrayList("bookmarks");
		mCurrentBookName = bundle.getString("bookname");
		setTitle(getString(R.string.bookmark) + " - " + getString(R.string.app_name));

		for (String bookmark : mBookmarks) {
			// The limit of 5 keeps any ':' in the text inside parts[4]. Example: "120:480:2:0:Once
			// upon" shows "Once upon" with info "2/" and readpage, because a total of 0 means the
			// book is not indexed yet.
			String[] parts = bookmark.split(":", 5);
			String info = parts[2] + "/" + (parts[3].equals("0") ? getString(R.string.readpage) : parts[3]);
			mBookmarkList.add(new IconText(parts[4], info, getResources().getDrawable(R.drawable.bookmark)));
		}
		IconTextListAdapter adapter = new IconTextListAdapter(this);
		adapter.setListItems(mBookmarkList);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// A field that is not a number throws NumberFormatException from the parseInt calls below.
		String[] parts = mBookmarks.get(position).split(":", 5);
		// mainwin reopens the book from its row when it comes back, so the row carries the
		// bookmark's position.
		mainwin.mBookList.update(mCurrentBookName, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
				Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), BookPageFactory.m_mbReadCount, 0);
		// filename names the book for the reader to reopen after RESULT_OK.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("filename", mCurrentBookName);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
