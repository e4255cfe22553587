/*
 * Drives the keypad keys of the editor opened on row 0. Plain keys insert their text, the apply
 * key applies the equation, and a key with its own pad opens it. A long press shows help whose
 * example opens as a script. Each test starts from the pads that TestAccess reads from the
 * adapter.
 */
package com.ralrelin.mathscriptcommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralrelin.mathscriptlite.EquationAdapter;
import com.ralrelin.mathscriptlite.SymPy;
import com.ralrelin.mathscriptlite.TestAccess;
import com.ralrelin.mathscriptlite.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The keys of the pads that the start builds from custom.py's __keypad__. */
@RunWith(RobolectricTestRunner.class)
public class KeyPadButtonTest {
    EquationAdapter adapter;
    List<KeyPadButton> pads;

    @Before
    public void open() throws Exception {
        adapter = TestAccess.start();
        pads = TestAccess.pads(adapter);
        TestAccess.edit(adapter, 0);
    }

    /**
     * Returns the first key on the given pad whose func matches; when none does, an AssertionError
     * naming the func fails the test.
     */
    KeyPadButton key(int pad, String func) {
        for (KeyPadButton key : pads.get(pad).mblist) if (key.getFunc().equals(func)) return key;
        throw new AssertionError(func);
    }

    @Test
    public void keyInsertsItsFunc() {
        key(0, "7").performClick();
        key(0, "+").performClick();
        assertEquals("7+", TestAccess.text(adapter).getText().toString());
    }

    @Test
    public void keyWithSubPadOpensIt() {
        KeyPadButton more = key(2, "More");
        more.performClick();
        assertTrue(more.mpadview.isShowing());
        assertEquals(3, more.mblist.size());
        assertEquals("apart()", more.mblist.get(0).getFunc());
    }

    @Test
    public void applyKeyAppliesTheEquation() throws Exception {
        key(0, "2").performClick();
        // __apply__ acts like the editor's apply button: row 0 takes "2" as its command, and the
        // editor is closed once the solve is done.
        key(0, "__apply__").performClick();
        assertEquals("2", adapter.getItem(0).GetCommand());
        TestSupport.solve(adapter);
        assertFalse(TestAccess.builderShowing(adapter));
    }

    @Test
    public void longPressShowsHelpAndExtractsTheExample() {
        key(3, "sin()").performLongClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help: sin()", shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        String example = ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        // The example has the shape of IncludePrintStatements' help mode: the prompt printed, ans
        // assigned, then a #< ans marker.
        assertTrue(example, example.contains("print('>>> sin(x**2).diff(x)')\nans = sin(x**2).diff(x)\n#< ans"));
    }

    @Test
    public void helpOfADocstringWithDotsBeforeAnyPrompt() throws Exception {
        // Gives the first key of pad 3 a Key module whose docstring starts with "..." before its
        // only >>> line; the example must hold just that one prompt.
        SymPy.runScript("__keypad__[3].pad[0].module = Key('m')\n__keypad__[3].pad[0].module.__doc__ = '...and more\\n>>> 1+1'");
        key(3, "sin()").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        String example = ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertEquals("print('>>> 1+1')\nans = 1+1\n#< ans\n", example);
    }
}
