package com.app.sheet_music;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.shockwave.pdfium.PdfDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PDF_Viewer extends Activity implements OnPageChangeListener, OnLoadCompleteListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    //this is the url of the song to view
    public static Uri SAMPLE_URI = null;
    //By default we do nothing (title not to refresh it), but if we load from file, we change it
    public static String SAMPLE_Title = "no_change";
    private Integer pageNumber = 0;
    private DefaultScrollHandle handle;
    private DefaultScrollHandle handle2;

    //this is used for tap-to-scroll controls
    private GestureDetector gestureDetector;

    private PDFView pdfView;
    private PDFView pdfView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);
        //this is for the screen to stay on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //set up the two pdfViews and set the scrollHandler to appear on the side.
        pdfView = findViewById(R.id.pdfView);
        pdfView2 = findViewById(R.id.pdfView2);
        handle = new DefaultScrollHandle(this);
        handle2 = new DefaultScrollHandle(this);

        //now display the file from SAMPLE_URI.
        displayFromUri();
        //Set up the gesture direction which currently only supports one tap to scroll down the page.
        gestureDetector = new GestureDetector(PDF_Viewer.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                scroll_down();
                return true;
            }
        });
    }


    /**
     * Called by onCreate
     * Opens up the pdfReader, the layout of the pdfReader depends on MainActivity.zoomedInMode
     * and on the screen orientation.
     */
    private void displayFromUri() {
        // Zoomed mode shows a single view fitted to the screen width and scrolls within the page.
        // The other mode fits whole pages.
        if (MainActivity.zoomedInMode) {
            //in this case, open only one pdf_Viewer.
            PDF_Viewer.this.pdfView.fromUri(SAMPLE_URI)
                    .defaultPage(pageNumber)//so this the customizable number of the opening page
                    .enableSwipe(true)//swipe between pages
                    .swipeHorizontal(false)//we don't want it to go left to right
                    .onPageChange(PDF_Viewer.this)//set the title
                    .enableAnnotationRendering(true)
                    .onLoad(this)//this is important for calling loadComplete() to update recent files
                    .scrollHandle(handle)//this is to load the scroll bar along the right side
                    .pageFitPolicy(FitPolicy.WIDTH)//makes sure the page is fit to the screen width wise
                    .load();//load it

            //Layout for the first pdfView
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
            //set the layout as the one above
            pdfView.setLayoutParams(mp);

        } else {
            //Way of displaying 2 pages side by side
            PDF_Viewer.this.pdfView.fromUri(SAMPLE_URI)
                    .defaultPage(pageNumber)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .onPageChange(PDF_Viewer.this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(handle)
                    .pageFitPolicy(FitPolicy.BOTH)//fit both the width and the height
                    .fitEachPage(true)
                    .load();
            //if we are in potrait mode, this will be the only PDf_view
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2);
                pdfView.setLayoutParams(mp);
            } else { //if it's landscape, we will have 2 views on the same browser.

                // The second view starts one page ahead, so in landscape the two views show
                // consecutive pages side by side.
                PDF_Viewer.this.pdfView2.fromUri(SAMPLE_URI)
                        .defaultPage(pageNumber + 1)
                        .enableSwipe(true)
                        .swipeHorizontal(false)
                        .onPageChange(PDF_Viewer.this)
                        .enableAnnotationRendering(true)
                        .onLoad(this)
                        .scrollHandle(handle2)
                        .pageFitPolicy(FitPolicy.BOTH)
                        .fitEachPage(true)
                        .load();
            }

        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        //the title has the format "default_name 122 / 220"
        pageNumber = page;
        // Pages are zero-based here, so page 121 of 220 is shown as "default_name 122 / 220".
        setTitle(String.format("%s %s / %s", "default_name", pageNumber + 1, pageCount));
    }

    /*
     * When the pdfView finishes loading, we can update the list of
     * recents.
     */
    @Override
    public void loadComplete(int nbPages) {
        //In this function, we have access to a list of pieces of information about the document
        List<PdfDocument.Bookmark> tableOfContents = pdfView.getTableOfContents();
        //for now just print  the table of contents in a tree fashion.
        printBookmarksTree(tableOfContents, "-");


        handle.hideDelayed();//eventually hides any scroll bars
        // handle2 was only given to pdfView2 in landscape outside zoomed mode, so it is only
        // hidden in that case.
        if (PDF_Viewer.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !MainActivity.zoomedInMode) {//if orientation is in landscape
            handle2.hideDelayed();//eventually hides scroll bars
        }

        //Also, add this page to the recent files if it's the constructor call and not a
        //screen_stabilitay/rotation one.
        if (!SAMPLE_Title.equals("no_change")) {
            //update the list of recently used files
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        update_recent_files(SAMPLE_Title, SAMPLE_URI.toString());
                        // Resetting the title makes later loads, such as after a rotation, skip
                        // this update until a caller sets a new title.
                        SAMPLE_Title = "no_change";//set this back to no change.
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        }

    }


    /*
     * This function receives a recently sued file title and its corrxesonding Uri. With this
     * it keeps and archive of 10 files inside the database "recent"
     */
    private void update_recent_files(String fileTitle, String fileUri) {
        // Titles live under keys "rec0".."rec9" and their URIs under "rUri0".."rUri9"; slot 0 is
        // the most recently opened file.
        SharedPreferences recentFiles = this.getSharedPreferences(  "recent", MODE_PRIVATE);
        //Get a map of file titles and string from the database.
        Map<String, ?> currentItems = recentFiles.getAll();
        //This will indicate whether the current file (SAMPLE_URI( already exists and where) or not.
        int redundancyIndex = -1;
        //find the index at which the current Uri is already stored, if any
        for (Map.Entry<String, ?> item : currentItems.entrySet()) {
            if (item.getValue().equals(fileUri)) {
                try {
                    // Strips the "rUri" prefix, so a match on key "rUri3" gives redundancyIndex 3.
                    redundancyIndex = Integer.parseInt(item.getKey().substring(4));
                } catch (Exception i) {
                    i.printStackTrace();
                }
            }
        }

        //build the two arrays to hold titles of files and their corresponding URIs.
        ArrayList<String> newTitlesList = new ArrayList<String>();
        ArrayList<String> newUrisList = new ArrayList<>();
        // The lists are filled with nulls first because ArrayList.set only replaces an existing
        // element and would throw on an empty list.
        final int maxDatabaseSize = 10;
        for (int i = 0; i < maxDatabaseSize; i++) {
            newTitlesList.add(null);
            newUrisList.add(null);
        }

        //iterate through the key-value pairs of the previous database
        for (Map.Entry<String, ?> item : currentItems.entrySet()) {
            String key = item.getKey();
            int index;
            if (key.contains("rec")) {
                try {
                    index = Integer.parseInt(key.substring(3));
                    // With no earlier entry for this URI, every title moves one slot down to make
                    // room at slot 0.
                    if (redundancyIndex < 0) {
                        // Index 9 would move to 10, which is past the end, so the oldest entry is
                        // dropped.
                        if (index < maxDatabaseSize - 1) {
                            newTitlesList.set(index + 1, (String) item.getValue());
                        }
                    } else {
                        // With an earlier entry at redundancyIndex r, titles before r move down
                        // one and titles after r keep their slot. For example, with r = 3,
                        // rec0..rec2 become slots 1..3, rec4 onwards stay, and the old rec3 is
                        // replaced.
                        if (index < redundancyIndex && index < maxDatabaseSize) {
                            newTitlesList.set(index + 1, (String) item.getValue());
                        }
                        if (index > redundancyIndex && index < maxDatabaseSize) {
                            newTitlesList.set(index, (String) item.getValue());
                        }
                    }

                } catch (Exception i) {
                    i.printStackTrace();
                }
            }
            // Same shifting as for titles, so each title stays paired with the URI of the same
            // number.
            if (key.contains("rUri")) {
                try {
                    index = Integer.parseInt(key.substring(4));
                    if (redundancyIndex < 0) {
                        if (index < maxDatabaseSize - 1) {
                            newUrisList.set(index + 1, (String) item.getValue());
                        }
                    } else {
                        if (index < redundancyIndex && index < maxDatabaseSize) {
                            newUrisList.set(index + 1, (String) item.getValue());
                        }
                        if (index > redundancyIndex && index < maxDatabaseSize) {
                            newUrisList.set(index, (String) item.getValue());
                        }
                    }

                } catch (Exception i) {
                    i.printStackTrace();
                }
            }
        }
        // Slot 0 always holds the file just opened, whether it is new or moved up from further
        // down.
        newTitlesList.set(0, fileTitle);

        newUrisList.set(0, fileUri);

        //put all the items in the arrayLists in the Database
        SharedPreferences.Editor recentFilesEditor = recentFiles.edit();
        for (int i = 0; i < maxDatabaseSize; i++) {
            // Only slots with both a title and a URI are written, so a half-filled slot never gets
            // keys.
            if (newTitlesList.get(i) != null && newUrisList.get(i) != null) {
                recentFilesEditor.putString("rec" + i, newTitlesList.get(i));
                recentFilesEditor.putString("rUri" + i, newUrisList.get(i));
            }
        }
        recentFilesEditor.apply();
    }

    /*
     * Simple function to print table of contents tree-like-ly
     */

    private void printBookmarksTree(List<PdfDocument.Bookmark> tableOfContents, String sep) {
        for (PdfDocument.Bookmark b : tableOfContents) {

            Log.e(TAG, String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                // Each nesting level adds one more dash to the prefix.
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    /*
     * These functions allow volume up and down buttons to scroll down the page.
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both volume keys are consumed here, so they scroll the page instead of changing the
        // volume.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            scroll_down();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void scroll_down() {
        if (MainActivity.zoomedInMode) {
            // When nothing is left below, a tap or volume press does nothing.
            if (this.pdfView.canScrollVertically(1)) {
                // Subtracting 500 from the y offset moves the content 500 px further down the
                // document.
                this.pdfView.moveTo(this.pdfView.getCurrentXOffset(), this.pdfView.getCurrentYOffset() - 500);
            }
        } else {
            // Each view advances by one page, so the pair keeps its one-page offset.
            this.pdfView.jumpTo(this.pdfView.getCurrentPage() + 1);
            this.handle.hideDelayed();
            if (PDF_Viewer.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {//check orientation
                this.pdfView2.jumpTo(this.pdfView2.getCurrentPage() + 1);
                this.handle2.hideDelayed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        //if we're still using it, back will go to MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        //in rare cases it could deliver ADs
        if (timeToDisplayAd() && MyApplication.adReady()) {
            intent = new Intent(this, Advertisement_opt.class);
        }
        startActivity(intent);
        // Finishing keeps this viewer from staying underneath the started activity.
        PDF_Viewer.this.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and the event is always passed on, so the PDF views
        // still receive swipes and zooms.
        this.gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Decides whether or not it is time to display an advertisement. An advertisement is
     * displayed once every five calls.
     *
     * @return Whether it is time to show the advertisement or not
     */
    private boolean timeToDisplayAd() {
        //keep SharedPreference file holding the counter
        SharedPreferences timesRunFile = this.getApplicationContext().getSharedPreferences("timesRun", MODE_PRIVATE);
        //now read the exists key value pair
        int numOfRuns = 0;
        // Counts 3, 8, 13 and so on return true, which is one call in five.
        if (timesRunFile.contains("num")) numOfRuns = timesRunFile.getInt("num", 0);
        //increment this number
        numOfRuns++;
        //now put it in again in memory
        SharedPreferences.Editor timesRunEditor = timesRunFile.edit();
        timesRunEditor.putInt("num", numOfRuns);
        timesRunEditor.apply();
        //now Decide whther or not it is time for an advertisement
        return numOfRuns % 5 == 3;

    }

}
