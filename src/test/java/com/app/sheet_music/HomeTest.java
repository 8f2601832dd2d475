/*
 * Exercises the home screen, MainActivity, together with the Name_Favorite naming screen. The
 * areas covered are the PDF picker, titles taken from a document, the recent and favourite lists,
 * and the zoomed and Bluetooth switches. Each test writes the "recent", "favorites" or "settings"
 * preferences before the activity is created, because the screen reads them as it starts. Entries
 * are stored as key pairs sharing an index: rec/rUri for recent files and fav/fUri for favourites.
 * Results from other activities are fed back with Robolectric's receiveResult, and next() follows
 * each activity that gets started.
 */
package com.app.sheet_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    /**
     * Takes a fresh MainActivity through create, start and resume, so it reads the preferences as
     * they stand at this moment.
     */
    private static MainActivity home() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Collects the favourite titles in the order shown, one per row of inside_scroll.
     */
    private static List<String> favourites(Activity home) {
        LinearLayout list = home.findViewById(R.id.inside_scroll);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a LinearLayout whose first child is the title button.
            titles.add(((Button) favouriteButton(home, i, 0)).getText().toString());
        }
        return titles;
    }

    // Column 0 is the favourite's title, column 1 its "-" button.
    private static View favouriteButton(Activity home, int row, int column) {
        return ((LinearLayout) ((LinearLayout) home.findViewById(R.id.inside_scroll)).getChildAt(row)).getChildAt(column);
    }

    /**
     * Recent files are plain buttons directly under inside_scroll_2, not two-button rows like the
     * favourites.
     */
    private static List<String> recent(Activity home) {
        LinearLayout list = home.findViewById(R.id.inside_scroll_2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((Button) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * This is the answer a document picker gives: the chosen URI with read permission granted.
     * openPdfShowsItInTheViewer checks that the home screen persists that permission.
     */
    private static Intent picked(Uri uri) {
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void startsFromTheManifestOnTheHomeScreen() throws Exception {
        prefs("settings").edit().putBoolean("zoomed", true).commit();
        prefs("favorites").edit().putString("fav0", "Bach").putString("fUri0", "file:///b.pdf").commit();
        prefs("recent").edit().putString("rec0", "Chopin").putString("rUri0", "file:///c.pdf").commit();
        // Start.launch() follows the manifest's launcher intent, so this test also checks that
        // MainActivity is the activity launched.
        Activity home = Start.launch();

        assertTrue(home instanceof MainActivity);
        assertTrue(MyApplication.adReady());
        assertEquals("Open PDF", ((Button) home.findViewById(R.id.btn)).getText().toString());
        assertEquals("Add favourite", ((Button) home.findViewById(R.id.add)).getText().toString());
        Button header = home.findViewById(R.id.fav_blank);
        assertFalse(header.isEnabled());
        // The favourites header is a disabled button with white text, which makes it a label
        // rather than something to press.
        assertEquals(Color.WHITE, header.getCurrentTextColor());
        assertFalse(home.findViewById(R.id.rec_blank).isEnabled());
        assertTrue(((Switch) home.findViewById(R.id.start_zoomed)).isChecked());
        // The stored "zoomed" value also sets the static zoomedInMode that the viewer reads.
        assertTrue(MainActivity.zoomedInMode);
        assertFalse(((Switch) home.findViewById(R.id.bluetooth)).isChecked());
        assertEquals(List.of("Bach"), favourites(home));
        assertEquals(List.of("Chopin"), recent(home));
    }

    @Test
    public void openPdfShowsItInTheViewer() throws Exception {
        MainActivity home = home();
        home.findViewById(R.id.btn).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        Uri uri = pdf("Etude.pdf", 2);

        // The picker's answer goes to the home screen as if the user had chosen the two-page file.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, picked(uri));

        assertEquals(uri, home.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The title is the path's last part without ".pdf", handed to the viewer through its
        // static field.
        assertEquals("Etude", PDF_Viewer.SAMPLE_Title);
        // The viewer's window title joins "default_name" with the page shown, counted from 1, and
        // the page count: 1 / 2 for this file.
        assertEquals("default_name 1 / 2", next(home, PDF_Viewer.class).getTitle().toString());
        // The home screen finishes once it has started the viewer.
        assertTrue(home.isFinishing());
    }

    @Test
    public void cancelledPickerLeavesTheHomeScreen() {
        MainActivity home = home();
        home.findViewById(R.id.btn).performClick();
        // A cancelled pick returns no data; nothing is started and home stays open.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void titleIsTheDisplayNameElseThePathsLastPartWithoutPdf() {
        MainActivity home = home();
        RoboCursor names = new RoboCursor();
        names.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        // A content URI gets its name from the DISPLAY_NAME column, which this cursor supplies.
        // The suffix is dropped whatever its case, so "Bach Suite.PDF" gives "Bach Suite".
        names.setResults(new Object[][]{{"Bach Suite.PDF"}});
        Uri document = Uri.parse("content://docs/document/42");
        shadowOf(home.getContentResolver()).setCursor(document, names);
        assertEquals("Bach Suite", home.getTitle(document));
        // A file URI falls back to the path: "/sdcard/music/Etude.pdf" gives "Etude".
        assertEquals("Etude", home.getTitle(Uri.parse("file:///sdcard/music/Etude.pdf")));
    }

    @Test
    public void recentFilesAreListedNewestFirstAndOpenOnATap() {
        // The list follows the key index, with rec0 as the newest, whatever order the keys were
        // written in.
        prefs("recent").edit().putString("rec1", "Older").putString("rUri1", "file:///older.pdf")
                .putString("rec0", "Newest").putString("rUri0", "file:///newest.pdf").commit();
        MainActivity home = home();
        assertEquals(List.of("Newest", "Older"), recent(home));

        ((LinearLayout) home.findViewById(R.id.inside_scroll_2)).getChildAt(1).performClick();

        next(home, PDF_Viewer.class);
        // Tapping the second button opens the viewer with that entry's URI and title in the static
        // fields.
        assertEquals(Uri.parse("file:///older.pdf"), PDF_Viewer.SAMPLE_URI);
        assertEquals("Older", PDF_Viewer.SAMPLE_Title);
    }

    @Test
    public void addedFavouriteIsNamedStoredAndListedAlphabetically() {
        // Lower-case "bach" is listed ahead of "Chopin", so the sort ignores case. Plain String
        // order would put "Chopin" first, since upper-case letters sort before lower-case.
        prefs("favorites").edit().putString("fav0", "bach").putString("fUri0", "file:///b.pdf").commit();
        MainActivity home = home();
        home.findViewById(R.id.add).performClick();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                picked(Uri.parse("file:///music/Allemande.pdf")));
        // The picked file leads to the naming screen, whose field is filled with the title taken
        // from the path.
        Name_Favorite naming = next(home, Name_Favorite.class);
        EditText name = naming.findViewById(R.id.favEditText);
        assertEquals("Allemande", name.getText().toString());

        name.setText("Chopin");
        naming.findViewById(R.id.fav_ok_button).performClick();

        // The new favourite takes index 1, the next after the existing fav0.
        assertEquals("Chopin", prefs("favorites").getString("fav1", null));
        assertEquals("file:///music/Allemande.pdf", prefs("favorites").getString("fUri1", null));
        // Confirming returns to a new home screen, which lists the favourites alphabetically.
        assertEquals(List.of("bach", "Chopin"), favourites(next(naming, MainActivity.class)));
    }

    @Test
    public void cancelledNamingStoresNothing() {
        // Started directly, Name_Favorite is given its name through this static field.
        Name_Favorite.title = "Allemande";
        Name_Favorite naming = Robolectric.setupActivity(Name_Favorite.class);
        naming.findViewById(R.id.fav_cancel_button).performClick();
        // Cancel stores no key at all and still returns home.
        assertTrue(prefs("favorites").getAll().isEmpty());
        next(naming, MainActivity.class);
    }

    @Test
    public void favouriteOpensOnATap() {
        prefs("favorites").edit().putString("fav0", "Bach").putString("fUri0", "file:///b.pdf").commit();
        MainActivity home = home();
        favouriteButton(home, 0, 0).performClick();
        next(home, PDF_Viewer.class);
        assertEquals(Uri.parse("file:///b.pdf"), PDF_Viewer.SAMPLE_URI);
        assertEquals("Bach", PDF_Viewer.SAMPLE_Title);
    }

    @Test
    public void removedFavouriteLeavesTheOthersRenumberedWithTheirUris() {
        // By index the order is Chopin, bach, Debussy; on screen it is bach, Chopin, Debussy.
        prefs("favorites").edit().putString("fav0", "Chopin").putString("fUri0", "file:///c.pdf")
                .putString("fav1", "bach").putString("fUri1", "file:///b.pdf")
                .putString("fav2", "Debussy").putString("fUri2", "file:///d.pdf").commit();
        MainActivity home = home();

        // "bach" is listed first; its "-" button removes it.
        favouriteButton(home, 0, 1).performClick();

        // Only the pairing of each title with its URI is checked, not the index it lands on, so
        // both remaining indices are read into a map.
        Map<String, String> left = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            left.put(prefs("favorites").getString("fav" + i, null), prefs("favorites").getString("fUri" + i, null));
        }
        assertEquals(Map.of("Chopin", "file:///c.pdf", "Debussy", "file:///d.pdf"), left);
        // Four keys means two pairs remain; the third index's keys are gone rather than left
        // behind.
        assertEquals(4, prefs("favorites").getAll().size());
        // After a removal the home screen starts a new copy of itself, which lists the remaining
        // favourites.
        assertEquals(List.of("Chopin", "Debussy"), favourites(next(home, MainActivity.class)));
    }

    @Test
    public void zoomedSwitchIsStoredAndReadByTheViewer() throws Exception {
        MainActivity home = home();
        // performClick toggles the Switch, and the screen stores the new state under "zoomed".
        home.findViewById(R.id.start_zoomed).performClick();
        assertTrue(prefs("settings").getBoolean("zoomed", false));

        RuntimeEnvironment.setQualifiers("+land");
        // In landscape the viewer normally shows two pages side by side, as ViewerTest checks;
        // with zoom on it shows only one.
        PDF_Viewer viewer = view(pdf("Etude.pdf", 2), "no_change");

        // One view fitted to the width, even in landscape.
        assertEquals(viewer.findViewById(R.id.pdfView).getWidth(), ((View) viewer.findViewById(R.id.pdfView).getParent()).getWidth());
        assertEquals(0, viewer.findViewById(R.id.pdfView2).getWidth());
    }

    @Test
    public void bluetoothSwitchTurnsTheAdapterOnAndOff() {
        // Robolectric's default adapter starts disabled, so the first click asks the system to
        // enable it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        MainActivity home = home();
        home.findViewById(R.id.bluetooth).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());
        assertEquals("Bluetooth Turned ON", ShadowToast.getTextOfLatestToast());
        // The switch state is stored, and bluetoothSettingIsAppliedAgainAtStart relies on it.
        assertTrue(prefs("settings").getBoolean("bluetooth", false));

        // Once the adapter reports enabled, the next click turns it off directly instead of
        // asking.
        shadowOf(adapter).setEnabled(true);
        home.findViewById(R.id.bluetooth).performClick();
        assertFalse(adapter.isEnabled());
        assertEquals("Bluetooth Turned OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothSettingIsAppliedAgainAtStart() {
        prefs("settings").edit().putBoolean("bluetooth", true).commit();
        MainActivity home = home();
        assertTrue(((Switch) home.findViewById(R.id.bluetooth)).isChecked());
        // A stored true both checks the switch and repeats the enable request when the screen
        // starts.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothSwitchWithoutAnAdapterSaysSo() {
        // With no adapter, the click only shows a message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        home().findViewById(R.id.bluetooth).performClick();
        assertEquals("Bluetooth Not Supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comingBackRebuildsTheLists() {
        // setup() brings the screen to resumed before the entry below is written, so the entry is
        // not yet listed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        prefs("recent").edit().putString("rec0", "Chopin").putString("rUri0", "file:///c.pdf").commit();
        // Coming back through restart finishes this instance and starts a new home screen. The new
        // screen reads the preferences again and lists the entry.
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());
        assertEquals(List.of("Chopin"), recent(next(controller.get(), MainActivity.class)));
    }
}
