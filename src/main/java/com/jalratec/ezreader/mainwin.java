/*
 * Full-screen text reader activity. onCreate builds two screen-size bitmaps with canvases, a
 * BookPageFactory that draws pages onto them, a PageWidget that shows and animates them, a grid
 * menu dialog, a 30-second refresh Timer and an idle-watching Waiter thread. Touches reach a
 * GestureDetector whose callbacks here do the work: a centre tap or a long press opens the menu,
 * and a tap on the left or right half turns the page. mBookname and mLastDIR are shared by every
 * path: they are set from a launch URI, from saved preferences or from picker results, opened in
 * onStart and saved in onPause. onResume and onPause pair up the battery receiver, the timer, the
 * waiter and the system brightness mode, and a Waiter timeout reaches mHandler, which finishes the
 * activity.
 */
package com.jalratec.ezreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.ezreader.free.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class mainwin extends Activity implements GestureDetector.OnGestureListener {

    /**
     * Repeats a Runnable on the thread that built the Timer, because the no-argument Handler binds
     * to the current thread's Looper; here that is onCreate on the main thread. Each tick runs the
     * tick handler and then posts itself again after _interval ms, so ticks are spaced by the
     * interval plus the handler's run time.
     */
    public class Timer {

        private Handler handler;
        private Runnable delegate;
        /**
         * Interval in milliseconds, as postDelayed expects. The delegate reads this field again on
         * every repost, so a setInterval call takes effect from the next repost onward.
         */
        private int _interval;

        public int getInterval() {
            return _interval;
        }
        public void setInterval(int value) {
            _interval = value;
        }
        /**
         * Guards both start methods so that a second start cannot post a second chain of
         * callbacks, which would double the tick rate.
         */
        private boolean ticking;

        public boolean getIsTicking() {
            return ticking;
        }
        private Runnable _tickHandler;

        public Timer(int interval) {
            _interval = interval;
            handler = new Handler();
        }

        public Timer(int interval, Runnable OnTickHandler) {
            _interval = interval;
            setOnTickHandler(OnTickHandler);
            handler = new Handler();
        }

        /**
         * While the timer is ticking the whole call is ignored, so the new interval and handler
         * are not applied until stop has been called. The first tick comes one interval after the
         * call, not at once.
         */
        public void start(int interval, Runnable OnTickHandler) {
            if (ticking)
                return;
            // we can set the handler
            _interval = interval;
            setOnTickHandler(OnTickHandler);
            handler.postDelayed(delegate, _interval);
            ticking = true;
        }

        /**
         * Posts the delegate built by an earlier setOnTickHandler. The first tick comes one full
         * interval later, so a Timer restarted in onResume waits 30 s before its first refresh.
         */
        public void start() {
            if (ticking)
                return;
            handler.postDelayed(delegate, _interval);
            ticking = true;
        }

        /**
         * Removes the pending post of the current delegate. Because a tick posts the next one only
         * after it runs, removing the one pending post ends the chain.
         */
        public void stop() {
            handler.removeCallbacks(delegate);
            ticking = false;
        }

        /**
         * A null argument returns early and keeps the previous handler and delegate. The new
         * delegate reposts through the delegate and _interval fields, so it always reschedules
         * whatever is current at tick time.
         */
        public void setOnTickHandler(Runnable OnTickHandler) {
            if (OnTickHandler == null)
                return;
            _tickHandler = OnTickHandler;

            delegate = new Runnable() {

                @Override
                public void run() {
                    if (_tickHandler == null)
                        return;

                    // execute tick handler
                    _tickHandler.run();

                    // tick again
                    handler.postDelayed(delegate, _interval);
                }
            };
        }
    }
    
	/**
	 * Thread that closes the activity once no interaction has been seen for period ms. It checks
	 * once a minute, so the close comes at the first check after the limit has passed. Example
	 * with period 1,200,000: if touch was last called at t=0, a check at t=1,200,000 sees a
	 * difference that is not greater than the period, and the check at t=1,260,000 sends the
	 * shutdown.
	 */
	public class Waiter extends Thread {
		/**
		 * Written by touch on the UI thread and read by the loop without a lock; volatile makes
		 * the loop see the latest value.
		 */
		private volatile long lastUsed;
		private long period;
		/**
		 * Separate monitor for the paused wait, so a paused thread does not hold the Waiter's own
		 * lock, which touch and the other synchronized methods need.
		 */
		private Object doneLock;
		private volatile boolean isStopped;
		private volatile boolean isSuspended;
		
		public Waiter(long threadTimeout) {
			period = threadTimeout;			
			doneLock = new Object();		
			isStopped = false;			
			isSuspended = false;			
		}
		/**
		 * Calling touch first makes idle time count from thread start rather than from zero. After
		 * shutdown the interrupt makes sleep or wait return at once, and the isStopped test ends
		 * the loop.
		 */
		public void run() {
			touch();
			while (true) {
				if ( !isSuspended ) {				
					if ( System.currentTimeMillis() - lastUsed > period ) {
						// The message goes to mHandler, so finish runs on the main thread. The
						// shutdown call right after it stops this loop, so the message is sent
						// once.
						sendShutdownMsg();
						shutdown();
					}
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {}
				} else {
					// While paused the thread waits on doneLock until resumeWaiter calls
					// notifyAll, so no idle time is measured while the activity is in the
					// background. The flag is read again under the lock, so a resume that came
					// in between is not missed.
					synchronized (doneLock) {
						try {
							if (isSuspended)
								doneLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}				
					}
				}
				// Tested after both branches, so a shutdown that arrives while paused ends the
				// thread as soon as the interrupted wait returns.
				if (isStopped) {
					break;
				}
			}
		}
	    /**
	     * Called from onUserInteraction only while isDoDetect is true, so with detection off the
	     * idle clock is never reset by touches.
	     */
	    public synchronized void touch() {
	    	lastUsed = System.currentTimeMillis();
	    }	    
	    /**
	     * Sets the flag before interrupting, so when the interrupted sleep or wait returns the
	     * loop already sees isStopped and leaves without waiting out the minute.
	     */
	    public synchronized void shutdown() {
	    	isStopped = true;
	    	interrupt();
	    }
	    /**
	     * Sets only the flag. A thread in its minute-long sleep finishes that sleep and then
	     * blocks on doneLock; because the idle test comes before the sleep, no check runs between
	     * the pause and the block.
	     */
	    public synchronized void pauseWaiter() {
	    	isSuspended = true;
	    }		
	    /**
	     * Resets lastUsed before waking the thread, so time spent in the background is not
	     * counted. A 30-minute pause followed by a resume restarts the count at zero instead of
	     * closing the reader at the next check.
	     */
	    public synchronized void resumeWaiter() {
	    	isSuspended = false;
	    	touch();
	    	synchronized (doneLock) {
	    		doneLock.notifyAll();
	    	}	    	
	    }
	}
    
    /**
     * Registered in onResume and unregistered in onPause, so it runs only while the reader is in
     * front. It turns level and scale into a whole percentage with integer division: level 7 of
     * scale 9 gives 700/9 = 77, shown as "77%", plus the charging string when the plugged extra is
     * above 0.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                // True only while the factory holds no battery text. The page is redrawn at once
                // for the first value that arrives; later changes appear at the next 30-second
                // refresh.
                boolean needUpdate = (pagefactory.getBattery().length() == 0);                
                int percent = (level * 100 / scale);
                String tag = String.valueOf(percent) + "%";

                //充电状态
                if (intent.getIntExtra("plugged",0) > 0) {
                    tag += getString(R.string.charging);
                }
                pagefactory.setBattery(tag);
                if (needUpdate) {
                	updateDocument();
                }
                // The warning needs three things: under 20 percent, not plugged in, and the
                // preference on, which defaults to off. Since it runs per broadcast, the toast can
                // repeat while the level stays low.
                if ( percent < 20 ) {
                    SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                	if ( (intent.getIntExtra("plugged",0) == 0) && mySharedPreferences.getBoolean(mainwin.PREF_BATTERY_REMIND, false)) {
                		Toast.makeText(context, R.string.warning2, Toast
                                .LENGTH_SHORT).show();
                	}
                }
            }
        }
    };
    /**
     * The message code the Waiter sends to mHandler; any other code is passed to the superclass
     * unchanged.
     */
    public static final int TIMEOUT_MSG = 29493;
    /**
     * One request code is shared by the file, history and bookmark browsers, so onActivityResult
     * handles all three results alike through their "filename" and "path" extras.
     */
    final static int FILE_REQUEST = 1;

    /**
     * Both codes ask for the same storage permission; the code only tells
     * onRequestPermissionsResult which action to resume: REQUEST_WRITE opens the file browser and
     * REQUEST_READ shares the book.
     */
    private static final int REQUEST_WRITE = 150;
    private static final int REQUEST_READ = 151;

    /**
     * Cached copy of the idle-detection preference, refreshed by each isDetectUserIdle call, so
     * onUserInteraction does not read preferences on every touch.
     */
    private boolean isDoDetect;
    @Override
    public void onUserInteraction() {
      super.onUserInteraction();
      if (isDoDetect) {
          waiter.touch();
      }
    }

    /**
     * Idle limit in minutes; onCreate turns it into milliseconds for the Waiter.
     */
    private final int TIMEOUT = 20;
    /**
     * These values are grid positions that onItemClick switches on, so they must match the order
     * in which onCreate adds entries to menus.
     */
    private final int  ITEM_OPEN = 0;
    private final int ITEM_HISTORY = 1;
    private final int ITEM_GOTO = 2;
    private final int	ITEM_BOOKMARK = 3;
    private final int	ITEM_SHARE = 4;
    private final int ITEM_ADDMARK=5;
    private final int ITEM_SETTING = 6;
    private final int ITEM_QUIT = 7;
    private Waiter waiter;

    int[] menu_image_array = { 
		R.drawable.open,
		R.drawable.history, 
		R.drawable.jump,
		R.drawable.bookmark, 
		R.drawable.share,
		R.drawable.bookmarkadd,
		R.drawable.setting,
		R.drawable.quit
		};
    /**
     * Menu entries in display order, filled in onCreate and shown through MenuAdapter.
     */
    ArrayList<CustMenu> menus = new ArrayList<CustMenu>();
    /**
     * Static storage opened in onCreate and closed in onDestroy.
     */
    public static BookStorage mBookList;

    BookPageFactory pagefactory;
    String mBookname = "";
    /**
     * Preference keys. The background value is stored as a string and parsed to an int in
     * changeBackground.
     */
    private static String PREF_LAST_BOOK = "LastBook";
    private static String PREF_LAST_DIR = "LastDIR";
    private static String PREF_USER_IDLE = "detect_idle";
    private static String PREF_BATTERY_REMIND = "low_battery_remind";

    private static String PREF_BACKGROUND = "background";
    String mLastDIR = "";
    
    /**
     * Optional background picture at the root of external storage, checked each time the theme
     * changes.
     */
    String BG_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bg.jpg";
    /**
     * Last theme applied, with -1 meaning none. onCreate resets it because the field is static and
     * would otherwise skip theming a new instance's fresh page factory.
     */
    private static int mBackground = -1;
    
    PageWidget mPageWidget;
    /**
     * Current and next page images for the turn animation. When no turn is running, both widget
     * slots get mCurPageBitmap.
     */
    Bitmap mCurPageBitmap, mNextPageBitmap;
    Canvas mCurPageCanvas, mNextPageCanvas;
    /**
     * Kept on the system's 0 to 255 scale. setBrightness applies it to this window only.
     */
    public int mBrightness = 1; // 屏幕亮度
    public int screenWidth = 0;
    public int screenHeight = 0;
    public boolean isAutomaticBrightness = false;    //屏幕亮度是否自动调节
    /**
     * Redraws the open page every 30 s, so values drawn by the factory, such as the battery text,
     * stay current.
     */
    Timer tmrFresh;
    // for menu
    GestureDetector detector;
    View menuView;
    AlertDialog menuDialog;
    GridView menuGrid;
    // for page turn
    private int page_duration = 1500;
    // for time out
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == TIMEOUT_MSG) {
                mainwin.this.finish();
            }

            super.handleMessage(msg);
        }
    };

	/**
	 * Each volume key press moves brightness by one step. Example: 128 becomes 129 and
	 * setBrightness gives 129/255, about 0.506. Returning true consumes the key, so the media
	 * volume does not change.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (mBrightness > 0) {
                mBrightness--;
            }
            setBrightness(mBrightness);
            return  true;

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The value is on the system's 0 to 255 scale, the same as setBrightness divides by.
            if (mBrightness < 255) {
                mBrightness++;
            }
            setBrightness(mBrightness);
            return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Applies any theme changed in settings first. With no book open, only the background is
     * painted onto the current page canvas.
     */
    @Override
    protected void onResume() {
        super.onResume();
        changeBackground();
        if ( mBookname == null || mBookname.length() == 0) {
            pagefactory.onDrawbackground(mCurPageCanvas);
        }
        // Switches the system to manual mode while reading, so the window brightness set by the
        // volume keys is not overridden. onPause switches it back.
        if (isAutomaticBrightness) {
            stopAutoBrightness();
        }
        // Battery changes are a sticky broadcast, so the receiver gets the current state right
        // after registering and fills in the battery text without waiting for a change.
        registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        tmrFresh.start();
        // With idle detection off the waiter stays paused, so it never closes the reader.
        if ( isDetectUserIdle() ) {
        	waiter.resumeWaiter();
        } else {
        	waiter.pauseWaiter();
        }
    }
	
	/**
	 * With detection off the waiter was already paused in onResume, so it is paused here only when
	 * detection is on. The book is saved here, so leaving the app keeps the reading position.
	 */
	@Override
    protected void onPause() {
		if ( isDetectUserIdle() ) {
        	waiter.pauseWaiter();
        }
		super.onPause();
        if (isAutomaticBrightness) {
            startAutoBrightness();
        }
        tmrFresh.stop();
        unregisterReceiver(mBatteryInfoReceiver);
        if ( mBookname != null && mBookname.length() != 0) {
            saveBookInfo(mBookname);
        }  
    }

	/**
	 * Ends the waiter thread, closes the storage and recycles both page bitmaps. After this
	 * nothing may draw on mCurPageCanvas or mNextPageCanvas.
	 */
	@Override
    protected void onDestroy() {
    	waiter.shutdown();
        mBookList.close();
        freeMyBitmaps();
        pagefactory.freeBg();
        super.onDestroy();
    }	

    /**
     * Once the activity is hidden it calls the factory's two check methods.
     */
    @Override
    protected void onStop() {
        super.onStop();
        pagefactory.checkCollectThread();
        pagefactory.checkJumpThread();
    }
    
    /**
     * Steps run in order: the factory's count, then the book name and last folder written to
     * preferences, then the factory's own save. A failure in one step is only logged and does not
     * stop the next.
     */
    public void saveBookInfo(String fname) {
        pagefactory.calculateCount();
        try {
            setLastSuccessfullyOpenedBook(fname);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //保存阅读记录
        try {
            pagefactory.saveBookInfo();
        } catch (IOException e) {
            e.printStackTrace();
        }        
    }

    /**
     * Runs each time the activity becomes visible. It reopens mBookname from disk, or shows the
     * blank current page when the name is empty or the file is gone. Clearing a missing name keeps
     * onPause from saving it and keeps updateDocument from drawing it.
     */
    @Override
    protected void onStart() {
    	changeBackground();
        if ( mBookname == null || mBookname.length() == 0) {
            mPageWidget.setBitmaps(mCurPageBitmap,
                    mCurPageBitmap);
        } else  {
            if (new File(mBookname).exists()) {
                openDocument();
            } else {
                mBookname = "";       //invalid book and reset path to browse 
                mPageWidget.setBitmaps(mCurPageBitmap,
                        mCurPageBitmap);
            }
        }
        super.onStart();
    }
    
    /**
     * Returns 1 for read-write, 0 for read-only and -1 otherwise. onCreate gives up only on -1, so
     * read-only storage still lets books open.
     */
    private int isSDcardAvailable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 1;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 0;
        }
        return -1;
    }

    /**
     * A non-empty path always updates mLastDIR. With a book open, the new filename is taken only
     * if it differs ignoring case, is non-empty and exists: with "/sd/a.txt" open, "/SD/A.TXT" is
     * treated as the same book and nothing changes.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if ((requestCode == FILE_REQUEST) && (resultCode == RESULT_OK)) {
            Bundle extras = data.getExtras();
            String filename =
                    extras.getString("filename");
            String path =
                    extras.getString("path");
            if (path != null && path.length() != 0 ) {
                mLastDIR = extras.getString("path");
            }
        	if ( mBookname != null && mBookname.length() != 0) {
                if (!mBookname.equalsIgnoreCase(filename) && filename != null && filename.length() != 0) {
                    if (new File(filename).exists()) {
                        mBookname = filename;
                    }else{
                    	Toast.makeText(this, R.string.filenotfound,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        	} else {
                if (new File(filename).exists()) {
                    mBookname = filename;
                }else{
                	Toast.makeText(this, R.string.filenotfound,
                                Toast.LENGTH_SHORT).show();
                }               
        	}
        }  
    }

    /**
     * Sends the book as a content URI from the app's FileProvider authority and grants read
     * access, so the receiving app can read it without storage permission. The chooser lets the
     * user pick the target.
     */
    private void shareFile(String filename) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 把文件转换为uri
        Uri uri = FileProvider.getUriForFile(this, "com.ezreader.free.fileProvider", new File(filename));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Called on the Waiter thread; posting to mHandler moves the finish to the main thread.
     */
    public void sendShutdownMsg() {
        Message msg = new Message();
        msg.what = TIMEOUT_MSG;
        mHandler.sendMessage(msg);
    }
    
    /**
     * Reads the preference on each call, default true, and stores it in isDoDetect for
     * onUserInteraction.
     */
    public boolean isDetectUserIdle() {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isDoDetect = mySharedPreferences.getBoolean(PREF_USER_IDLE, true);
        return isDoDetect;
    }
    
    /**
     * Returns the saved book path, or null if none was saved. It also overwrites mLastDIR with the
     * saved folder, which can be null.
     */
    public String getLastSuccessfullyOpenedBook() throws UnsupportedEncodingException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if (!settings.equals(null)) {
            String lastBook = settings.getString(PREF_LAST_BOOK, null);
            mLastDIR = settings.getString(PREF_LAST_DIR, null);
            return lastBook;
        } else {
            return null;
        }       
    }
	
	/**
	 * commit writes synchronously, so the name and folder are stored before the caller's next
	 * step, the factory save.
	 */
	public void setLastSuccessfullyOpenedBook(String fname) throws UnsupportedEncodingException {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_LAST_BOOK, fname);
        editor.putString(PREF_LAST_DIR, mLastDIR);
		editor.commit();	
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().getDecorView().setSystemUiVisibility(View
                .SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (isSDcardAvailable() < 0) {
            Toast.makeText(this, getString(R.string.sdcardnotfound),
            		    Toast.LENGTH_SHORT).show();
            finish();
        }
        // 获取状态
        mBrightness = getScreenBrightness();
        isAutomaticBrightness = isAutoBrightness();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, which fits this full-screen window; the page
        // bitmaps take this size.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mBackground = -1;


        // The detector reports to this activity's gesture callbacks. The widget is the whole
        // content view.
        mPageWidget = new PageWidget(this, screenWidth, screenHeight);
        detector = new GestureDetector(this);
        setContentView(mPageWidget);
        menus.add(new CustMenu(R.drawable.open, getString(R.string.open)));
        menus.add(new CustMenu(R.drawable.history, getString(R.string.history)));
        menus.add(new CustMenu(R.drawable.jump, getString(R.string.jump)));
        menus.add(new CustMenu(R.drawable.bookmark, getString(R.string.bookmark)));
        menus.add(new CustMenu(R.drawable.share, getString(R.string.share)));
        menus.add(new CustMenu(R.drawable.bookmarkadd, getString(R.string.bookmarkadd)));
        menus.add(new CustMenu(R.drawable.setting, getString(R.string.setting)));
        menus.add(new CustMenu(R.drawable.quit, getString(R.string.exit)));

        menuView = View.inflate(this, R.layout.gridview_menu, null);
        menuDialog = new AlertDialog.Builder(mainwin.this).create();
        menuDialog.setView(menuView);
        // The menu key closes the open menu. Returning false leaves every other key to the
        // dialog's normal handling.
        menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_MENU) { //监听的是menu键
                    dialog.dismiss(); //按一次menu，消失;
                }
                return false;
            }

        });
        menuGrid = (GridView) menuView.findViewById(R.id.gridview);
        menuGrid.setAdapter(new MenuAdapter(this, menus));
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
                menuDialog.dismiss();
                switch (position) {
                        case ITEM_OPEN:
                            // On API 23 and later without storage permission, it shows the
                            // rationale dialog if the user denied before, or asks directly
                            // otherwise. Either way it returns, and onRequestPermissionsResult
                            // opens the browser once the permission is granted.
                            if (Build.VERSION.SDK_INT >= 23) {
                                String[] mPermissionList = new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                if (!hasPermissions(mainwin.this,mPermissionList)) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(mainwin.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        showMessage(mainwin.this, REQUEST_WRITE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        return;
                                    }else {
                                        ActivityCompat.requestPermissions(mainwin.this,
                                                mPermissionList, REQUEST_WRITE);
                                        return;
                                    }
                                }
                            }
                            // The browser starts in the last folder used, and its result comes
                            // back through FILE_REQUEST.
                            Intent mIntent = new Intent(mainwin.this,
                                    FileBrowser.class);
                        	Bundle bundle = new Bundle();
                        	bundle.putSerializable("browserlocation", mLastDIR);
							mIntent.putExtras(bundle);
                            startActivityForResult(mIntent, FILE_REQUEST);
                            break;

                        // The current book name is passed so the history browser knows which book
                        // is open. A chosen entry returns through the same FILE_REQUEST path.
                        case ITEM_HISTORY: //阅读记录
                            Intent hIntent = new Intent(mainwin.this,
                                    HistoryBrowser.class);

                            Bundle hbundle = new Bundle();
                            hbundle.putSerializable("bookname", mBookname);
                            hIntent.putExtras(hbundle);
                            startActivityForResult(hIntent, FILE_REQUEST);
                            break;

                        case ITEM_GOTO: {
                            // The phone input type gives a numeric keypad, and the field starts
                            // with the current page number so that OK alone stays on the same
                            // page.
                            final EditText input = new EditText(mainwin.this);
                            input.setInputType(InputType.TYPE_CLASS_PHONE);
                            input.setText(Integer.toString(pagefactory.getPageNo()));
                            new AlertDialog.Builder(mainwin.this)
                                    .setTitle(R.string.str_page)
                                    .setView(input)
                                    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            String str = input.getText().toString();
                                            // The pattern allows one to nine digits only, so a minus
                                            // sign, an empty field or a number too long for an int
                                            // never reaches parseInt.
                                            if ( str.matches("[0-9]{1,9}") ) {
                                                int i = Integer.parseInt(str);
                                                if (i >= 0) {
                                                    try {
                                                        pagefactory.gotoPage(i);
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }else{
                                            	Toast.makeText(mainwin.this, 
                                            			getString(R.string.invalidnumber),
                                            			Toast.LENGTH_SHORT).show();                                                            	
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.str_cancel, null)
                                    .show();
                        }break;

                        // Bookmarks are saved first, so the list handed to the browser matches
                        // what the factory holds. A chosen bookmark returns through FILE_REQUEST.
                        case ITEM_BOOKMARK: //书签
                            if ( mBookname != null) {
                                try {
                                    pagefactory.saveBookmarks();  //刷新bookmarklist
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Intent modeIntent = new Intent(mainwin.this,
                                        BookmarksBrowser.class);
                                Bundle bmbundle = new Bundle();
                                bmbundle.putStringArrayList("bookmarks",
                                        pagefactory.bookmarklist);
                                bmbundle.putSerializable("bookname", mBookname);
                                modeIntent.putExtras(bmbundle);
                                startActivityForResult(modeIntent, FILE_REQUEST);
                            }
                            break;

                        // Same permission flow as opening, but with REQUEST_READ, so a grant
                        // resumes sharing instead of opening the browser.
                        case ITEM_SHARE:
                            if ( mBookname != null && mBookname.length() != 0) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        String[] mPermissionList = new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        if (!hasPermissions(mainwin.this,mPermissionList)) {
                                            if (ActivityCompat.shouldShowRequestPermissionRationale(mainwin.this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                showMessage(mainwin.this, REQUEST_READ,Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            }else {
                                                ActivityCompat.requestPermissions(mainwin.this,
                                                        mPermissionList, REQUEST_READ);
                                            }
                                            return;
                                        }
                                    }
                                    shareFile(mBookname);
                            }

                            break;

                        case ITEM_ADDMARK:
                        	if ( mBookname != null) {
                                // The tag is the factory's bookmark tag, a colon, then the current
                                // line, so two marks on different lines of one page stay distinct.
                                // The list lives in memory here; ITEM_BOOKMARK saves it through
                                // saveBookmarks.
                                String tag = pagefactory.getBookmarkTag();
                                tag += ":" + pagefactory.getCurrentLineasBookmark();
                                // indexOf returns -1 only when the tag is absent, so a repeat at
                                // any index, the first included, is refused.
                                if (pagefactory.bookmarklist.indexOf(tag) < 0) {
                                    pagefactory.bookmarklist.add(tag);
                                    Toast.makeText(mainwin.this,
                                            getString(R.string.add_bookmark_succ),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mainwin.this,
                                            getString(R.string.add_bookmark_fail),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                            
                        // Settings changes take effect through onResume, which runs
                        // changeBackground and reads the idle preference again.
                        case ITEM_SETTING:
                            Intent intent=new Intent();
                            intent.setClass(mainwin.this, ezSetting.class);
                            startActivity(intent);//跳转到意图传递的地方；
                            break;

                        // finish still goes through onPause, so the open book is saved.
                        case ITEM_QUIT:
                            finish();
                            break;

                        default:
                            break;
                }

            }
        });

        // Draw page original
        mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.ARGB_8888);
        mNextPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.ARGB_8888);

        mCurPageCanvas = new Canvas(mCurPageBitmap);
        mNextPageCanvas = new Canvas(mNextPageBitmap);

        // The factory is created before onStart and onResume run, since both draw through it.
        pagefactory = new BookPageFactory(this, screenWidth, screenHeight);

        // Refresh every 30 s. updateDocument returns at once when no book is open.
        tmrFresh = new Timer(30 * 1000, new Runnable() {           
            @Override
            public void run() {
            	updateDocument();
            }
        });	
        
        // The same bitmap in both slots makes the widget show a still page.
        mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        mPageWidget.invalidate();

        mBookList = new BookStorage(this);
        mBookList.open();
        // A launch with a data URI opens that file and takes its folder as mLastDIR:
        // "/sdcard/books/a.txt" gives "/sdcard/books". Without a URI the last saved book and
        // folder are used.
        Uri uri = this.getIntent().getData();
        if ( uri != null ) {     
            mBookname = uri.getPath();
            File file = new File(mBookname);
            mLastDIR = file.getParent();
        } else {
            // try to open last book
            try {
                mBookname = getLastSuccessfullyOpenedBook();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }                
        }
        // The idle limit is TIMEOUT minutes, in ms.
        waiter = new Waiter(TIMEOUT * 60 * 1000);
        waiter.start();
    }

    public void changeBackground() {     
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is stored as a string, default "1". An early return when it has not changed
        // keeps onResume and onStart from decoding the picture again.
        int theme = Integer.parseInt(mySharedPreferences.getString(PREF_BACKGROUND, "1"));
        if (theme == mBackground) {
            return;
        }
        mBackground = theme;
        boolean usePicture = true;
        int bgId = R.drawable.bg1;
        // Themes 1 and 4 use a picture, bg1 and bg5; 2 and 3 use plain colours. Only theme 4 turns
        // off the widget's daylight mode, and any other value turns the picture off.
        switch (theme) {
            case 1:
                pagefactory.setColor(Color.BLACK, Color.GRAY, Color.BLACK);
                bgId = R.drawable.bg1;
                mPageWidget.setDaylight(true);
                break;
            case 2:
                pagefactory.setColor(Color.BLACK, Color.DKGRAY, Color.GRAY);
                mPageWidget.setDaylight(true);
                usePicture = false;
                break;
            case 3:
                pagefactory.setColor(Color.LTGRAY, Color.GRAY, Color.BLACK);
                mPageWidget.setDaylight(true);
                usePicture = false;
                break;
            case 4:
                pagefactory.setColor(Color.DKGRAY, Color.DKGRAY, Color.BLACK);
                mPageWidget.setDaylight(false);
                bgId = R.drawable.bg5;
                break;
            default:
                usePicture = false;
                bgId = 1;
        }
        // The flag decides whether the picture is used, yet a bitmap is still handed to the
        // factory on every path.
        pagefactory.usePictureAsBackground = usePicture;
		// A bg.jpg at the root of external storage that decodes replaces the theme picture for
		// every theme and is shown in grayscale.
		Bitmap picture = new File(BG_FILE).exists() ? BitmapFactory.decodeFile(BG_FILE) : null;
		if (picture != null){
			pagefactory.setBgBitmap(toGrayscale(picture));
		} else {
			pagefactory.setBgBitmap(BitmapFactory.decodeResource(this.getResources(),bgId));
		}
    }
    
    /**
     * Drawing through a colour matrix with saturation 0 gives grey. The RGB_565 copy uses 2 bytes
     * per pixel, so a 1000x1500 picture takes 3,000,000 bytes, half the ARGB_8888 size.
     */
    public Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height = bmpOriginal.getHeight();                    
                                                               
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();                                        
        ColorMatrix cm = new ColorMatrix();                                
        cm.setSaturation(0);                                               
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);         
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);                            
          return bmpGrayscale;
        }
    
    /**
     * Hands the book, folder and both canvases to the factory and draws the first page. On an I/O
     * error a toast shows the message, and the widget is set to the current bitmap either way.
     */
    public void openDocument() {

        try {
            pagefactory.openbook(mBookname, mLastDIR,
                    mCurPageCanvas, mNextPageCanvas);
            pagefactory.onDraw(false);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Open file error:"+e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
        mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);

     }

    /**
     * Returns early with no book. postInvalidate queues the redraw on the UI thread and works from
     * any thread.
     */
    public void updateDocument() {
        if ( mBookname == null || mBookname.length() == 0) return;
        pagefactory.onDraw(false);
        mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
        mPageWidget.postInvalidate();
    }

    /**
     * Recycles and clears both bitmaps; the null checks make a second call do nothing.
     */
    public void freeMyBitmaps() {
        if (mCurPageBitmap != null) {
            mCurPageBitmap.recycle();
            mCurPageBitmap = null;
        }

        if (mNextPageBitmap != null) {
            mNextPageBitmap.recycle();
            mNextPageBitmap = null;
        }
    }

    /**
     * Returns false when the mode setting is missing, so onPause then does not switch the mode
     * back to automatic.
     */
    public boolean isAutoBrightness() {
		boolean automaticBrightness = false;
		try {
			automaticBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automaticBrightness;
	}

    /**
     * Returns 0 when the setting cannot be read, so the volume keys start from the lowest
     * brightness.
     */
    public int getScreenBrightness() {
        int nowBrightnessValue = 0;
        ContentResolver resolver = getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

	/**
	 * Maps 0 to 255 onto the window's 0.0 to 1.0 override: 255 gives 1.0 and 51 gives 0.2. The
	 * system setting is not changed.
	 */
	public void setBrightness(int brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = brightness * (1f / 255f);
		getWindow().setAttributes(lp);
	}
	
    // 关闭亮度自动调节
    public void stopAutoBrightness() {
    	boolean hasWriteSettingPermission = true;
    	if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                hasWriteSettingPermission = false;
            }
    	}
        if (hasWriteSettingPermission) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    // 开启亮度自动调节
    public void startAutoBrightness() {
        boolean hasWriteSettingPermission = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                hasWriteSettingPermission = false;
            }
        }
        if (hasWriteSettingPermission) {
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    /**
     * 保存亮度设置状态
     */
    public static void saveBrightness(ContentResolver resolver, int brightness) {
        Uri uri = android.provider.Settings.System
                .getUriFor("screen_brightness");
        android.provider.Settings.System.putInt(resolver, "screen_brightness",
                brightness);
        resolver.notifyChange(uri, null);
    }

    private SimpleAdapter getMenuAdapter(String[] menuNameArray,
                                         int[] imageResourceArray) {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < menuNameArray.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", imageResourceArray[i]);
            map.put("itemText", menuNameArray[i]);
            data.add(map);
        }
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
                R.layout.item_menu, new String[]{"itemImage", "itemText"},
                new int[]{R.id.item_image, R.id.item_text});
        return simpleAdapter;
    }

    /**
     * Draws the current page, moves the factory back and, at the first page, returns false without
     * animating. Otherwise it sets the curl corner from the touch point, puts both bitmaps in the
     * widget, draws again after the move and starts the animation.
     */
    private boolean turnPreviousPage(float x, float y) {
        pagefactory.onDraw(false);
        try {
            pagefactory.prePage();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (pagefactory.isfirstPage()) {
            return false;
        }

        mPageWidget.calcCornerXY(x, y);
        mPageWidget.updateTouchPostion(x, y);
        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
        pagefactory.onDraw(true);

        mPageWidget.startAnimation(page_duration);
        mPageWidget.postInvalidate();
        return true;
    }

    /**
     * Mirrors turnPreviousPage: draw, move forward, stop at the last page, set the corner, swap
     * bitmaps, draw again, animate.
     */
    private boolean turnNextPage(float x, float y) {
        pagefactory.onDraw(false);
        try {
            pagefactory.nextPage();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If last page
        if (pagefactory.islastPage()) {
            return false;
        }
        mPageWidget.calcCornerXY(x, y);
        mPageWidget.updateTouchPostion(x, y);

        mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);

        pagefactory.onDraw(true);

        mPageWidget.startAnimation(page_duration);
        mPageWidget.postInvalidate();

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("PP", "onSingleTapUp");
        float x = e.getX();
        float y = e.getY();

        // The screen is split into thirds, with integer division before the float conversion. At
        // 1080x2400, h is 360 and v is 800: a tap at (500,1000) is in the centre and opens the
        // menu, (200,1000) is left of 540 and turns back, and (700,300) turns forward.
        float h = screenWidth / 3;
        float v = screenHeight / 3;
        if (x > h && x < h * 2
                && y > v && y < v * 2) {
            // center
            // Center view menu
            showMenu();
            return true;
        }
        if (x < screenWidth / 2) {
            turnPreviousPage(e.getX(), e.getY());
        } else {
            turnNextPage(e.getX(), e.getY());
        }
        return true;
    }
    
    /**
     * 检查权限
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT>=23 && context != null && permissions != null) {
            for (String permission : permissions) {
                try {
                    if (ActivityCompat.checkSelfPermission(context, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Only the first grant result is read, since each request asks for one permission. An empty
     * result array, as from a cancelled request, is treated as a denial and shows the hint.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE:
                if (grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent mIntent = new Intent(this,
                            FileBrowser.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("browserlocation", mLastDIR);
                    mIntent.putExtras(bundle);
                    startActivityForResult(mIntent, FILE_REQUEST);
                }else{
                    Toast.makeText(this, getString(R.string.permhint), Toast.LENGTH_LONG).show();
                }
                return;
            case REQUEST_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ( mBookname != null && mBookname.length() != 0) {
                        shareFile(mBookname);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.permhint), Toast.LENGTH_LONG).show();
                }
                return;
        }
    }



    /**
     * After the hint, OK asks again with the same request code, so the answer comes back to the
     * matching case in onRequestPermissionsResult. Cancel does nothing.
     */
    private static void showMessage(final Activity activity, final int code, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.permhint))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat
                                        .requestPermissions(activity,
                                                new String[]{permission},
                                                code);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create().show();
    }

	/**
	 * Reapplies the translucent bars and sticky immersive flags whenever the window regains focus,
	 * for example after the menu or a dialog closes, so the page stays full screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(View
                    .SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

	}

	@Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    /**
     * A long press anywhere opens the menu, including over the page-turn halves.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        showMenu();
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        return false;
    }

    /**
     * The null check covers a call before onCreate has built the dialog.
     */
    private void showMenu() {
        if (menuDialog != null) {
            menuDialog.show();
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Receives touch events that no view in the window consumed and passes them to the detector,
     * which calls back into this class's gesture methods.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
