/*
 * Lets the user browse folders on external storage and pick a book in .txt, .umd, .epub, .htm or
 * .html form, then returns the chosen text file's path and the folder it came from to the caller
 * through setResult and finish. browseToWhere relists a folder into mDirectoryList, and each time
 * it starts a loadFileInfoTask that fills in per-row sizes or book and folder counts. A click on a
 * .txt file returns at once. A click on an HTML, EPUB or UMD file either reuses an earlier
 * conversion under BookPageFactory.EXTERN_PATH or runs the matching AsyncTask behind the shared
 * progress dialog, and that task returns its output path when it finishes. checkInfoThread must
 * run before mDirectoryList is replaced or the screen is left, so that no info task keeps walking
 * a stale folder.
 */
package com.jalratec.ezreader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.ezreader.free.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A list screen whose rows mirror mDirectoryList by position. The three converter tasks are held
 * as single instances, and a converter is started only when its status is not RUNNING.
 */
public class FileBrowser extends ListActivity {
    /**
     * Request code passed to every storage-write permission prompt made for the delete and share
     * context-menu actions.
     */
    private static final int REQUEST_WRITE = 1;
    /**
     * Converts a UMD text book; created once with the activity and started from onListItemClick.
     */
    private UMDConvertTask mTask = new UMDConvertTask();
    private EpubTask mEpubTask = new EpubTask();
    private HtmlTask mHtmlTask = new HtmlTask();
    /**
     * The rows on screen, in the same order as the list positions. Click, delete and share all
     * build a file path from mCurrentDirectory plus the row text at a position.
     */
    private List<IconText> mDirectoryList = new ArrayList<IconText>();
    /**
     * The folder currently listed. Every row path is built as its absolute path, a slash, and the
     * row name.
     */
    private File mCurrentDirectory ;
    /**
     * Only the first value of mCurrentDirectory; real browsing starts from the intent location or
     * the sdcard string resource.
     */
    public String sdcard_folder = Environment.getExternalStorageDirectory().getPath();
    /**
     * Null until the first folder is listed; replaced by a fresh task on every browseToWhere call.
     */
    loadFileInfoTask infotask = null;

    /**
     * One progress view and dialog, built in onCreate and reused by all three converters;
     * tvProgInfo shows which file is being converted.
     */
    View progressView;
    AlertDialog progressDialog;
    TextView tvProgInfo;

    @Override
    protected void onStop() {
        // Stops the info walk while the screen is hidden, so it does not keep touching rows after
        // the user leaves.
        checkInfoThread();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes up one folder unless the parent is null or the root "/". For example,
        // /storage/emulated/0 moves up to /storage/emulated, while /storage has parent "/" and
        // closes the screen. Returning true keeps the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentDirectory.getParent() != null && !mCurrentDirectory.getParent().equals("/")) {
                browseToWhere(mCurrentDirectory.getParentFile());
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.listview);

        // Given a value before any browsing, so onKeyDown and onListItemClick never see a null
        // folder.
        mCurrentDirectory = new File(sdcard_folder);
        progressView = View.inflate(this, R.layout.progress, null);
        progressDialog = new AlertDialog.Builder(this).create();
        progressDialog.setView(progressView);
        tvProgInfo = (TextView) progressView.findViewById(R.id.proginfo);

        // The launching intent must carry an extras bundle. A missing or empty "browserlocation",
        // or one that is not a directory, falls back to the sdcard string resource.
        String location=getIntent().getExtras().getString("browserlocation");
        if(location == null || location.length()==0){
            browseToSdCard();
        }else {
            File tempFile = new File(location);

            if(!tempFile.isDirectory()){
                browseToSdCard();
            }else{
                browseToWhere(new File(location));
            }
        }
        setSelection(0);

