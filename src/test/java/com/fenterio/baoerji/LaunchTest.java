/*
 * Drives the app's launch under Robolectric: a first start of the splash opens the guide at once,
 * and the guide's last page stores that the app has been opened. A later return to the splash, or
 * a fresh start of it, opens the main screen after a delay instead. One splash controller is kept
 * while the guide is in front, so its pause, stop, restart and resume follow a user coming back
 * from the guide. The stored first-open flag is the only state the two starts share.
 */
package com.fenterio.baoerji;

import static com.fenterio.baoerji.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenterio.baoerji.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before each test, so every test starts from what it prepares.
        Device.start();
    }

    /** Waits for the splash's 2 s worker thread to start the next screen. */
    private static Intent next(StartActivity a) {
        // Polls because the next screen is started from another thread some time after setup; peek
        // leaves the intent queued for the get below.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void guideOnFirstStartThenMain() throws Exception {
        // setup() runs create, start and resume; on a first open the guide intent is already
        // there, with no wait.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent guideIntent = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(GudieActivity.class.getName(), guideIntent.getComponent().getClassName());
        // Pausing and stopping the splash while the guide is shown makes the later restart() a
        // valid lifecycle step.
        start.pause().stop();
        GudieActivity guide = Robolectric.buildActivity(GudieActivity.class, guideIntent).setup().get();
        RadioGroup dots = guide.findViewById(R.id.rg_btn);
        assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
        ((ViewPager) guide.findViewById(R.id.vp_guide)).setCurrentItem(2);
        // Idling lets the page-change callback run before the third dot is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());
        guide.findViewById(R.id.btn_go).performClick();
        assertTrue(guide.isFinishing());
        // The read defaults to true, so false proves the go button stored the flag.
        assertFalse(PreferenceHelper.readBoolean(guide, "config", "isFirstOpen", true));

        start.restart().resume();
        assertEquals(MainActivity.class.getName(), next(start.get()).getComponent().getClassName());
        waitFor(start.get()::isFinishing); // the splash's thread finishes it just after the start

        // a second start shows the splash, then the main menu, without the guide
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Null right after setup: without the guide, nothing starts until the splash's delay has
        // passed.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }
}
