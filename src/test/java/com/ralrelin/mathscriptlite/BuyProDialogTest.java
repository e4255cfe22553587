/*
 * Sets the launch count kept under RUNCOUNT and checks three things: when the buy dialog appears
 * as solving starts, how its skip button counts down, and what its buy button opens.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuyProDialogTest {
    EquationAdapter adapter;
    BuyProDialog buy;

    @Before
    public void start() throws Exception {
        adapter = TestSupport.start().mEquationAdapter;
        buy = adapter.mbuydialog;
    }

    void runs(int count) {
        // Overwrites the count that MainActivity.onCreate already raised during start.
        adapter.GetSharedPreference().edit().putInt("RUNCOUNT", count).commit();
    }

    @Test
    public void notShownBelowFiveRuns() {
        runs(4);
        adapter.StartSolving();
        assertFalse(buy.isShowing());
    }

    @Test
    public void atEightRunsSolvingShowsItWithSkipCountingDown() throws Exception {
        runs(8);
        adapter.StartSolving();
        assertTrue(buy.isShowing());
        Button skip = (Button) buy.findViewById(R.id.customalert_text_no);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first idle the button reads "Wait... 6". Each second of looper time lowers the
        // number by one while the button stays disabled. After six seconds it reads "Skip" and is
        // enabled.
        for (int secs = 6; secs > 0; secs--) {
            assertFalse(skip.isEnabled());
            assertEquals("Wait... " + secs, skip.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("Skip", skip.getText().toString());
        assertTrue(skip.isEnabled());
        skip.performClick();
        assertFalse(buy.isShowing());
        TestSupport.solve(adapter);
    }

    @Test
    public void buySendsTheStorePage() {
        runs(5);
        buy.show();
        buy.findViewById(R.id.customalert_text_yes).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The yes button starts an ACTION_VIEW intent aimed at the store page of the full package.
        assertEquals("http://market.android.com/details?id=com.ralrelin.mathscript", store.getDataString());
    }
}
