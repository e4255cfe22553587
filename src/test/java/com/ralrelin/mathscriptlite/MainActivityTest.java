/*
 * Exercises MainActivity end to end: start-up, solving a typed equation, save-as then new then
 * open through FileOpenDialog, and the preference dialog, including the result from the mimetex
 * package download. Most tests start through TestSupport.start, which waits for the keypad to load
 * and closes the buy dialog with Skip. The first test builds the activity directly so that it can
 * see that dialog. Solving and file work finish on another thread or in posted messages, so the
 * tests call solve or idle before asserting.
 */
package com.ralrelin.mathscriptlite;

import static com.ralrelin.mathscriptlite.TestSupport.idle;
import static com.ralrelin.mathscriptlite.TestSupport.row;
import static com.ralrelin.mathscriptlite.TestSupport.solve;
import static com.ralrelin.mathscriptlite.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsOneEmptyRowKeypadAndBuyDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EquationAdapter adapter = activity.mEquationAdapter;
        // Right after setup, the buy dialog is the most recent dialog shown.
        assertEquals(adapter.mbuydialog, ShadowDialog.getLatestDialog());
        assertTrue(adapter.mbuydialog.isShowing());
        // The keypad counts as loaded once the builder's message text is GONE. waitFor polls up to
        // 600 times, 50 ms apart.
        TestSupport.waitFor(() -> adapter.meqbuilder.findViewById(R.id.equation_builder_messagetext).getVisibility() == View.GONE);
        assertEquals(5, adapter.meqbuilder.mpadlist.size());
        assertEquals(1, adapter.getCount());
        assertEquals("", adapter.getItem(0).GetCommand());
    }

    @Test
    public void typedEquationIsSolved() throws Exception {
        EquationAdapter adapter = TestSupport.start().mEquationAdapter;
        // Child 1 of a row is its equation area, and clicking it opens the equation builder.
        row(adapter, 0).getChildAt(1).performClick();
        assertTrue(adapter.meqbuilder.isShowing());
        adapter.meqbuilder.mequation.setText("6*7");
        // Apply puts the builder's text into the row. The test then waits for the solver thread
        // and idles so that the result is drawn.
        adapter.meqbuilder.findViewById(R.id.equation_builder_helper_apply).performClick();
        solve(adapter);
        idle();
        assertTrue(texts(row(adapter, 0)).contains("42 : 42"));
        // The count rises from 1 to 2, because a new empty row is added after the solved one.
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void saveAsNewOpenGivesBackTheEquations() throws Exception {
        MainActivity activity = TestSupport.start();
        EquationAdapter adapter = activity.mEquationAdapter;
        adapter.items.add(0, new Equation(adapter, "a=1"));
        // Hiding the results of the inserted row lets the later load check that the flag survives
        // the save and open round trip.
        adapter.items.get(0).mshowresults = false;
        // The nanoTime suffix keeps the name from clashing with a file left in the shared /sdcard
        // folder by an earlier run.
        String name = "saved" + System.nanoTime() + ".py";
        shadowOf(activity).clickMenuItem(R.id.menufilesaveas);
        FileOpenDialog save = (FileOpenDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) save.mbrowser.getChildAt(0)).getChildAt(0).performClick();
        AlertDialog newfile = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(newfile).getView()).setText(name);
        newfile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File file = new File("/sdcard/" + name);
        // The save records its path as CURRENT_FILE, which confirms that the dialog started in
        // /sdcard.
        assertEquals(file.getPath(), new File(adapter.GetSharedPreference().getString(PreferenceDialog.CURRENT_FILE, "")).getPath());

        shadowOf(activity).clickMenuItem(R.id.menufilenew);
        assertEquals(1, adapter.getCount());
        // New clears the sheet to one empty row and drops CURRENT_FILE.
        assertFalse(adapter.GetSharedPreference().contains(PreferenceDialog.CURRENT_FILE));

        shadowOf(activity).clickMenuItem(R.id.menufileopen);
        FileOpenDialog open = (FileOpenDialog) ShadowDialog.getLatestDialog();
        GridView grid = (GridView) open.mbrowser.getChildAt(1);
        grid.performItemClick(null, open.mbrowser.madapter.mfilelist.indexOf(name), 0);
        idle();
        // The file is deleted before the asserts, so it is gone even when one of them fails.
        file.delete();
        assertEquals("a=1", adapter.getItem(0).GetCommand());
        assertFalse(adapter.getItem(0).mshowresults);
        assertEquals("", adapter.getItem(1).GetCommand());
        // The loaded row is followed by a trailing empty row, two rows in all.
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void preferencesOkStoresAChangedField() throws Exception {
        MainActivity activity = TestSupport.start();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        PreferenceDialog prefs = activity.mPreferenceDialog;
        assertTrue(prefs.isShowing());
        ((EditText) prefs.findViewById(R.id.prefs_chart_height)).setText("55");
        prefs.findViewById(R.id.prefs_ok).performClick();
        // OK stores the changed height as an int and closes the dialog.
        assertEquals(55, prefs.mSharedPreferences.getInt(PreferenceDialog.CHART_HEIGHT, 0));
        assertFalse(prefs.isShowing());
    }

    @Test
    public void manageButtonResultStoresRootAndAllowsGif() throws Exception {
        MainActivity activity = TestSupport.start();
        PreferenceDialog prefs = activity.mPreferenceDialog;
        prefs.findViewById(R.id.prefs_manage_gif).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDownloader.class.getName(), started.intent.getComponent().getClassName());
        // The manage button starts FileDownloader for a result, with mimetex as the check file.
        assertEquals("mimetex", started.intent.getStringExtra(FileDownloader.CHECKFILE));
        // Returns MESSAGE_FINISHPROGRESS with a root folder, which the dialog stores under
        // MIMETEX_ROOT.
        shadowOf(activity).receiveResult(started.intent, FileDownloader.MESSAGE_FINISHPROGRESS,
                new Intent().putExtra(FileDownloader.RESULT_ROOT_DIR, "/usr/bin"));
        assertEquals("/usr/bin", prefs.mSharedPreferences.getString(PreferenceDialog.MIMETEX_ROOT, ""));
        RadioGroup display = (RadioGroup) prefs.findViewById(R.id.prefs_displaytype);
        // With a root stored, GIF display now stays selected, whereas PreferenceDialogTest shows
        // it refused without one.
        display.check(R.id.prefs_display_gif);
        assertEquals(R.id.prefs_display_gif, display.getCheckedRadioButtonId());
    }
}
