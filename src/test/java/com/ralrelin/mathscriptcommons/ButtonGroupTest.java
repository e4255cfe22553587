/*
 * Clicks a ButtonGroup and checks the children dialog it shows: three functions, each with one
 * text box per argument.
 */
package com.ralrelin.mathscriptcommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonGroupTest {
    @Test
    public void dialogListsChildFunctionsWithOneBoxPerArgument() {
        ButtonGroup group = new ButtonGroup(Robolectric.buildActivity(Activity.class).setup().get());
        group.performClick();
        assertTrue(group.mChildrenDialog.isShowing());
        LinearLayout list = group.mChildrenDialog.mlist;
        assertEquals(6, list.getChildCount());
        int[] boxes = {2, 0, 1};
        for (int f = 0; f < 3; f++) {
            // The functions sit at children 1, 3 and 5 of the six, and are expected to hold 2, 0
            // and 1 boxes in turn.
            LinearLayout fn = ((ButtonGroup.ChildFunction) list.getChildAt(2 * f + 1)).fnlayout;
            int count = 0;
            for (int i = 0; i < fn.getChildCount(); i++) if (fn.getChildAt(i) instanceof EditText) count++;
            assertEquals(boxes[f], count);
        }
        LinearLayout first = ((ButtonGroup.ChildFunction) list.getChildAt(1)).fnlayout;
        assertEquals("x2", ((EditText) first.getChildAt(3)).getHint().toString());
    }
}
