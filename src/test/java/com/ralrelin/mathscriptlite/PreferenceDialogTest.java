/*
 * Checks PreferenceDialog on its own in a bare activity, newly shown before each test. The
 * display-type group is expected to refuse GIF and jsMath until their package root is stored.
 * Reset refills the fields with default values. OK stores nothing and keeps the dialog open when
 * any numeric field fails to parse.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDialogTest {
    /**
     * A new dialog is created for each test, so no field edits carry over.
     */
    PreferenceDialog prefs;

    @Before
    public void open() {
        prefs = new PreferenceDialog(Robolectric.buildActivity(Activity.class).setup().get());
        prefs.show();
    }

    EditText field(int id) {
        return (EditText) prefs.findViewById(id);
    }

    @Test
    public void gifAndJsMathAreRefusedWithoutTheirPackages() {
        RadioGroup display = (RadioGroup) prefs.findViewById(R.id.prefs_displaytype);
        display.check(R.id.prefs_display_gif);
        // Choosing GIF without a stored root puts the selection back to text.
        assertEquals(R.id.prefs_display_text, display.getCheckedRadioButtonId());
        display.check(R.id.prefs_display_jsmath);
        assertEquals(R.id.prefs_display_text, display.getCheckedRadioButtonId());
        // commit writes synchronously, so the next check already sees the jsMath root.
        prefs.mSharedPreferences.edit().putString(PreferenceDialog.JSMATH_ROOT, "/sdcard/jsMath").commit();
        display.check(R.id.prefs_display_jsmath);
        assertEquals(R.id.prefs_display_jsmath, display.getCheckedRadioButtonId());
    }

    @Test
    public void resetRefillsTheDefaults() {
        field(R.id.prefs_chart_height).setText("99");
        field(R.id.prefs_startupscript).setText("");
        prefs.findViewById(R.id.prefs_reset).performClick();
        assertEquals("40", field(R.id.prefs_chart_height).getText().toString());
        assertTrue(field(R.id.prefs_startupscript).getText().toString().endsWith("x,y,z=symbols('x y z');"));
        // Reset only refills the fields; it writes no CHART_HEIGHT key.
        assertFalse(prefs.mSharedPreferences.contains(PreferenceDialog.CHART_HEIGHT));
    }

    @Test
    public void aNonNumberStoresNothing() {
        field(R.id.prefs_chart_height).setText("50");
        field(R.id.prefs_equation_height).setText("tall");
        prefs.findViewById(R.id.prefs_ok).performClick();
        // The valid 50 is not stored either, because "tall" fails and nothing is saved while the
        // dialog stays open.
        assertFalse(prefs.mSharedPreferences.contains(PreferenceDialog.CHART_HEIGHT));
        assertTrue(prefs.isShowing());
    }
}
