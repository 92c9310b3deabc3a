/*
 * Pages and draws a plain-text book that is memory-mapped whole, holding the current page as a
 * pair of byte offsets into the mapping. openbook detects the charset, derives cache file names,
 * maps the file and loads a saved page index and bookmarks; without an index it starts PageTaskEx,
 * which first appends any leftover epub text and then records "begin:end" offsets per page.
 * nextPage and prePage move the window through pageDown and pageUp, which cut paragraphs at
 * newline bytes and wrap them with Paint.breakText, and onDraw paints the lines and a status bar.
 * gotoPage jumps by index or starts looperThread, which reports progress to the Handler with
 * message codes 0 to 3 and -1. The position, page and read-count fields are static, so every
 * instance shares them.
 */
package com.jalratec.ezreader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.ezreader.free.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class BookPageFactory {
	
	
	/**
	 * Battery text from setBattery; refreshTime appends it to the clock when it is non-empty.
	 * Static, so shared across instances.
	 */
	static String mbattery = "";
	/**
	 * Clock string rebuilt by refreshTime on each onDraw and drawn at the left of the status bar.
	 */
	static String mTime = "";
	
    public static boolean mForceWrap = true ;
	/**
	 * Folder for the per-book .dat page index, .idx bookmarks and .epcache epub list; the
	 * constructor creates it when storage is mounted read-write.
	 */
	public static final String EXTERN_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/ezreader/";

	/**
	 * Text area size, the screen size minus both margins; calNewFont sets both.
	 */
	private float mVisibleWidth;
	private float mVisibleHeight;
	/**
	 * Set when prePage or nextPage could not move because the window is already at the start or
	 * end of the file.
	 */
	private boolean m_isfirstPage,m_islastPage;
	
	private int mWidth;
	private int mHeight;

	private File book_file = null;
	public String bookname = null;
	public String bookpath = null;
	private String cachename = null;
	private String booksmarkname = null;
	private String epubcache = null;
	/**
	 * True once pagelist holds a full index; saveBookInfo writes the .dat file only when it is
	 * set.
	 */
	private boolean isPageIndexed = false;
	private String shortname = null;
	/**
	 * Cleared while PageTaskEx appends epub text to the book, during which gotoPage only shows a
	 * toast.
	 */
	private boolean isFileReady = true;
	private MappedByteBuffer m_mbBuf = null; //存储打开的整个文件内容
	private int m_mbBufLen = 0; //存储打开的整个文件长度
	public static int m_mbBufBegin = 0; //存储打开文件页的开始指针
	public static int m_mbBufEnd = 0; 	//存储打开文件页的结束指针
	/**
	 * pageDown copies m_mbBufEnd here before laying out, so it holds the start offset of the page
	 * just produced; saveBookInfo and getBookmarkTag record it.
	 */
	public int m_mbBufSave = 0; // 存储打开文件之前的结束位置
	/**
	 * Page number at which read counting last restarted; calculateCount adds the pages moved since
	 * then to m_mbReadCount.
	 */
	public static int m_mbStartFlag = 0;
	public static int m_mbReadCount = 0;
	/**
	 * Set by get_charset; it picks the newline byte pattern in readParagraphForward and
	 * readParagraphBack and the decoding in the layout loops.
	 */
	private String m_strCharsetName = "GBK";
	ProgressDialog pb;
	private Bitmap m_book_bg = null;
	private boolean mBookFound = false;
	/**
	 * Lines of the page on screen; when empty, onDraw lays out a fresh page with pageDown from
	 * m_mbBufEnd.
	 */
	public Vector<String> m_lines = new Vector<String>();
	/**
	 * Zero means the count is not known yet, and the status bar shows the loading text instead of
	 * a total.
	 */
	public static int m_mbPageTotal = 0;
	public static int m_mbPage = 0;
	/**
	 * Lines per page, fixed in the constructor from mVisibleHeight and the font metrics.
	 */
	private int mLineCount;
	private int m_fontSize = 30;
	private int m_textColor = 0xff000000;
	private int m_backColor = 0xffff9e85;
	private int marginWidth = 12;
	private int marginHeight = 20;
	private int defScreenWidth = 480;
	private int mlinespace = 3;
	public boolean usePictureAsBackground = false;
	/**
	 * One "begin:end" byte-offset entry per page, page n at index n-1, built by PageTaskEx or
	 * loaded from the .dat file.
	 */
	private ArrayList<String> pagelist = new ArrayList<String> ();
	public ArrayList<String> bookmarklist = new ArrayList<String> ();
	/**
	 * List loaded from the .epcache file: element 0 is the epub path and the rest are zip entry
	 * names still to convert.
	 */
	public ArrayList<String> mSrcList = new ArrayList<String> ();
	private mainwin mContext;
	Canvas mDrawing, mNextDrawing;
	private	Paint mPaint, mInfoPaint;
	looperThread mJumpThread = null;
	PageTaskEx mCollectThread = null;
	
	/**
	 * calNewFont must run before the paints are set up, as it sets m_fontSize and the margins from
	 * mWidth and mHeight assigned just above. Example: w=720, h=1280 gives scale 1.5, font 36,
	 * margins 22 and 30, spacing 7, visible height 1220, so mLineCount = 1220/43 = 28.
	 */
	public BookPageFactory(mainwin context, int w, int h) {
		mWidth = w;
		mHeight = h;
		calNewFont(w);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setTextSize(m_fontSize);  
        mPaint.setColor(m_textColor);

        mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoPaint.setTextAlign(Align.LEFT);
        mInfoPaint.setTextSize((int)(m_fontSize/1.4));  
        mInfoPaint.setColor(Color.DKGRAY);
		mContext = context;
		// Computed once here; a later calNewFont call changes the margins and m_fontSize but
		// neither this count nor the paint text sizes.
		mLineCount = (int)(mVisibleHeight/(m_fontSize + mlinespace));
        if(isSDcardAvailable()==1) {
            File file = new File(EXTERN_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
	}
	
	/**
	 * Scales the base sizes by width relative to 480 pixels, capped at 2. Example: w=480 gives
	 * font 24, margins 15 and 20, spacing 5; w=1200 gives 2.5, capped to 2, so font 48.
	 */
	public void calNewFont(int w){
		float scale = (float)w / defScreenWidth;
		if(scale > 2)
			scale = 2;
		m_fontSize = (int)(24 * scale);
		marginWidth = (int)(15 * scale);
		marginHeight = (int)(20 * scale);
		mlinespace = (int)(5 * scale);
		mVisibleWidth = mWidth - marginWidth * 2;
		mVisibleHeight = mHeight - marginHeight * 2;
	}
    
    protected CharSequence getString(int id) {
        return mContext.getApplicationContext().getString(id);
    }
    
	public void setBattery(String battery) {
		mbattery = battery;
	}

	public void freeBg() {
		if(m_book_bg != null)
		{
			m_book_bg.recycle();
			m_book_bg = null;
		}
	}
	
	public String getBattery() {
		return mbattery;
	}
	
	/**
	 * arg1 carries a page number; the handler uses it as the dialog maximum for code 0 and as the
	 * progress for code 1.
	 */
	private void sendMsg(int what, int page)
    {
    	Message m=new Message();
    	m.what=what;
    	m.arg1=page;
        handler.sendMessage(m);
    }

	/**
	 * Code 0 builds and shows the jump dialog, 1 updates its progress, 2 ends a finished jump and
	 * redraws, 3 only dismisses, and -1 dismisses and stops the jump thread. Codes other than 0
	 * use pb, so they expect a code 0 message to have created it first.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg)
		{
			if(!Thread.currentThread().isInterrupted()){
			switch(msg.what){
			case 0:
				pb=new ProgressDialog(mContext, 0);
	            pb.setTitle(getString(R.string.jumping));
	            pb.setCancelable(false);
	            pb.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            pb.setMax(msg.arg1);
	            pb.setButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    // Stopping the thread posts code 3, which dismisses this dialog.
	                    checkJumpThread();
	                }
	            });
	            pb.show();
	            // Starts at the maximum; the first code 1 message then sets it back to the page
	            // count reached.
	            pb.setProgress(msg.arg1);
				break;
			case 1:
				pb.setProgress(msg.arg1);
				break;
			case 2:
				pb.dismiss();  
				// Clearing m_lines makes the next onDraw run pageDown from m_mbBufEnd, which
				// showJump has set to the target page's start.
				m_lines.clear();
			    m_mbStartFlag = m_mbPage;
			    mContext.updateDocument();
			    checkJumpThread();
				break;
			case 3:
				pb.dismiss();  
				break;
			case -1:
				pb.dismiss();  
				checkJumpThread();
				break;
			}
			}
			super.handleMessage(msg);
		}

	};
    
	/**
	 * Counts the pages read so far before moving. Without an index, or when the target is past an
	 * index that ends before the file does, looperThread lays pages out from offset 0; a target
	 * past a complete index is clamped to the last page. Otherwise the offsets come from pagelist.
	 */
	public void gotoPage(int page) throws IOException{
		if(isFileReady == false){
			Toast.makeText(mContext, R.string.isworking, Toast.LENGTH_LONG).show();
			return;
		}
		calculateCount();
		if(page <= 0)
			page = 1;
		if(pagelist.size() == 0){
			checkJumpThread();
			mJumpThread = new looperThread(page,0,0,0);
			mJumpThread.start();
			return;
		}else if(page > pagelist.size()){
			File file = new File(bookname);
			long fileLen = file.length();
			String lastPage = pagelist.get(pagelist.size()-1);
			// End offset of the last indexed page; a value below the file length means the index
			// is not yet complete.
			long lastEnd = Integer.parseInt(lastPage.substring(lastPage.lastIndexOf(":")+1));
			if(lastEnd < fileLen){
				checkJumpThread();
				mJumpThread = new looperThread(page,0,0,0);
				mJumpThread.start();
				return;
			}else
				page = pagelist.size();
		}
		if(page == 1){
			m_mbBufBegin= 0;
			m_mbBufEnd = 0;
		}else{
			// Takes the previous page's entry so that m_mbBufEnd becomes the target's start
			// offset; pageDown then overwrites m_mbBufBegin. Example: page 3 reads pagelist[1]
			// "a:b", and the redraw lays out from b.
			String prevPage = pagelist.get(page-2);
			int t = prevPage.lastIndexOf(":");
			m_mbBufBegin = Integer.parseInt(prevPage.substring(0,t));
			m_mbBufEnd = Integer.parseInt(prevPage.substring(t+1));
		}
		m_lines.clear();
		m_mbPage = page;
		m_mbStartFlag = m_mbPage;
		mContext.updateDocument();
	}
	
	public void clearPageCache(){
		 File file = new File(EXTERN_PATH + cachename);
		 if(file.exists())
			 file.delete();
	}
	
	public void clearBookmarks(){
		 File file = new File(EXTERN_PATH + booksmarkname);
		 if(file.exists())
			 file.delete();		
	}

	public int getPageNo(){
		return m_mbPage;
	}
	
	public int getReadPageNumber(){
		return m_mbReadCount;
	}
	
	/**
	 * Replaces the contents while keeping the same list object.
	 */
	public void updateBookmarks(ArrayList<String> updatelist){
		bookmarklist.clear();
		bookmarklist.addAll(updatelist);
	}
	
	/**
	 * Returns 1 when mounted read-write, 0 when mounted read-only and -1 for any other state.
	 */
	private int isSDcardAvailable()
	{
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status)?1:
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)?0:-1;
	}
	
	/**
	 * Deletes the old .dat file, then serializes pagelist into it; loadPages reads it back.
	 */
	public void savePages() throws IOException{
		if(isSDcardAvailable()==0)
			Toast.makeText(mContext, R.string.readonly, Toast.LENGTH_LONG).show();
		else{
			clearPageCache();
			FileOutputStream outStream = new FileOutputStream(EXTERN_PATH + cachename);
			ObjectOutputStream objstream = new ObjectOutputStream(outStream);
			objstream.writeObject(pagelist);
			objstream.close();	
		}		
	}
	
	/**
	 * Same as savePages but for bookmarklist and the .idx file.
	 */
	public void saveBookmarks() throws IOException{
		if(isSDcardAvailable()==0)
			Toast.makeText(mContext, R.string.readonly, Toast.LENGTH_LONG).show();
		else{
			clearBookmarks();
			FileOutputStream outStream = new FileOutputStream(EXTERN_PATH + booksmarkname);
			ObjectOutputStream objstream = new ObjectOutputStream(outStream);
			objstream.writeObject(bookmarklist); 
			objstream.close();
		}	
	}
	
	/**
	 * Picks a charset from a byte-order mark, or else by scanning for UTF-8 sequences, defaulting
	 * to GBK. The scan stops at a byte of 0xF0 or above, at a stray continuation byte (0x80 to
	 * 0xBF) and at the first three-byte lead; a two-byte sequence with a valid continuation lets
	 * it go on. Example: E4 B8 AD makes it UTF-8, while an all-ASCII file reaches the end and
	 * stays GBK.
	 */
	public static String get_charset(File file)
	{
		String charset = "GBK";
		byte[] first3Bytes = new byte[3];
	    final int MARK_SIZE = 10;
		try {
			boolean checked = false;
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			bis.mark(MARK_SIZE);
			if (bis.read(first3Bytes, 0, 3) == -1) {
				bis.close();
				return charset; // empty file, return anything
			}
			if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
				charset = "UTF-16LE";
				checked = true;
			} else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte)0xFF) {
				charset = "UTF-16BE";
				checked = true;
			}
			else if(first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte)0xBF ) {
				charset = "UTF-8";
				checked = true;
			}
			// The mark covers the three bytes just read, so the scan restarts at byte 0.
			bis.reset();
			if (!checked) {
				int read;
				while ((read = bis.read()) != -1) {
					if (read >= 0xF0)
						break;
					if (0x80 <= read && read <= 0xBF)	//ifis UTF-8, one byte must begin 0xxxxxxxb,or 110xxxxxb...
						break;
					if (0xC0 <= read && read <= 0xDF) {
						read = bis.read();
						if (!(0x80 <= read && read <= 0xBF)) //ifis UTF-8, this byte must 10xxxxxxb
							break;
					} else if (0xE0 <= read && read <= 0xEF) {
						read = bis.read();
						if (0x80 <= read && read <= 0xBF) {
							read = bis.read();
							if(0x80 <= read && read <= 0xBF){
								charset = "UTF-8";
								break;
							}else
								break;
						} else
							break;
					}
				}
			}
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return charset;
	}

	/**
	 * Deserializer that resolves only ArrayList and String; any other class in the stream throws
	 * InvalidClassException, which the loaders catch and print. Used for the page, bookmark and
	 * epub list files.
	 */
	private static ObjectInputStream openStringListStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in list file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Stops a running jump; its shutDownThread also posts code 3 to dismiss the dialog. A thread
	 * that has already finished is left referenced.
	 */
	public void checkJumpThread(){
		if(mJumpThread == null){
			return;
		}
		if(!mJumpThread.isShutDown()){
			mJumpThread.shutDownThread();
			mJumpThread = null;
		}
	}
	
	/**
	 * cancel(true) interrupts the task and shutDownThread sets the flag its loops poll. The
	 * reference is kept afterwards.
	 */
	public void checkCollectThread(){
		if(mCollectThread == null){
			return;
		}
		if(mCollectThread.getStatus()!=AsyncTask.Status.FINISHED){			
			mCollectThread.cancel(true);
			mCollectThread.shutDownThread();
		}
	}	
	
	/**
	 * Returns 0 when storage is not mounted read-write, the .dat file is missing or reading fails;
	 * a failed read leaves pagelist as it was.
	 */
	public int loadPages(){
		int pagecount = 0;
		
		if(isSDcardAvailable()==1){
			File f1 = new File(EXTERN_PATH + cachename);
			if(!f1.exists())
				return pagecount;
			try {
				FileInputStream inStream = new FileInputStream(EXTERN_PATH + cachename);
				BufferedInputStream bis = new BufferedInputStream(inStream);
				ObjectInputStream ois = openStringListStream(bis);
				pagelist = (ArrayList<String>) ois.readObject();
				ois.close();
				pagecount = pagelist.size();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return pagecount;
	}
	
	public void loadBookmarks(){
		if(isSDcardAvailable()==1){
			File f1 = new File(EXTERN_PATH + booksmarkname);
			if(!f1.exists())
				return;
			try {
				FileInputStream inbkmk = new FileInputStream(EXTERN_PATH + booksmarkname);
				BufferedInputStream bis = new BufferedInputStream(inbkmk);
				ObjectInputStream ois = openStringListStream(bis);
				bookmarklist = (ArrayList<String>) ois.readObject();
				ois.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Inserts a book row the first time and updates it afterwards; both store m_mbBufSave, the
	 * start of the last page pageDown produced. The page index is written only once it is
	 * complete.
	 */
	public void saveBookInfo() throws IOException{

		if(mBookFound){
			mainwin.mBookList.update(bookname, m_mbBufBegin, m_mbBufSave, m_mbPage, m_mbPageTotal, m_mbReadCount, 0);
		}else{
			mainwin.mBookList.insert(bookname, shortname, bookpath, m_mbBufBegin, m_mbBufSave, m_mbPage, m_mbPageTotal, m_mbReadCount, 0);
			mBookFound = true;
		}
		
		if(isPageIndexed)
			savePages();
		saveBookmarks();
	}

	/**
	 * True means a usable index was loaded, so openbook skips PageTaskEx.
	 */
	public boolean loadBookInfo(String bn){
		int pagetotal = mainwin.mBookList.select(bn);
		
		// A found row with a page total of 0 counts as not indexed. An empty or unreadable page
		// file also forces reindexing.
		mBookFound = pagetotal > -1;
		isPageIndexed = pagetotal > 0;
		if(isPageIndexed){
			int pagecount = loadPages();
			if(pagecount == 0){
				m_mbPageTotal = 0;
				isPageIndexed = false;
			}
		}
		loadBookmarks();
		return isPageIndexed;
	}
	
	/**
	 * 24-hour time from a default-locale SimpleDateFormat; with a battery string it reads like
	 * "09:30|" followed by that string.
	 */
	public void refreshTime(){
	    Date now = new Date();
	    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	    if(mbattery.length() == 0)
	    	mTime = format.format(now);
	    else
	    	mTime = format.format(now) + "|" + mbattery;
	}
	
	/**
	 * Resets all per-book state, including the shared static positions and counters; paints,
	 * colors, the background bitmap and any running threads are left as they are.
	 */
	public void clearBookInfo(){
    	mDrawing = null;
		isPageIndexed = false;
		mNextDrawing = null;
		book_file = null;
		bookname = null;
		bookpath = null;
		cachename = null;
		booksmarkname = null;
		epubcache = null;
		m_mbBuf = null;
	    m_mbBufLen = 0;
	    m_mbBufBegin = 0;
	    m_mbBufEnd = 0; 
	    m_mbBufSave = 0;
	    m_mbStartFlag = 0;
	    m_mbReadCount = 0;
	    m_strCharsetName = "GBK";
	    m_mbPageTotal = 0;
	    m_mbPage = 0;
		mBookFound = false;
	    m_lines.clear();
	    pagelist.clear();
	    bookmarklist.clear();
	    mSrcList.clear();
	    isFileReady = true;
	}
	
	/**
	 * The order matters: clearBookInfo resets state, the charset is found before any decoding,
	 * cache names come from the file name, the mapping must exist before layout, and indexing
	 * starts only if loadBookInfo found no index. Example: "novel.txt" gives novel.dat, novel.idx
	 * and novel.epcache; ".txt" has its dot at 0, so the whole name is kept, giving ".txt.dat".
	 */
	public void openbook(String filename, String path, Canvas currentPage, Canvas nextPage) throws IOException{
		clearBookInfo();
		mDrawing = currentPage;
		mNextDrawing = nextPage;
		bookname = filename;
		bookpath = path;
		book_file = new File(filename);
		m_strCharsetName = get_charset(book_file);
		
		long lLen = book_file.length();
		shortname = book_file.getName();
		cachename = book_file.getName();
		int t = cachename.lastIndexOf('.');
		if(t<=0)
			t = cachename.length();
		cachename = cachename.substring(0, t) + ".dat";
		booksmarkname = cachename.substring(0, t) + ".idx";
		epubcache = cachename.substring(0, t) + ".epcache";

		// Offsets are ints throughout, so the length is cast here.
		m_mbBufLen = (int) lLen;
		// The whole book is mapped read-only, and every read uses absolute offsets into m_mbBuf.
		// The mapping stays valid after the file is closed.
		RandomAccessFile raf = new RandomAccessFile(book_file, "r");
		m_mbBuf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, lLen);
		raf.close();
		
		if(!loadBookInfo(bookname)){
			checkCollectThread();
			mCollectThread = new PageTaskEx();
			mCollectThread.execute(filename);				
		}
	}
	
	/**
	 * Returns the bytes of the paragraph that ends at nFromPos, scanning back to the byte after
	 * the previous newline. The newline just before nFromPos is skipped because it ends this same
	 * paragraph. Example: "ab\ncd\n" with nFromPos 6 skips index 5, stops at the newline at 2 and
	 * returns "cd\n". For UTF-16 the scan moves back one byte at a time and tests each adjacent
	 * pair.
	 */
	protected byte[] readParagraphBack(int nFromPos)
	{
		int i;
		byte b0, b1;
		if (m_strCharsetName.equals("UTF-16LE")) {
			i = nFromPos - 2;
			while (i > 0){
				b0 = m_mbBuf.get(i);
				b1 = m_mbBuf.get(i + 1);
				if (b0 == 0x0a && b1 == 0x00 && i != nFromPos - 2){
					i += 2;
					break;
				}
				i--;
			}
			
		} else if (m_strCharsetName.equals("UTF-16BE")) {
			i = nFromPos - 2;
			while (i > 0){
				b0 = m_mbBuf.get(i);
				b1 = m_mbBuf.get(i + 1);
				if (b0 == 0x00 && b1 == 0x0a && i != nFromPos - 2){
					i += 2;
					break;
				}
				i--;
			}
		}else{
			i = nFromPos - 1;
			while (i > 0){
				b0 = m_mbBuf.get(i);
				if (b0 == 0x0a && i != nFromPos - 1)
				{
					i++;
					break;
				}
				i--;
			}
		}	
		// Reached in UTF-16 when nFromPos is 1, so the start is -1 and the loop never runs.
		if(i < 0)
			i = 0;
		byte[] buf = new byte[nFromPos - i];		
		for(int j=0;j<nFromPos - i;j++)
		{
			buf[j] = m_mbBuf.get(i+j);
		}
		return buf;
	}
	
	/**
	 * Returns bytes from nFromPos up to and including the next newline, or to the end of the
	 * mapping. Example: "ab\ncd" from 0 gives "ab\n", and from 3 gives "cd". The UTF-16 loops read
	 * whole pairs, so they stop before a lone trailing byte.
	 */
	protected byte[] readParagraphForward(int nFromPos)
	{
		int nStart = nFromPos;
		int i = nStart;	
		byte b0, b1;		
		// 根据编码格式判断换行
		if (m_strCharsetName.equals("UTF-16LE")) {
			while (i < m_mbBufLen - 1)
			{
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x0a && b1 == 0x00)
					break;
			}
		} else if (m_strCharsetName.equals("UTF-16BE")) {
			while (i < m_mbBufLen - 1)
			{
				b0 = m_mbBuf.get(i++);
				b1 = m_mbBuf.get(i++);
				if (b0 == 0x00 && b1 == 0x0a)
					break;
			}
		} else {
			while (i < m_mbBufLen)
			{
				b0 = m_mbBuf.get(i++);
				if (b0 == 0x0a)
				{
					break;
				}
			}
		}
		int nParaSize = i - nStart;
		byte[] buf = new byte[nParaSize];
		for(int j=0;j<nParaSize;j++)
		{
			buf[j] = m_mbBuf.get(nFromPos + j);
		}		
		return buf;		
	}
	
	/**
	 * Lays out up to mLineCount lines forward from m_mbBufEnd. Each paragraph is decoded, its line
	 * ending stripped and the text wrapped with breakText; a blank paragraph becomes one empty
	 * line. If the page fills mid-paragraph, the unshown text plus its line ending is re-encoded
	 * and subtracted, so m_mbBufEnd ends at the first unshown character and the next page starts
	 * there. On return m_mbBufBegin and m_mbBufSave hold the page start.
	 */
	protected Vector<String> pageDown() 
	{
		String strParagraph = "";
		Vector<String> lines = new Vector<String>();
		m_mbBufSave = m_mbBufEnd;
		while (lines.size() < mLineCount && m_mbBufEnd < m_mbBufLen)
		{
			byte[] paraBuf = readParagraphForward(m_mbBufEnd);
			m_mbBufEnd += paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String strReturn = "";
			if (strParagraph.indexOf("\r\n") != -1) {
				strReturn = "\r\n";
				strParagraph = strParagraph.replaceAll("\r\n", "");
			} else if (strParagraph.indexOf("\n") != -1) {
				strReturn = "\n";
				strParagraph = strParagraph.replaceAll("\n", "");
			}
			
			int eoln = strParagraph.length();
			if (eoln == 0) { 
				lines.add(strParagraph);
			}
			while(eoln>0) {
				int breakSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
				lines.add(strParagraph.substring(0, breakSize));
				strParagraph = strParagraph.substring(breakSize);
				if(lines.size() >= mLineCount)
					break;
				eoln -= breakSize; 
				
			}
			// Example: a 102-byte GBK paragraph ending in CRLF, with 40 bytes of text left over,
			// moves m_mbBufEnd back by 42, to 60 bytes into the paragraph.
			if (strParagraph.length()!=0) {
				try {
					m_mbBufEnd -= (strParagraph+strReturn).getBytes(m_strCharsetName).length;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		m_mbBufBegin = m_mbBufSave;
		return lines;
	}

	/**
	 * Walks back whole paragraphs from m_mbBufBegin, prepending their wrapped lines until there
	 * are at least mLineCount or the file start is reached, then drops surplus top lines and
	 * advances m_mbBufBegin by their encoded size. Example: with 20 lines per page and 23
	 * gathered, the first 3 are dropped. m_mbBufEnd is set to the new start so that pageDown lays
	 * the previous page out forward.
	 */
	protected void pageUp()
	{		
		if(m_mbBufBegin < 0)
			m_mbBufBegin = 0;
		Vector<String> lines = new Vector<String>();
		String strParagraph = "";			
		while (lines.size() < mLineCount && m_mbBufBegin > 0){
			Vector<String> paraLines = new Vector<String>();
			byte[] paraBuf = readParagraphBack(m_mbBufBegin);
			m_mbBufBegin -= paraBuf.length;
			try {
				strParagraph = new String(paraBuf, m_strCharsetName);			
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strParagraph = strParagraph.replaceAll("\r\n", "");
			strParagraph = strParagraph.replaceAll("\n", "");
			
			if (strParagraph.length()==0) { 
				paraLines.add(strParagraph);
			}
			while(strParagraph.length()>0) {
				int breakSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
				paraLines.add(strParagraph.substring(0, breakSize));
				strParagraph = strParagraph.substring(breakSize);
			}
			// Inserting at 0 keeps earlier paragraphs above later ones.
			lines.addAll(0, paraLines);			
		}		
		while (lines.size() > mLineCount)
		{
			try {
				m_mbBufBegin += lines.get(0).getBytes(m_strCharsetName).length;
				lines.remove(0);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}		
		m_mbBufEnd = m_mbBufBegin;		
	}
	  
	//读上一页
	protected void prePage() throws IOException 
	{
		if(m_mbBufBegin <= 0)
		{
			m_mbBufBegin = 0;
			m_isfirstPage = true;
			return;
		}
		else
			m_isfirstPage = false;
		// pageUp finds the previous page's start, then pageDown lays it out, so wrapping matches
		// forward reading.
		m_lines.clear();
		pageUp();
		m_lines = pageDown();
		m_mbPage--; 
	}
	
	//读下一页
	public void nextPage() throws IOException
	{
		// At or past the end of the mapping only the last-page flag is set and the page stays.
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		} 
		else{
			m_islastPage = false;
		}
		m_lines.clear();
		m_mbBufBegin = m_mbBufEnd;
		m_lines = pageDown();
	    	m_mbPage++;
	}

	/**
	 * Returns the first line with any non-whitespace, with whitespace removed and cut to 14
	 * characters, or null when every line is blank.
	 */
	public String getCurrentLineasBookmark() {

		for (String line : m_lines) {
			if(line.length() > 0){
		        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		        Matcher m = p.matcher(line);
		        String dest = m.replaceAll("");
		        if(dest.length() > 0){
		        	int max = 14;
		        	if(dest.length() > max)
		        		dest = dest.substring(0, max);
		        	return dest;
		        }
			}
		}
		return null;
	}

	/**
	 * Format "begin:save:page:total"; after pageDown begin and save are both the page start, e.g.
	 * "8000:8000:5:120" for page 5 of 120 starting at byte 8000.
	 */
	public String getBookmarkTag(){
		return String.valueOf(m_mbBufBegin)+":"+String.valueOf(m_mbBufSave)+":"+String.valueOf(m_mbPage)+":"+String.valueOf(m_mbPageTotal);
	}
	
    public void setColor(int text, int status, int background) {
    	m_textColor = text;
    	mInfoPaint.setColor(status);
        mPaint.setColor(m_textColor);
        m_backColor = background;
    }

	/**
	 * Baselines start at marginHeight - marginWidth and step by font size plus spacing; at scale 1
	 * they fall at 29, 58, 87. The status bar is drawn even when pageDown yields no lines.
	 */
	public void onDraw(boolean isUseNext) {
		Canvas canvas = (isUseNext) ? mNextDrawing : mDrawing;
	      if(m_lines.size() == 0)
	    	  m_lines = pageDown();
	      if(m_lines.size() > 0){
	        	if(usePictureAsBackground)
	        		canvas.drawBitmap(m_book_bg, 0, 0, null);	
	        	else
	        		canvas.drawColor(m_backColor, PorterDuff.Mode.SRC_OVER);
	            int y = marginHeight - marginWidth;

	            for (String strLine : m_lines) {
	            	y += m_fontSize;
		            canvas.drawText(strLine, marginWidth + 2, y , mPaint); 
		            y += mlinespace;
	            }
	        }
	     refreshTime();
	     onDrawInfo(isUseNext);
	}
	
	/**
	 * Expects setBgBitmap to have supplied m_book_bg.
	 */
	public void onDrawbackground(Canvas canvas) {
		if(m_book_bg == null)
			Log.d("Evan", "m_book_bg is null");
        canvas.drawBitmap(m_book_bg, 0, 0, null);
    	canvas.drawText(mContext.getApplicationContext().getString(R.string.usage), marginWidth + 2, marginHeight + m_fontSize , mPaint);
	}

	/**
	 * Paints the bottom strip: the title centered, the clock at the left and page/total at the
	 * right, all on a baseline 4 pixels above the bottom, with a rule above. A page number of 0 is
	 * shown and stored as 1.
	 */
	public void onDrawInfo(boolean isUseNext) {
		int w,f;
		Canvas canvas = (isUseNext) ? mNextDrawing : mDrawing;
		Rect statusRect = new Rect();
		
		statusRect.left = 0;
		statusRect.right = mWidth;
		statusRect.top = mHeight - marginHeight;
		statusRect.bottom = mHeight;
		if(usePictureAsBackground)
			canvas.drawBitmap(m_book_bg, statusRect, statusRect, null); 
		String status = "";
        m_mbPage = (m_mbPage==0)?1:m_mbPage;
        if(m_mbPageTotal<1)
        	status = Integer.toString(m_mbPage) + "/" + getString(R.string.loading);
        else
        	status = Integer.toString(m_mbPage) + "/" + Integer.toString(m_mbPageTotal);
        w = (int) mInfoPaint.measureText(shortname)+1;
        f = (w>mWidth/2)?(w-mWidth/4):(w-mWidth/2);
        // A title wider than half the screen keeps a share (w - mWidth/4)/w of its characters and
        // adds "~" before the extension. Example: mWidth 480 and a 300-pixel, 30-character name
        // give f=180 and fc=18. The short form replaces shortname, so later draws reuse it.
        if(w > mWidth/2){
        	int fc = shortname.length()*f/w;
        	int dot = shortname.lastIndexOf('.');
        	if(dot<=0)
        		dot = shortname.length();
        	String ext = shortname.substring(dot);
        	String base = shortname.substring(0, dot);
        	base = base.substring(0, fc);
        	base = base + "~" + ext;
        	shortname = base;
        }
        w = (int) mInfoPaint.measureText(shortname)+1;
        f = (mWidth - w)/2;
        canvas.drawText(shortname, f, mHeight - 4, mInfoPaint); 

        w = (int) mInfoPaint.measureText(status)+1;
        canvas.drawText(status, mWidth - w, mHeight - 4, mInfoPaint); 
        canvas.drawText(mTime, 5 , mHeight - 4, mInfoPaint); 
        f = mHeight - marginHeight - mlinespace * 2;
        canvas.drawLine(0, f, mWidth, f, mInfoPaint);
	}
	
	/**
	 * Adds the pages moved since the last call; from 10 to 15 adds 5, and moving back from 15 to
	 * 12 subtracts 3.
	 */
	public void calculateCount(){
		m_mbReadCount += m_mbPage - m_mbStartFlag;
		m_mbStartFlag = m_mbPage;
	}

	/**
	 * The old bitmap is recycled first; the passed-in source is not.
	 */
	public void setBgBitmap(Bitmap bg) {
        if (m_book_bg != null)
        {
        	m_book_bg.recycle();
        	m_book_bg = null;
        }
		m_book_bg = scaleCenterCrop(bg);
	}
	
	
	/**
	 * 缩放Bitmap满屏
	 */
	public Bitmap scaleCenterCrop(Bitmap source) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger 
	    // of these two.
	    float xScale = (float) mWidth / sourceWidth;
	    float yScale = (float) mHeight / sourceHeight;
	    float scale = Math.max(xScale, yScale);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it, centered.
	    Bitmap dest = Bitmap.createBitmap(mWidth, mHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);
	    // Example: a 1000x1000 source on 480x800 gives scales 0.48 and 0.8, so 0.8 is used, making
	    // it 800x800 and shifting it left by 160 so the sides are cropped evenly.
	    matrix.postTranslate((mWidth-sourceWidth*scale)/2,(mHeight-sourceHeight*scale)/2);
	    canvas.drawBitmap(source, matrix, null);

	    return dest;
	}
	
	public boolean isfirstPage(){
		return m_isfirstPage;
	}
	
	public boolean islastPage(){
		return m_islastPage;
	}

	/**
	 * Worker for gotoPage when the index cannot answer: it lays pages out from a start offset
	 * until it reaches the target, moving the shared position fields itself and signalling the
	 * Handler.
	 */
	class looperThread extends Thread  
	{  
		private int mPage, mTotalpage,mStartPos,mStopPos;
		private boolean isTerminated = false;
		public looperThread(int page, int totalpage,int startPos,int stopPos){
			mPage = page;  
			mTotalpage = totalpage;
			mStartPos = startPos;
			mStopPos = stopPos;
		}
	  
		public void run()  
		{  
			isTerminated = false;
			showJump(mPage,mTotalpage,mStartPos,mStopPos);
			// Marking itself terminated when done means checkJumpThread will not post code 3 for a
			// finished thread.
			isTerminated = true;
		}
		
	    /**
	     * Sets the flag polled by showJump's loops and posts code 3 to close the dialog.
	     */
	    public synchronized void shutDownThread(){
	    	isTerminated = true;
	        sendMsg(3,m_mbPage);
	    }

	    public synchronized boolean isShutDown(){
	    	return isTerminated;
	    }

	    /**
	     * page counts pages already passed and lags the page being laid out by one. Example with
	     * destpage 3 from offset 0: it lays out pages 1 to 4, and when page reaches 3, tmpBegin is
	     * the start of page 3.
	     */
	    public void showJump(int destpage,int page,int pageBegin,int tindex){
	    	String strParagraph = "";
	    	sendMsg(0,destpage);
	    	int pageEnd = pageBegin;
	    	// start offset trailing the page being laid out by one page
	    	int tmpBegin = pageBegin;
	    	while (pageEnd < m_mbBufLen) {
				if(isTerminated)
					return;
				int pageStart = pageEnd;
				sendMsg(1,page);
	            Vector<String> lines = new Vector<String>();			
				// Same line-filling and rewind logic as pageDown, so page boundaries agree with
				// normal paging.
				while (lines.size() < mLineCount && !isTerminated) {
					byte[] paraBuf = readParagraphForward(pageEnd);
					pageEnd += paraBuf.length;
					try {
						strParagraph = new String(paraBuf,m_strCharsetName);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
	                String strReturn = "";
	                if (strParagraph.indexOf("\r\n") != -1) {
	                    strReturn = "\r\n";
	                    strParagraph = strParagraph.replaceAll("\r\n", "");
	                } else if (strParagraph.indexOf("\n") != -1) {
	                    strReturn = "\n";
	                    strParagraph = strParagraph.replaceAll("\n", "");
	                }
	                int eoln;
	                eoln = strParagraph.length();
	                if (eoln == 0) { 
	                       lines.add(strParagraph);
	                }          
	                while (eoln > 0) {
	                	if(isTerminated)
	    					return;		
					int breakSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
	                    lines.add(strParagraph.substring(0, breakSize));
	                    strParagraph = strParagraph.substring(breakSize);
	                    if (lines.size() >= mLineCount){
	                        break;
	                    }
	                    eoln -= breakSize; 
	                }
	                if (strParagraph.length()!=0) {
						try {
							pageEnd -= (strParagraph+strReturn).getBytes(m_strCharsetName).length;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				if(page == destpage){
					if(isTerminated)
						return;
					m_mbBufBegin = tmpBegin;
					m_mbBufEnd = tmpBegin;
					m_mbPage = destpage;
					// These lines are the page after destpage; code 2 clears them, so the redraw
					// lays out from tmpBegin.
					m_lines = lines;						
					if(!isTerminated)				
				    	sendMsg(2,m_mbPage);
					return;
				}
				page++;
				tmpBegin = pageStart;
	    	}
			if(isTerminated)
				return;
			// The file ran out before destpage. page has counted every page, and the last one
			// starts at tmpBegin, so message 2 lays it out again from there.
			m_mbBufBegin = tmpBegin;
			m_mbBufEnd = tmpBegin;
			m_mbPage = page >= destpage?destpage:page;
			sendMsg(2,m_mbPage);
	    }
      
	}  




	/**
	 * Background loader for the saved index and bookmarks; its flag is set on cancel, on
	 * completion or by shutDownThread.
	 */
	public class loadFileIndexTask extends AsyncTask<Boolean, Void, Void> {
	    private boolean isTerminated = false;
	    @Override
	    protected void onCancelled() {
	      isTerminated = true;
	      super.onCancelled();
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        isTerminated = true;
	        super.onPostExecute(result);
	    }

	    public synchronized void shutDownThread(){
	    	isTerminated = true;
	    }
	    
	    public synchronized boolean isShutDown(){
	    	return isTerminated;
	    }

	    @Override
	    protected Void doInBackground(Boolean... params) {
	    	
	    	if(isPageIndexed)
	    		loadPages();
	    	loadBookmarks();
	    	return null;
	    }
		
	}

	/**
	 * Background indexer started by openbook. onPreExecute and onCancelled mark the book
	 * unindexed; onPostExecute stores the total, saves the book info with its index and redraws,
	 * unless shutDownThread was called.
	 */
	public class PageTaskEx extends AsyncTask<String, Void, Integer> {
	    private boolean isTerminated = false;
	    public synchronized void shutDownThread(){
	    	isTerminated = true;
	    }

	    public synchronized boolean isShutDown(){
	    	return isTerminated;
	    }

	    @Override
	    protected void onCancelled() {
	    	isPageIndexed = false;
	      super.onCancelled();
	    }

	    @Override
	    protected void onPreExecute() {
	    	isPageIndexed = false;
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected void onPostExecute(Integer total) {
	    	if(isTerminated){
	    		isPageIndexed = false;
	    	}else{
		    	m_mbPageTotal = total;
				try {
					isPageIndexed = true;
		    		mContext.pagefactory.saveBookInfo();
				} catch (IOException e) {
					e.printStackTrace();
				}
		        mContext.updateDocument();
	    	}
	    }
	    
	    /**
	     * For an epub with a leftover .epcache list, converts the remaining entries and appends
	     * them to the book file. Each entry's text from "<body" on goes through Html.fromHtml, and
	     * the mapping is refreshed after each append so reading and indexing see the new length.
	     * Entries that are missing or have no body are dropped from the list without output.
	     */
	    private void doLeftConvertion() {
			if(!shortname.endsWith(".epub"))
				return;
			
			String tname = EXTERN_PATH + epubcache;
			if(!(new File(tname).exists()))
				return;
	    	
			loadEpubSrc(tname);
			int size = mSrcList.size();
			if(size < 1){
				return;
			}
			String epubPath = mSrcList.get(0);
			mSrcList.remove(0);
			File epubFile = new File(epubPath);
			try {
				ZipFile zipFile = new ZipFile(epubFile);
				int rlen,readLen;
				rlen = 0;
				readLen = 0;
				ByteArrayOutputStream sb;
				BufferedWriter bw = new BufferedWriter(new FileWriter(bookname, true));
				int left = mSrcList.size();
				while(left > 0){
					if(isTerminated){
						break;
					}
					ZipEntry ze = zipFile.getEntry(mSrcList.get(0));
					if (ze != null) {
						InputStream is = null;
						try {
							is = zipFile.getInputStream(ze);
						} catch (IOException e1) {
							e1.printStackTrace();
							// Stops as if terminated, so this entry stays in the saved list.
							break;
						}
						sb = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						try {
							while ((readLen = is.read(buf)) != (-1)) {
								sb.write(buf, 0, readLen);
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						is.close();

						String text = sb.toString().trim();
						rlen = text.indexOf("<body");
						if(rlen > -1){
							text = text.substring(rlen);
							text = Html.fromHtml(text).toString();
							bw.write(text);
							bw.flush();
							updateFileLen();
						}
					}
					mSrcList.remove(0);
					left = mSrcList.size();
				}
				bw.flush();
				bw.close();
				updateFileLen();
				// If entries remain, the epub path is put back at the front so the saved list
				// keeps its layout for the next run; once all are done the cache file is deleted.
				if(mSrcList.size() > 0){
					mSrcList.add(0, epubPath);
					saveEpubSrc(tname);
				}else
					new File(tname).delete();
				zipFile.close();

			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void saveEpubSrc(String tname) throws IOException {
				if (isSDcardAvailable() == 0)
					// Called on the indexing thread, so the toast is shown on the UI thread.
					mContext.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext, R.string.readonly, Toast.LENGTH_LONG).show();
						}
					});
				else {
					File ff = new File(tname);
					if(ff.exists())
						ff.delete();
					FileOutputStream outToFile = new FileOutputStream(tname);
					ObjectOutputStream oos = new ObjectOutputStream(outToFile);
					oos.writeObject(mSrcList);
					oos.close();
				}
		}

	    /**
	     * Remaps the book file at its current length so m_mbBufLen and m_mbBuf cover appended
	     * text, copying the old buffer's position to the new one.
	     */
	    private void updateFileLen() {
			book_file = new File(bookname);
			long len = book_file.length();
			m_mbBufLen = (int) len;
	        int pos  = m_mbBuf.position();
			try {
				RandomAccessFile raf = new RandomAccessFile(book_file, "r");
				MappedByteBuffer buf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, len);
				raf.close();
				buf.position(pos);
				m_mbBuf = buf;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
		/**
		 * Replaces mSrcList with the saved list; if readObject fails after the clear, the list
		 * stays empty and doLeftConvertion returns early.
		 */
		public void loadEpubSrc(String tname){
			if(isSDcardAvailable()==1){
				File f1 = new File(tname);
				if(!f1.exists())
					return;
				try {
					FileInputStream inStream = new FileInputStream(tname);
					BufferedInputStream bis = new BufferedInputStream(inStream);
					ObjectInputStream ois = openStringListStream(bis);
					mSrcList.clear();
					mSrcList = (ArrayList<String>) ois.readObject();
					ois.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}		
		}

	    /**
	     * Indexes pages the same way pageDown lays them out and records "begin:end" byte offsets
	     * for each. Returns the page count, since page starts at 1. A stopped run clears pagelist and
	     * returns 0.
	     */
	    @Override
	    protected Integer doInBackground(String... params) {
	      int page =  1,lines=0,pageEnd = 0,pageBegin = 0;
	      String strParagraph = "";
	      // gotoPage refuses to jump while the book file is being appended to; finally restores
	      // the flag even if conversion throws.
	      isFileReady = false;
	      try{
	    	  doLeftConvertion();
	      }finally{
	    	  isFileReady = true;
	      }
	      
	    	  // Mirrors pageDown but only counts lines, so recorded boundaries match what paging
	    	  // shows.
	    	  while (pageBegin < m_mbBufLen) {
					if(isTerminated)
						break;
	    		  lines=0;
	    		  pageEnd = pageBegin;
					while (lines < mLineCount && !isTerminated) {
						byte[] paraBuf = readParagraphForward(pageEnd);
						pageEnd += paraBuf.length;
						try {
							strParagraph = new String(paraBuf,m_strCharsetName);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
		                String strReturn = "";
		                if (strParagraph.indexOf("\r\n") != -1) {
		                    strReturn = "\r\n";
		                    strParagraph = strParagraph.replaceAll("\r\n", "");
		                } else if (strParagraph.indexOf("\n") != -1) {
		                    strReturn = "\n";
		                    strParagraph = strParagraph.replaceAll("\n", "");
		                }
		                int eoln;
		                eoln = strParagraph.length();
		                if (eoln == 0) { 
		                       lines++;
		                }          
		                while (eoln > 0) {
							if(isTerminated)
								break;		
		                	int breakSize = mPaint.breakText(strParagraph, true, mVisibleWidth, null);
		                    lines++;
		                    strParagraph = strParagraph.substring(breakSize);
		                    if (lines >= mLineCount){
		                        break;
		                    }
		                    eoln -= breakSize; 
		                }
					    if (strParagraph.length()!=0) {
							try {
								pageEnd -= (strParagraph+strReturn).getBytes(m_strCharsetName).length;
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
					if(isTerminated)
						break;
					// Example: a first page covering bytes 0 to 1520 is stored as "0:1520", and
					// the next page begins at 1520.
					String tmpstr = Integer.toString(pageBegin) + ":" + Integer.toString(pageEnd);
				    pagelist.add(tmpstr);
					pageBegin = pageEnd;
				    page++;
	    	  }
	    	  if(isTerminated){
	    		  pagelist.clear();
	    		  return 0;
	    	  }
	      return page-1;
	    }
	}
}