        // Context menu item ids 1 and 2 are the ones onContextItemSelected switches on for delete
        // and share.
        getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.contentMenu);
                menu.add(Menu.NONE, 1, Menu.NONE, R.string.delete);
                menu.add(Menu.NONE, 2, 6, R.string.share);
            }

        });
    }

    private void browseToSdCard(){

        // Starts from the path in the sdcard string resource rather than from sdcard_folder.
        browseToWhere(new File(getString(R.string.sdcard)));
    }

    /**
     * The title is updated for any file. Only a directory stops the old info task, relists the
     * rows and starts a new one, so a plain file passed in from onListItemClick changes only the
     * title.
     */
    private void browseToWhere(File f){
        setTitle(f.getAbsolutePath() + " - " + getString(R.string.app_name));
        if (f.isDirectory()){
            // The running info task must stop before fill clears and rebuilds mDirectoryList.
            checkInfoThread();

            mCurrentDirectory = f;
            // The filter keeps names ending in a textEnds suffix and drops excluded and
            // dot-prefixed names. listFiles can return null for an unreadable folder, which fill
            // turns into an empty list.
            fill(f.listFiles(getFileExtensionFilter(getResources().getStringArray(R.array.textEnds)
                    ,getResources().getStringArray(R.array.excludeFolder))));
            // Created after fill, because the task copies mDirectoryList when it is constructed;
            // creating it earlier would give it the previous folder's rows.
            infotask = new loadFileInfoTask();
            infotask.execute(mCurrentDirectory);
        }
    }

    public void checkInfoThread(){
        // Nothing to stop before the first folder has been listed.
        if (infotask == null){
            return;
        }

        // cancel(true) marks the task cancelled and interrupts it, and shutDownThread sets the
        // flag its loop checks before each row. A task that has already finished is left alone.
        if(infotask.getStatus()!= AsyncTask.Status.FINISHED) {
            infotask.cancel(true);
            infotask.shutDownThread();
        }
    }

    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, with a null context, or with a null array, this answers true without
        // checking. Otherwise every listed permission must be granted, and an exception from the
        // check counts as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                try {
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void showMessage(final Activity activity, final int code, final String msg) {
        // Explains the permission hint first. OK then requests the single permission named by msg
        // with the given request code; msg is a permission name and is never shown to the user,
        // and Cancel does nothing.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.permhint))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{msg},
                                code);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Asks for confirmation, then deletes the row at index id. Only regular files are deleted; a
     * folder row is ignored without a message. On success the row is removed and the list is
     * redrawn, and on failure only a toast appears.
     */
    public void delete(final int id)

    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete2);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The path comes from the current folder and the row text at the time OK is
                // pressed, so the index must still point at the same row then.
                File file = new File(mCurrentDirectory.getAbsolutePath() + "/"
                        + mDirectoryList.get(id).getText());

                if (file.isFile()){
                    if (file.delete()) {
                        Toast.makeText(getApplicationContext(), R.string.delete_ok,
                                Toast.LENGTH_SHORT).show();

                        // Removing by index shifts later rows up, matching what the adapter shows
                        // after invalidateViews.
                        mDirectoryList.remove(id);
                        getListView().invalidateViews();
                    } else {
                        Toast
                                .makeText(getApplicationContext(), R.string.delete_fail,
                                        Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.create().show();
    }

    /**
     * Turns the filtered listing into rows: every directory gets a folder icon, and a file is kept
     * only if its name ends, case-sensitively, in .txt, .umd, .epub, .htm or .html. Other files
     * the filter let through are dropped here. A null array leaves the list empty and skips
     * sorting.
     */
    private void fill(File[] files) {

        mDirectoryList.clear();
        if (files != null){
            for (File file : files) {
                if (file.isDirectory()){
                    mDirectoryList.add(new IconText(file.getName(),"", this.getResources()
                            .getDrawable(R.drawable.folder32)));
                }else {
                    if (checkEnds(file.getName(), ".txt")) {
                        mDirectoryList.add(new IconText(file.getName(),"", this.getResources()
                                .getDrawable(R.drawable.book_txt)));
                    } else if (checkEnds(file.getName(),".umd")){
                        mDirectoryList.add(new IconText(file.getName(),"", this.getResources()
                                .getDrawable(R.drawable.book_umd)));
                    } else if (checkEnds(file.getName(),".epub")){
                        mDirectoryList.add(new IconText(file.getName(),"", this.getResources()
                                .getDrawable(R.drawable.book_epub)));
                    } else if (checkEnds(file.getName(),".htm") || checkEnds(file.getName(),".html")){
                        mDirectoryList.add(new IconText(file.getName(),"", this.getResources()
                                .getDrawable(R.drawable.book_html)));
                    }
                }
            }

            // Rows whose lower-cased name ends in any textEnds suffix sort after all other rows,
            // and each group is ordered alphabetically ignoring case. For example, folder "Novels"
            // comes before "a.txt". A folder whose name ends in a book suffix sorts among the
            // books.
            Collections.sort(mDirectoryList, new Comparator<IconText>() {

                public int compare(IconText o1, IconText o2) {
                    String str1 = o1.getText().toLowerCase();
                    String str2 = o2.getText().toLowerCase();
                    boolean row1 = checkEnds(str1,getResources().getStringArray(R.array.textEnds));
                    boolean row2 = checkEnds(str2,getResources().getStringArray(R.array.textEnds));

                    if (row1 && row2){
                        return str1.compareTo(str2);
                    }else if (!row1 && !row2){
                        return str1.compareTo(str2);
                    }else if (row1){
                        return 1;
                    }else {
                        return -1;
                    }
                }

            });
        }

        // A new adapter on every fill, so the view always shows the freshly rebuilt list.
        IconTextListAdapter adapter = new IconTextListAdapter(this);
        adapter.setListItems(mDirectoryList);
        setListAdapter(adapter);
    }

    //Get format FileNameFilter
    public static FilenameFilter getFileExtensionFilter(final String[] extensions,final String[] excludeFolders) {
        // The checks run in order. An allowed suffix accepts the name even if it is excluded or
        // starts with a dot, so ".notes.txt" is kept. Otherwise an exact excluded-folder name is
        // rejected, then any dot-prefixed name, and every other name is accepted.
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                for (String ext : extensions) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }

                for (String exfolder : excludeFolders) {
                    if (name.equals(exfolder)) {
                        return false;
                    }
                }

                if (name.startsWith(".")){
                    return false;
                }

                return true;
            }
        };
    }

    public static FileFilter folderFilter() {
        return    new   FileFilter(){
            public   boolean   accept(File   pathname)   {
                // Accepts only directories whose names do not start with a dot.
                return((pathname.isDirectory())  && (!pathname.getName().startsWith(".")));
            }
        };
    }

    //List files with the given ending recursively
    static List<File>   search(List<File> who,String ext,  File dir)
    {
        // Depth-first walk that appends matching files to who and returns that same list. dir must
        // be listable, because a null listing is not guarded here. The non-null check before each
        // recursive call keeps unreadable subfolders out. Matching is a case-sensitive suffix
        // test.
        File[] files = dir.listFiles();
        for (File f : files)
        {
            if (f.isDirectory())
            {
                if (f.listFiles() != null)
                    search(who,ext, f);
            }
            else
            {
                if (f.getName().endsWith(ext))
                {
                    who.add(f);
                }
            }
        }

        return who;
    }

    /**
     * Opens a book or enters a folder. The row comes from id, used as an index into
     * mDirectoryList, so this relies on the adapter's item ids being row positions.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stopped first because the click either relists the folder or ends the screen.
        checkInfoThread();
        String item = mCurrentDirectory.getAbsolutePath() + "/" + mDirectoryList.get((int)id).getText();
        String curr_path = mCurrentDirectory.getAbsolutePath();

        File file = new File(item);

        if (file.isFile()){
            if (checkEnds(item, ".txt")){

                // Text books need no conversion and are returned to the caller straight away.
                loadBookReader(item,curr_path);

            }else if (checkEnds(item,".htm") || checkEnds(item,".html")){

                File file1 = new File(item);
                String bookname = file1.getName();
                // The HTML cache keeps the full source name, so "a.html" is converted into
                // EXTERN_PATH plus "a.html". An existing file there is reused without converting
                // again.
                String htmlfile = BookPageFactory.EXTERN_PATH + bookname;

                File file2 = new File(htmlfile);
                if (file2.exists()){
                    loadBookReader(htmlfile,curr_path);
                }else {

                    // A second click during a conversion is ignored instead of starting the same
                    // task again.
                    if (mHtmlTask.getStatus()!= AsyncTask.Status.RUNNING)
                    {
                        showProgressDialog(bookname);
                        mHtmlTask.execute(new String[]{item,htmlfile,curr_path});
                    }
                }

            }else if (checkEnds(item,".epub")) {
                File file1 = new File(item);
                String bookname = file1.getName();
                // Base name up to the last dot. A position of 0 or less, meaning no dot or only a
                // leading dot, keeps the whole name. For example "Book.v2.epub" gives "Book.v2",
                // while ".epub" gives ".epub.epub" as the text name.
                int position1 = bookname.lastIndexOf('.');
                if (position1 <= 0) {
                    position1 = bookname.length();
                }

                String filename = bookname.substring(0,position1) + ".epub";
                // The .epcache file holds the EPUB path and the sources left unconverted, written
                // by saveEpubSrc when the first pass stops early.
                String temp = bookname.substring(0,position1) + ".epcache";
                String epubcache = BookPageFactory.EXTERN_PATH + temp;

                String txtfile = BookPageFactory.EXTERN_PATH + filename;

                File file2 = new File(txtfile);
                if (file2.exists()){
                    loadBookReader(txtfile,curr_path);
                }else{
                    if (mEpubTask.getStatus()!= AsyncTask.Status.RUNNING){
                        showProgressDialog(filename);
                        // The argument order (source, text output, cache, folder) is the order
                        // doInBackground reads them in.
                        mEpubTask.execute(new String[]{item,txtfile,epubcache,curr_path});
                    }
                }

            }else if (checkEnds(item,".umd")) {
                File file1 = new File(item);
                String bookname = file1.getName();
                int position1 = bookname.lastIndexOf('.');
                if (position1 <= 0) {
                    position1 = bookname.length();
                }

                // The UMD output keeps the .umd suffix under EXTERN_PATH, so a book converted
                // earlier is found and reused.
                String filename = bookname.substring(0,position1) + ".umd";
                String txtfile = BookPageFactory.EXTERN_PATH + filename;

                File file2 = new File(txtfile);
                if (file2.exists()){
                    loadBookReader(txtfile,curr_path);
                }else{
                    if (mTask.getStatus()!= AsyncTask.Status.RUNNING){
                        showProgressDialog(filename);
                        // Arguments are source, text output and folder, in the order
                        // doInBackground reads them.
                        mTask.execute(new String[]{item,txtfile,curr_path});
                    }
                }
            }

        }
        // Runs for every click. A folder gets relisted; for a file only the title changes while
        // any conversion runs.
        browseToWhere(file);
    }

    /**
     * Hands the book path as "filename" and its folder as "path" back to the caller and closes the
     * screen. The converters pass an empty filename after a failure.
     */
    private void loadBookReader(String txtfile,String curr_path){
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putString("filename",txtfile);
        bundle.putString("path",curr_path);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showProgressDialog(String txtfile){
        // The same label is used for UMD, EPUB and HTML conversions, followed by the file name and
        // " ...".
        tvProgInfo.setText(getString(R.string.convertumd) + txtfile + " ...");
        progressDialog.show();
    }


    /**
     * Converts an EPUB in background steps. It checks the mimetype entry, reads container.xml for
     * the package path, parses that entry with NcxHandler to get another entry name, and parses
     * that entry with OpfHandler to get the ordered source list. Sources are written as plain text
     * until about 10000 bytes are done, and the rest are listed in a cache file.
     */
    public class EpubTask extends AsyncTask< String , Integer , Boolean > {
        static final String MIME_TYPE_FILE = "mimetype";
        /**
         * The mimetype entry must hold exactly this text once surrounding whitespace is trimmed.
         */
        static final String MIME_TYPE = "application/epub+zip";
        static final String CONTAINER_FILE = "META-INF/container.xml";

        /**
         * Source items sorted by order and consumed from the front while converting. Whatever is
         * left is what gets cached.
         */
        List<EputSrcItem> mSrcList = null;
        /**
         * Set by shutDownThread. The conversion loop stops before the next source once it is true.
         */
        private boolean isTerminated = false;
        private String epubFile;
        private String TxtFile;
        private String FilePath;
        private String cacheFile;
        /**
         * The first element is the EPUB path and the rest are the unconverted source paths,
         * serialized as one list by saveEpubSrc.
         */
        public ArrayList<String> mSrcList2 = new ArrayList<String>();
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // The dialog is dismissed whatever the outcome. On failure the caller still gets a
            // result, with an empty filename, after the toast.
            progressDialog.dismiss();

            if (!result){
                TxtFile = "";
                Toast.makeText(getApplicationContext(), R.string.invalidepub, Toast.LENGTH_LONG).show();
            }

            loadBookReader(TxtFile,FilePath);
        }

        public synchronized void shutDownThread(){
            isTerminated=true;
        }

        public synchronized boolean isShutDown(){
            return isTerminated;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fields are set here so that onPostExecute can return the output path and the folder.
            epubFile = params[0];
            TxtFile= params[1];
            cacheFile= params[2];
            FilePath = params[3];
            return parseEpub(epubFile);

        }

        /**
         * Returns false when any step finds nothing: wrong mimetype, no container path, no NCX
         * name or no source list. It also returns false on a zip or I/O error, which deletes the
         * text output. It returns true only after the zip closes normally. An empty source list
         * still returns true without creating the text file.
         */
        public boolean parseEpub(String path) {
            boolean bParse = false;

            File file = new File(path);
            ZipFile zf = null;

            try {
                zf = new ZipFile(file);
                //check ebook file
                if (!checkEpub(zf)) {
                    return bParse;
                }

                //get the .opf named in container.xml
                String stropf =checkContainer(zf);
                if (stropf == null){
                    return bParse;
                }

                //get .ncx full name(strncx)
                String opfFolder = this.getFilePath(stropf);
                String strncx = checkNcx(zf,stropf,opfFolder);
                if (strncx == null){
                    return bParse;
                }

                //get the source item list
                mSrcList = checkSrc(zf,strncx,opfFolder);
                if (mSrcList ==null){
                    return bParse;
                }

                // Ascending by getOrder, so the text follows the order numbers the handler
                // reported.
                Collections.sort(mSrcList, new Comparator<EputSrcItem>() {

                    public int compare(EputSrcItem item1, EputSrcItem item2) {
                        if (item1.getOrder() > item2.getOrder()){
                            return 1;
                        }else {
                            return -1;
                        }
                    }

                });

                if (mSrcList.size() > 0){
                    // Opened only when there is at least one source, which replaces any earlier
                    // text at that path.
                    BufferedWriter bufWriter = new BufferedWriter(new FileWriter(TxtFile));

                    int currentBufferCount = 0;
                    int totalBufferSize = 0;
                    String src;
                    currentBufferCount = mSrcList.size();
                    //convert only the first part; the remaining sources go to the cache file
                    while ((totalBufferSize <  10000) && (currentBufferCount> 0) && (!isTerminated)){

                        src = mSrcList.get(0).getSrc();

                        // Drops a fragment so the zip lookup uses the entry name: "ch1.xhtml#sec2"
                        // becomes "ch1.xhtml". The cached list keeps the unstripped source
                        // strings.
                        int position1 = src.lastIndexOf("#");
                        if (position1 > -1){
                            src = src.substring(0,position1);
                        }

                        ZipEntry zLocalEntry = zf.getEntry(src);

                        if (zLocalEntry != null){
                            // A failed open goes to parseEpub's own IOException handler.
                            InputStream is = zf.getInputStream(zLocalEntry);

                            // The whole entry is buffered in memory. A read error partway through
                            // keeps the bytes read so far and carries on.
                            final ByteArrayOutputStream sbInput = new ByteArrayOutputStream();
                            final byte[] bytes = new byte[4096];
                            int readBytes = 0;
                            try {
                                while((readBytes = is.read(bytes)) != -1){
                                    sbInput.write(bytes, 0, readBytes);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            is.close();

                            // ByteArrayOutputStream.toString() decodes with the platform default
                            // charset.
                            String str = sbInput.toString().trim();
                            // A case-sensitive search. Everything before the body tag is dropped,
                            // and an entry with no "<body" is skipped and adds nothing to the size
                            // total.
                            int position = str.indexOf("<body");

                            if (position > -1){
                                str = str.substring(position);

                                // Html.fromHtml parses the markup, and toString keeps only the
                                // plain text.
                                bufWriter.write(Html.fromHtml(str).toString());
                                // getSize is the uncompressed entry size, not the length of the
                                // text written.
                                totalBufferSize += zLocalEntry.getSize();
                            }
                        }
                        // The head item is removed whether or not it was written, so the loop
                        // always moves forward.
                        mSrcList.remove(0);
                        currentBufferCount = mSrcList.size();
                    }

                    bufWriter.flush();
                    bufWriter.close();

                    // The cache is written only when sources remain after the size limit or a
                    // shutdown stopped the loop.
                    if (mSrcList.size() > 0){

                        mSrcList2.clear();
                        mSrcList2.add(epubFile);

                        for (int i=0;i<mSrcList.size();i++){
                            mSrcList2.add(mSrcList.get(i).getSrc());
                        }
                        saveEpubSrc();
                    }
                }

                zf.close();
                bParse = true;
            } catch (ZipException e) {
                e.printStackTrace();
                // A failed conversion leaves no partial text to be opened later as a whole book.
                new File(TxtFile).delete();
            } catch (IOException e) {
                e.printStackTrace();
                new File(TxtFile).delete();
            } finally {
                if (zf != null) {
                    try {
                        zf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bParse;
        }

        private String getFilePath(String filename){
            // Everything up to and including the last slash: "OEBPS/content.opf" gives "OEBPS/",
            // and a name with no slash gives "".
            String path = "";
            int position = filename.lastIndexOf('/');
            if (position < 0){
                return path;
            }

            return filename.substring(0,position+1);
        }

        //check sdcard is readable or writable
        private int isSDcardAvailable(){
            // Returns 1 when mounted read-write, 0 when mounted read-only, and -1 for any other
            // state. saveEpubSrc stops only on 0.
            String sStatus = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sStatus)){
                return 1;
            }else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sStatus)){
                return 0;
            }
            return -1;
        }


        /**
         * Deletes any old cache, then writes mSrcList2 as one Java-serialized ArrayList of
         * strings, so a reader must deserialize that type with the EPUB path first. An IOException
         * goes up to parseEpub, which deletes the text output and reports failure.
         */
        public void saveEpubSrc() throws IOException
        {
            if (isSDcardAvailable() == 0){
                // Called on the task's background thread, so the toast is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(FileBrowser.this, R.string.readonly, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            File cache = new File(cacheFile);
            if(cache.exists()){
                cache.delete();
            }

            FileOutputStream fos = new FileOutputStream(cacheFile);
            ObjectOutputStream out = new ObjectOutputStream(fos);

            out.writeObject(mSrcList2);

            out.close();
        }

        /**
         * False when the mimetype entry is missing or unreadable. Otherwise its bytes are decoded
         * with the platform charset, trimmed, and compared exactly with MIME_TYPE.
         */
        public boolean checkEpub(ZipFile zipfile){
            boolean res = false;

            ZipEntry zMiType = zipfile.getEntry(MIME_TYPE_FILE);
            if(zMiType != null){
                InputStream is = null;
                try {
                    is = zipfile.getInputStream(zMiType);
                } catch (IOException e) {
                    e.printStackTrace();
                    return res;
                }

                final StringBuffer sbMime = new StringBuffer();
                final byte[] bytes = new byte[4096];
                int readBytes = 0;
                try {
                    while((readBytes = is.read(bytes)) != -1){
                        sbMime.append(new String(bytes, 0, readBytes));
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return res;
                }

                String str = sbMime.toString().trim();
                if(str.equals(MIME_TYPE)){
                    res = true;
                }
            }
            return res;
        }

        /**
         * Returns null when container.xml is missing, the parser cannot be built, or parsing
         * fails. Otherwise it returns whatever ContainerHandler collected, which parseEpub also
         * treats as a stop if it is null.
         */
        public String checkContainer(ZipFile zipfile){
            String opfPath = null;

            ZipEntry zContainer = zipfile.getEntry(CONTAINER_FILE);
            if(zContainer != null){
                InputStream is = null;
                try {
                    is = zipfile.getInputStream(zContainer);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // Namespace-aware SAX with external general and parameter entities turned off
                // before parsing.
                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                saxPF.setNamespaceAware(true);
                SAXParser saxP = null;
                try {
                    saxP = saxPF.newSAXParser();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }
                XMLReader xmlReader = null;
                try {
                    xmlReader = saxP.getXMLReader();
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }
                ContainerHandler containerHandler = new ContainerHandler();
                xmlReader.setContentHandler(containerHandler);

                try {
                    xmlReader.parse(new InputSource(is));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }

                opfPath = containerHandler.getData();
            }
            return opfPath;
        }

        /**
         * Parses the entry named by container.xml with NcxHandler, which is given the package
         * folder. The name it returns is the entry checkSrc reads next; every failure gives null.
         */
        public String checkNcx(ZipFile zf,String opfFile,String path){
            String content = null;
            ZipEntry zOpf = zf.getEntry(opfFile);

            if(zOpf != null){
                InputStream is = null;
                try {
                    is = zf.getInputStream(zOpf);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                saxPF.setNamespaceAware(true);
                SAXParser saxP = null;
                try {
                    saxP = saxPF.newSAXParser();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }
                XMLReader xmlReader = null;
                try {
                    xmlReader = saxP.getXMLReader();
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }

                NcxHandler ncxHandler = new NcxHandler(path);
                xmlReader.setContentHandler(ncxHandler);

                try {
                    xmlReader.parse(new InputSource(is));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }

                content = ncxHandler.getData();
            }
            return content;
        }

        /**
         * Parses the entry named by checkNcx with OpfHandler, which is given the same folder, to
         * build the source items. Any failure gives null, and parseEpub stops.
         */
        public List<EputSrcItem> checkSrc(ZipFile zf,String ncxFile,String path){
            List<EputSrcItem> content = null;
            ZipEntry zNcx = zf.getEntry(ncxFile);

            if(zNcx != null){
                InputStream is = null;
                try {
                    is = zf.getInputStream(zNcx);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                saxPF.setNamespaceAware(true);
                SAXParser saxP = null;
                try {
                    saxP = saxPF.newSAXParser();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }
                XMLReader xmlReader = null;
                try {
                    xmlReader = saxP.getXMLReader();
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }

                OpfHandler opfHandler = new OpfHandler(path);
                xmlReader.setContentHandler(opfHandler);

                try {
                    xmlReader.parse(new InputSource(is));
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } catch (SAXException e) {
                    e.printStackTrace();
                    return null;
                }

                content = opfHandler.getData();
            }
            return content;
        }

    }

    /**
     * Fills in the info text of each row in the background. The copied list holds the same
     * IconText objects the adapter shows, so setInfo changes appear on screen after each
     * publishProgress.
     */
    public class loadFileInfoTask extends AsyncTask< File , Void , Void > {

        private boolean isTerminated = false;
        // Made on the UI thread when the task is, so the walk never sees the list shrink.
        private List<IconText> items = new ArrayList<IconText>(mDirectoryList);
        @Override
        protected void onCancelled() {
            // The flag is set here too, so a cancelled task exits its loop at the next row.
            isTerminated = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            isTerminated = true;
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread after each row and redraws the list with the new info.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }

        public synchronized void shutDownThread(){
            isTerminated=true;
        }

        public synchronized boolean isShutDown(){
            return isTerminated;
        }

        @Override
        protected Void doInBackground(File... params) {
            // Walks its own copy of the list and the folder it was started for; the items are the
            // ones the list shows, so their info still reaches the screen.
            String currPath = params[0].getPath();
            // The count is fixed from the copy, so rows removed from mDirectoryList meanwhile do
            // not change the walk.
            int count = items.size();
            for (int i=0;i<count;i++) {
                // Checked before each row, so a stop takes effect between rows and never midway
                // through one.
                if (isTerminated){
                    break;
                }

                IconText icontext = items.get(i);
                String file = currPath + "/" + icontext.getText();
                File f = new File(file);
                String info;

                // For a folder, counts non-hidden subfolders and files with a book suffix, hidden
                // files included. With 3 books and 2 folders the text is the book label plus 3,
                // two spaces, then the folder label plus 2. With no folders only the book part is
                // shown, and an unreadable folder gets no info.
                if (f.isDirectory()){
                    int books=0,folders=0;
                    File[] childs = f.listFiles();
                    if (childs != null){
                        for (File child : childs){

                            if(child.isDirectory()){
                                if(child.getName().startsWith(".")){
                                    continue;
                                }
                                folders +=1;
                            }else if (checkEnds(child.getName(), ".txt")
                                    || checkEnds(child.getName(), ".umd")
                                    || checkEnds(child.getName(), ".epub")
                                    || checkEnds(child.getName(),".htm")
                                    || checkEnds(child.getName(),".html")){
                                books +=1;
                            }
                        }

                        info = "";
                        info = info + getString(R.string.bookscount) + books;
                        if (folders > 0){
                            info = info + "  ";
                        }
                        if (folders > 0){
                            info = info + getString(R.string.foldercount) + folders ;
                        }
                        icontext.setInfo(info);
                    }
                }else{
                    // Plain files show their size as text from getBytesText.
                    icontext.setInfo(getBytesText(f.length()));
                }
                // Stores back the same object; the visible change comes from setInfo on the shared
                // row.
                items.set(i,icontext);
                publishProgress();
            }

            return null;
        }
    }

    /**
     * True if the name ends with any of the suffixes, compared case-sensitively; an empty array
     * gives false.
     */
    private boolean checkEnds(String filename,String[] extensions){
        for (int i=0;i<extensions.length;i++) {
            if (filename.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean checkEnds(String filename,String extensions){
        if (filename.endsWith(extensions)) {
            return true;
        }
        return false;
    }

    /**
     * Each of the four checks can relist the folder on its own, so one change can trigger two
     * relists, for example a landscape orientation together with a hidden keyboard.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
        {
            browseToWhere(mCurrentDirectory);
        }

        if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
        {
            browseToWhere(mCurrentDirectory);
        }

        if (this.getResources().getConfiguration().keyboardHidden ==Configuration.KEYBOARDHIDDEN_NO)
        {
            browseToWhere(mCurrentDirectory);
        }

        if (this.getResources().getConfiguration().keyboardHidden ==Configuration.KEYBOARDHIDDEN_YES)
        {
            browseToWhere(mCurrentDirectory);
        }
    }


    public String getFilesize(File f){
        return getBytesText(f.length());
    }

    /**
     * Rules by size: above 1 GiB one decimal with "G"; above 10 MiB whole megabytes truncated;
     * above 1 MiB one decimal "M"; above 1024 whole kilobytes truncated; otherwise bytes. So 1024
     * gives "1024 bytes", 1536 gives "1K", 5242880 gives "5.0M" and 20000000 gives "19M".
     * String.format uses the default locale, so the decimal mark can be a comma.
     */
    public static String getBytesText(long length){
        String str ="";
        if (length > 1024L*1024L*1024L){
            str = String.format("%.1f", (float)length/1024.0f/1024.0f/1024.0f) +"G";
        }else if (length > 1024L*1024L*10L){
            str = String.valueOf(length/1024L/1024L) + "M";
        }else if (length > 1024L*1024L){
            str = String.format("%.1f", (float)length/1024.0f/1024.0f) + "M";
        }else if (length > 1024){
            str = String.valueOf(length/1024L) + "K";
        }else {
            str = String.valueOf(length) + " bytes";
        }
        return str;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Keeps the indeterminate spinner requested in onCreate hidden.
        setProgressBarIndeterminateVisibility(false);
    }

    /**
     * Both actions need write permission on Android M and later. Without it, the code prompts
     * (with the explanation first when the system advises one) and returns without acting, so the
     * user must pick the action again after granting. The method returns false in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int menuItemId = menuitem.getItemId();
        AdapterView.AdapterContextMenuInfo menuInfo= (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
        switch (menuItemId) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String [] permissions=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!hasPermissions(FileBrowser.this, permissions)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessage(FileBrowser.this, REQUEST_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return false;
                        } else {
                            ActivityCompat.requestPermissions(FileBrowser.this,
                                    permissions,
                                    REQUEST_WRITE);
                            return false;
                        }
                    }
                }
                // The menu position indexes mDirectoryList, the same list the rows were drawn
                // from.
                delete(menuInfo.position);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String [] permissions=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!hasPermissions(FileBrowser.this, permissions)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessage(FileBrowser.this, REQUEST_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            return false;
                        } else {
                            ActivityCompat.requestPermissions(FileBrowser.this,
                                    permissions,
                                    REQUEST_WRITE);
                            return false;
                        }
                    }
                }
                // Shares a folder row the same way as a file row; only the path is built here.
                File file = new File(mCurrentDirectory.getAbsolutePath() + "/"+ mDirectoryList.get(menuInfo.position).getText());
                shareFile(file);
                break;
        }
        return false;
    }

    /**
     * Sends the file through a content URI with read access granted to the receiving app.
     * FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
     * paths configured for that authority. Every format is labelled text/plain.
     */
    private void shareFile(File f){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri contentUri = FileProvider.getUriForFile(this, "com.ezreader.free.fileProvider", f);
        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
    }

    /**
     * Converts one HTML file into plain text at TxtFile. Unlike the EPUB path, it searches for the
     * body tag case-insensitively and keeps the whole document when no body tag is found.
     */
    public class HtmlTask extends AsyncTask< String , Integer , Boolean > {
        private boolean isTerminated = false;
        private String htmlFile;
        private String TxtFile;
        private String FilePath;

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            // Dismissed whatever the outcome. A failed conversion returns an empty filename after
            // the toast.
            progressDialog.dismiss();

            if (!result){
                TxtFile = "";
                Toast.makeText(getApplicationContext(), R.string.incorrecthtml, Toast.LENGTH_LONG).show();
            }

            loadBookReader(TxtFile,FilePath);
        }

        public synchronized void shutDownThread(){
            isTerminated=true;
        }

        public synchronized boolean isShutDown(){
            return isTerminated;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Source, text output and folder, in the order onListItemClick passes them.
            htmlFile = params[0];
            TxtFile= params[1];
            FilePath = params[2];
            return convertHtml(htmlFile);
        }

        /**
         * Reads the whole file into memory and writes the text of the markup from the first body
         * tag onward. Failing to open the input returns false without touching the output. The
         * file input is always closed in the finally block.
         */
        public boolean convertHtml(String path){

            boolean res = false;
            File file = new File(path);
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);

                final ByteArrayOutputStream sbInput = new ByteArrayOutputStream();
                final byte[] bytes = new byte[4096];
                int readBytes = 0;
                try {
                    // The output file is opened before the input is read; a failed read or write
                    // deletes it, so the next click converts again.
                    BufferedWriter bufWriter = new BufferedWriter(new FileWriter(TxtFile));
                    while((readBytes = fin.read(bytes)) != -1){
                        sbInput.write(bytes, 0, readBytes);
                    }

                    String str = sbInput.toString().trim();
                    // Only the search is lower-cased; the substring is cut from the original text,
                    // so the case of the content is kept.
                    int position = str.toLowerCase().indexOf("<body");

                    if (position > -1){
                        str = str.substring(position);
                    }

                    // Html.fromHtml removes the tags, and toString keeps the plain text that goes
                    // into the output file.
                    bufWriter.write(Html.fromHtml(str).toString());
                    bufWriter.flush();
                    bufWriter.close();

                    res = true;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    new File(TxtFile).delete();
                    return res;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return res;
            } finally{
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return res;
        }

    }
    /**
     * Reads a UMD file and converts it only when it is a text book. The result is 0 for a
     * converted text book and 1 for any other UMD kind, which onPostExecute rejects.
     */
    public class UMDConvertTask extends AsyncTask< String , Void , Integer > {
        private String TxtFile;
        private String UmdFile;
        private String FilePath;

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);
            // Dismissed before the result is handled, so the dialog never stays up after either
            // outcome.
            progressDialog.dismiss();

            //result 0 is txt book
            if (result > 0){
                // A non-text UMD returns an empty filename to the caller after the toast.
                TxtFile = "";
                Toast.makeText(getApplicationContext(), R.string.picumdnotsupport, Toast.LENGTH_LONG).show();
            }

            loadBookReader(TxtFile,FilePath);
        }

        @Override
        protected Integer doInBackground(String... params) {
            UmdFile = params[0];
            TxtFile= params[1];
            FilePath = params[2];

            // Starts at 0 and becomes 1 only when the reader says the book is not a text book.
            Integer result = 0;
            File file = new File(UmdFile);
            //result 0 is txt book
            UmdReader umdReader = new UmdReader(file);
            try {
                // A read error is only printed, and isUMDTextBook still decides between converting
                // and rejecting.
                umdReader.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(umdReader.isUMDTextBook())
                umdReader.convertToTxt(TxtFile);
            else
                result = 1;

            return result;
        }

    }
}
