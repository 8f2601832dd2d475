package com.app.sheet_music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

// What the tests share: the app's static state set back as a new process has it, PDFs made with
// PDFBox, and the steps a person takes between the screens.
abstract class AppTestBase {

    @Before
    public void newProcess() {
        MainActivity.zoomedInMode = false;
        PDF_Viewer.SAMPLE_URI = null;
        PDF_Viewer.SAMPLE_Title = "no_change";
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // A letter-size PDF whose outline nests each page's entry under the one before: Part 1 > Part 2 > ...
    static Uri pdf(String name, int pages) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineNode parent = outline;
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Part " + i);
                item.setDestination(page);
                parent.addLast(item);
                parent = item;
            }
            document.getDocumentCatalog().setDocumentOutline(outline);
            document.save(file);
        }
        return Uri.fromFile(file);
    }

    // The activity that the given one started last, started in its turn.
    static <T extends Activity> T next(Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The viewer as MainActivity opens it, once the recent files are recorded.
    static PDF_Viewer view(Uri uri, String title) throws Exception {
        PDF_Viewer.SAMPLE_URI = uri;
        PDF_Viewer.SAMPLE_Title = title;
        PDF_Viewer viewer = Robolectric.setupActivity(PDF_Viewer.class);
        for (int i = 0; i < 500 && !PDF_Viewer.SAMPLE_Title.equals("no_change"); i++) {
            Thread.sleep(10);
        }
        return viewer;
    }

    // What Android tells the application when the device turns to landscape.
    static void rotate() {
        Configuration rotated = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.getApplication().onConfigurationChanged(rotated);
    }

    static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
