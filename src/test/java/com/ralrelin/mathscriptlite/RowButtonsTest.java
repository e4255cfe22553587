/*
 * Checks the four buttons in each equation row's header. Before each test the app starts through
 * TestSupport.start, and a row "a=1" is inserted ahead of the empty row, so row 0 is the row under
 * test among two. The buttons are the children of the row's child 0. Index 0 toggles the equation,
 * 1 toggles the results, 2 adds a row below, and 3 deletes after a yes.
 */
package com.ralrelin.mathscriptlite;

import static com.ralrelin.mathscriptlite.TestSupport.idle;
import static com.ralrelin.mathscriptlite.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buttons above each row: show or hide the equation and the results, add below, delete. */
@RunWith(RobolectricTestRunner.class)
public class RowButtonsTest {
    EquationAdapter adapter;
    ViewGroup row;

    @Before
    public void start() throws Exception {
        adapter = TestSupport.start().mEquationAdapter;
        adapter.items.add(0, new Equation(adapter, "a=1"));
        // row builds the row's views through getView, so the buttons exist before they are
        // clicked.
        row = row(adapter, 0);
    }

    View button(int i) {
        return ((ViewGroup) row.getChildAt(0)).getChildAt(i);
    }

    @Test
    public void addBelowAndDeleteAfterYes() {
        button(2).performClick();
        // Add-below puts an empty row at index 1, which brings the count from 2 to 3.
        assertEquals(3, adapter.getCount());
        assertEquals("", adapter.getItem(1).GetCommand());
        button(3).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Answering no leaves all three rows in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, adapter.getCount());
        button(3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, adapter.getCount());
        // After yes, "a=1" is gone, and the row added below it is now first.
        assertEquals("", adapter.getItem(0).GetCommand());
    }

    @Test
    public void showAndHideEquationAndResults() {
        Equation eq = adapter.getItem(0);
        button(0).performClick();
        assertFalse(eq.mshowequation);
        // Child 1 of the row is the equation area, and child 2 is the results area.
        assertEquals(View.GONE, row.getChildAt(1).getVisibility());
        button(1).performClick();
        assertFalse(eq.mshowresults);
        assertEquals(View.GONE, row.getChildAt(2).getVisibility());
        // Rebuilding the row through getView keeps the equation hidden, since the rebuilt views
        // follow the Equation's flags.
        row = row(adapter, 0);
        assertEquals(View.GONE, row.getChildAt(1).getVisibility());
        button(0).performClick();
        button(1).performClick();
        // A second click on each button turns both flags back on.
        assertTrue(eq.mshowequation && eq.mshowresults);
        assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, row.getChildAt(2).getVisibility());
    }
}
