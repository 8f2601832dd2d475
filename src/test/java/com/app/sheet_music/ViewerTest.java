/*
 * Exercises PDF_Viewer against PDFs built by AppTestBase.pdf(), covering page turns, the landscape
 * two-page layout, zoomed scrolling, the recent list, the back-press ad offer and a file that is
 * not a PDF. PDFView reads page sizes and the outline with PDFBox and tracks the current page and
 * vertical offset without drawing pages. The tests therefore check those values and the window
 * title. view() sets the static URI and title before creating the viewer. Given any title other
 * than "no_change", it polls for up to 500 sleeps of 10 ms until the viewer sets the title back.
 */
package com.app.sheet_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTestBase {

    /**
     * Only a key-down event is sent, and that alone is enough to turn a page.
     */
    private static void press(PDF_Viewer viewer, int keyCode) {
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static void fillRecent(int count) {
        SharedPreferences.Editor editor = prefs("recent").edit();
        for (int i = 0; i < count; i++) {
            editor.putString("rec" + i, "Song " + i).putString("rUri" + i, "file:///" + i + ".pdf");
        }
        editor.commit();
    }

    @Test
    public void viewerShowsTheDocumentLogsItsOutlineAndRecordsItOnce() throws Exception {
        // Clearing the log leaves only this viewer's outline lines under the MainActivity tag.
        ShadowLog.clear();
        Uri uri = pdf("Etude.pdf", 3);
        PDF_Viewer viewer = view(uri, "Etude");

        assertEquals("default_name 1 / 3", viewer.getTitle().toString());
        View pdfView = viewer.findViewById(R.id.pdfView);
        assertTrue(pdfView.getWidth() > 0);
        // In portrait a single view takes the full width of its parent.
        assertEquals(((View) pdfView.getParent()).getWidth(), pdfView.getWidth());
        List<String> log = new ArrayList<>();
        ShadowLog.getLogsForTag("MainActivity").forEach(item -> log.add(item.msg));
        // The nested outline Part 1 > Part 2 > Part 3 is logged depth-first. Each line carries one
        // dash per level and the page index counted from 0, as PDFView.readOutline builds it.
        assertEquals(List.of("- Part 1, p 0", "-- Part 2, p 1", "--- Part 3, p 2"), log);
        assertEquals("Etude", prefs("recent").getString("rec0", null));
        assertEquals(uri.toString(), prefs("recent").getString("rUri0", null));

        // A reload, as after a rotation, records nothing.
        prefs("recent").edit().clear().commit();
        // view() has already waited for the title to return to "no_change", so this viewer and its
        // recreation start with no title to record.
        Robolectric.buildActivity(PDF_Viewer.class).setup().recreate();
        // The pause gives any background write time to land before the check.
        Thread.sleep(200);
        assertTrue(prefs("recent").getAll().isEmpty());
    }

    @Test
    public void recentFilesKeepTenNewestFirstAndMoveAReopenedFileUp() throws Exception {
        Uri uri = pdf("Etude.pdf", 1);
        // Ten entries fill the list. Opening a new file puts it at index 0, moves Song 0 to 8 down
        // one index and drops Song 9, leaving 10 pairs, or 20 keys.
        fillRecent(10);
        view(uri, "Etude");
        assertEquals("Etude", prefs("recent").getString("rec0", null));
        for (int i = 0; i < 9; i++) {
            assertEquals("Song " + i, prefs("recent").getString("rec" + (i + 1), null));
            assertEquals("file:///" + i + ".pdf", prefs("recent").getString("rUri" + (i + 1), null));
        }
        assertEquals(20, prefs("recent").getAll().size());

        prefs("recent").edit().clear().commit();
        fillRecent(5);
        // Entry 3 keeps its title "Song 3" but now holds this file's URI. Reopening the file
        // removes that entry and puts the file on top, so the match is by URI and the list stays
        // at 5 pairs.
        prefs("recent").edit().putString("rUri3", uri.toString()).commit();
        view(uri, "Etude");
        String[] expected = {"Etude", "Song 0", "Song 1", "Song 2", "Song 4"};
        String[] uris = {uri.toString(), "file:///0.pdf", "file:///1.pdf", "file:///2.pdf", "file:///4.pdf"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], prefs("recent").getString("rec" + i, null));
            assertEquals(uris[i], prefs("recent").getString("rUri" + i, null));
        }
        assertEquals(10, prefs("recent").getAll().size());
    }

    @Test
    public void tapAndVolumeKeysTurnOnePageUpToTheEnd() throws Exception {
        PDF_Viewer viewer = view(pdf("Etude.pdf", 4), "no_change");
        // tap() sends a down and an up at (10, 10), then runs the main looper for a second; each
        // tap moves forward one page.
        tap(viewer);
        assertEquals("default_name 2 / 4", viewer.getTitle().toString());
        // Keys other than the volume keys leave the page alone.
        press(viewer, KeyEvent.KEYCODE_A);
        assertEquals("default_name 2 / 4", viewer.getTitle().toString());
        press(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("default_name 3 / 4", viewer.getTitle().toString());
        // Volume up also moves forward, not back.
        press(viewer, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("default_name 4 / 4", viewer.getTitle().toString());
        // On the last page a tap changes nothing.
        tap(viewer);
        assertEquals("default_name 4 / 4", viewer.getTitle().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsConsecutivePagesSideBySideAndTurnsBoth() throws Exception {
        PDF_Viewer viewer = view(pdf("Etude.pdf", 4), "no_change");
        PDFView left = viewer.findViewById(R.id.pdfView);
        PDFView right = viewer.findViewById(R.id.pdfView2);
        assertTrue(left.getWidth() > 0);
        assertEquals(left.getWidth(), right.getWidth());
        // The right view shows the page after the left one; one tap moves both on, to pages 1 and
        // 2 counted from 0.
        assertEquals(1, right.getCurrentPage() - left.getCurrentPage());

        tap(viewer);
        assertEquals(1, left.getCurrentPage());
        assertEquals(2, right.getCurrentPage());
    }

    @Test
    public void zoomedModeMovesHalfAThousandPixelsDownAndStopsAtTheEnd() throws Exception {
        MainActivity.zoomedInMode = true;
        PDF_Viewer viewer = view(pdf("Etude.pdf", 3), "no_change");
        PDFView pdfView = viewer.findViewById(R.id.pdfView);
        tap(viewer);
        // In zoomed mode a tap scrolls down 500 pixels instead of turning a page. The offset is
        // negative because PDFView keeps offsets at or below zero.
        assertEquals(-500, pdfView.getCurrentYOffset(), 0);

        // At most ten presses are made, stopping once canScrollVertically(1) is false. That
        // happens when the offset plus the total page height no longer exceeds the view height.
        for (int i = 0; i < 10 && pdfView.canScrollVertically(1); i++) {
            press(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
        }
        float end = pdfView.getCurrentYOffset();
        assertTrue(end < -500);
        tap(viewer);
        // At the bottom, clampedYOffset holds the offset at the view height minus the total page
        // height, so a further tap leaves it where it was.
        assertEquals(end, pdfView.getCurrentYOffset(), 0);
    }

    @Test
    public void everyFifthBackOffersTheAdAndTheOthersGoHome() throws Exception {
        PDF_Viewer viewer = view(pdf("Etude.pdf", 1), "no_change");
        List<Integer> offers = new ArrayList<>();
        // All 13 presses go to the same viewer with no stored count. The offer comes at presses 3,
        // 8 and 13, five apart, and every other press goes home.
        for (int count = 1; count <= 13; count++) {
            viewer.onBackPressed();
            String started = shadowOf(viewer).getNextStartedActivity().getComponent().getClassName();
            if (started.equals(Advertisement_opt.class.getName())) {
                offers.add(count);
            } else {
                assertEquals(MainActivity.class.getName(), started);
            }
        }
        assertEquals(List.of(3, 8, 13), offers);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void rotationRequestsANewAdAndBackGoesHomeUntilItLoads() throws Exception {
        // From a stored 2, this press reaches 3, an offer count. But the rotation has dropped the
        // ad, so the press goes home while still storing 3.
        prefs("timesRun").edit().putInt("num", 2).commit();
        PDF_Viewer viewer = view(pdf("Etude.pdf", 1), "no_change");
        rotate();
        assertFalse(MyApplication.adReady());
        viewer.onBackPressed();
        next(viewer, MainActivity.class);
        assertEquals(3, prefs("timesRun").getInt("num", 0));
        // The new ad only becomes ready after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.adReady());
    }

    @Test
    public void fileThatIsNotAPdfOpensTheViewerAndRecordsNothing() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.pdf");
        // The name ends in .pdf but the content is text, so PDFBox fails to load it. PDFView logs
        // the error and calls neither listener.
        Files.writeString(text.toPath(), "not a PDF");
        PDF_Viewer.SAMPLE_URI = Uri.fromFile(text);
        PDF_Viewer.SAMPLE_Title = "notes";
        tap(Robolectric.setupActivity(PDF_Viewer.class));
        // Without a completed load the title is never set back to "no_change" and no recent entry
        // is written.
        assertEquals("notes", PDF_Viewer.SAMPLE_Title);
        assertTrue(prefs("recent").getAll().isEmpty());
    }
}
