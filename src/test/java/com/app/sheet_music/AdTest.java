/*
 * Drives the ad offer screen, Advertisement_opt, through its two buttons and the back key, and
 * checks three things after each: the toast shown, the activity started next, and whether the
 * offer finishes. One test reaches the offer as a user would, by pressing back in the viewer with
 * a run count stored in the "timesRun" preferences. The other tests start the offer directly.
 */
package com.app.sheet_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdTest extends AppTestBase {

    @Test
    public void watchedAdThanksRequestsANewOneAndGoesHome() throws Exception {
        // Starting from 2, this back press raises the count to 3. That is one of the counts at
        // which ViewerTest sees the offer.
        prefs("timesRun").edit().putInt("num", 2).commit();
        // Because the title is "no_change", view() returns at once: its wait loop only runs while
        // the title differs from that value.
        PDF_Viewer viewer = view(pdf("Etude.pdf", 1), "no_change");
        viewer.onBackPressed();
        Advertisement_opt offer = next(viewer, Advertisement_opt.class);

        offer.findViewById(R.id.next_level_button).performClick();

        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        next(offer, MainActivity.class);
        assertTrue(offer.isFinishing());
        // Only after the main looper runs its queued work does adReady() report the newly
        // requested ad.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.adReady());
    }

    @Test
    public void adThatDidNotLoadGoesHome() {
        Advertisement_opt offer = Robolectric.setupActivity(Advertisement_opt.class);
        // As ViewerTest shows, rotate() leaves adReady() false, so the click below finds no ad to
        // show.
        rotate();
        offer.findViewById(R.id.next_level_button).performClick();
        assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        next(offer, MainActivity.class);
    }

    @Test
    public void goingOnWithoutTheAdGoesHome() {
        Advertisement_opt offer = Robolectric.setupActivity(Advertisement_opt.class);
        // The second button moves on without the ad: no toast is shown and home is started.
        offer.findViewById(R.id.next_level_button2).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        next(offer, MainActivity.class);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void adClosingAfterTheOfferMovedOnChangesNothing() {
        Advertisement_opt offer = Robolectric.setupActivity(Advertisement_opt.class);
        offer.findViewById(R.id.next_level_button2).performClick();
        offer.findViewById(R.id.next_level_button).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        next(offer, MainActivity.class);
        // next() took the one started home screen, so null here means the late click on the ad
        // button started nothing more.
        assertNull(shadowOf(offer).getNextStartedActivity());
    }

    @Test
    public void backLeavesTheOffer() {
        Advertisement_opt offer = Robolectric.setupActivity(Advertisement_opt.class);
        // Back only finishes the offer; unlike both buttons, it starts no home screen.
        offer.onBackPressed();
        assertTrue(offer.isFinishing());
        assertNull(shadowOf(offer).getNextStartedActivity());
    }
}
