/*
 * Opens the full-screen editor on row 0 by clicking the row's second child. The tests then work
 * its helper buttons, keypad keys and dialogs, and check what reaches the adapter's equations when
 * the text is applied or the editor is left.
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

import android.app.Dialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ralrelin.mathscriptcommons.KeyPadButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The full-screen editor, opened from a row as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    EquationAdapter adapter;
    EquationBuilder builder;
    EditText text;

    @Before
    public void open() throws Exception {
        adapter = TestSupport.start().mEquationAdapter;
        builder = adapter.meqbuilder;
        text = builder.mequation;
        row(adapter, 0).getChildAt(1).performClick();
        assertTrue(builder.isShowing());
    }

    void click(int id) {
        builder.findViewById(id).performClick();
    }

    @Test
    public void typingAndUndo() {
        text.append("x");
        text.append("y");
        // Undo steps back one edit at a time: after "x" then "y" it gives "x", then "". With no
        // edit left, the text stays empty.
        click(R.id.equation_builder_helper_undo);
        assertEquals("x", text.getText().toString());
        click(R.id.equation_builder_helper_undo);
        assertEquals("", text.getText().toString());
        click(R.id.equation_builder_helper_undo);
        assertEquals("", text.getText().toString());
    }

    @Test
    public void cursorClearAndNewline() {
        text.setText("ab");
        text.setSelection(0);
        // Left at position 0 stays at 0, and clear there deletes nothing, so clear removes the
        // character before the cursor. Three rights from 0 stop at 2, the text's end, where clear
        // removes "b".
        click(R.id.equation_builder_helper_left);
        assertEquals(0, text.getSelectionStart());
        click(R.id.equation_builder_helper_clear);
        assertEquals("ab", text.getText().toString());
        for (int i = 0; i < 3; i++) click(R.id.equation_builder_helper_right);
        assertEquals(2, text.getSelectionStart());
        click(R.id.equation_builder_helper_clear);
        assertEquals("a", text.getText().toString());
        click(R.id.equation_builder_helper_newline);
        assertEquals("a\n", text.getText().toString());
    }

    @Test
    public void zoomAndKeyboardToggle() {
        float size = text.getTextSize();
        click(R.id.equation_builder_helper_zoomin);
        assertTrue(text.getTextSize() > size);
        click(R.id.equation_builder_helper_zoomout);
        assertEquals(size, text.getTextSize(), 0.01f);
        ImageButton keyboard = (ImageButton) builder.findViewById(R.id.equation_builder_helper_keyboard);
        // The first click turns the soft keyboard off, setting input type TYPE_NULL and the
        // keyboard_yes icon. The second restores a text input class and the keyboard_no icon.
        keyboard.performClick();
        assertEquals(R.drawable.keyboard_yes, shadowOf(keyboard.getDrawable()).getCreatedFromResId());
        assertEquals(InputType.TYPE_NULL, text.getInputType());
        keyboard.performClick();
        assertEquals(R.drawable.keyboard_no, shadowOf(keyboard.getDrawable()).getCreatedFromResId());
        assertEquals(InputType.TYPE_CLASS_TEXT, text.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void keyWithParenthesesOffersWrapWordWrapLineAndInsert() {
        text.setText("x+abc");
        text.setSelection(5);
        // The first KeyPadButton on pad 3, shown as sin in the choices, offers three ways in: wrap
        // the word before the cursor, wrap the whole line, or insert at the cursor.
        TestSupport.find(builder.mpadlist.get(3).GetPad(), KeyPadButton.class).performClick();
        Dialog choices = ShadowDialog.getLatestDialog();
        assertEquals("x+sin(abc)\nsin(x+abc)\nx+abcsin()\n", texts(choices.getWindow().getDecorView()));
        choices.findViewById(0).performClick();
        assertEquals("x+sin(abc)", text.getText().toString());
        // Position 9 is just before the closing parenthesis of "x+sin(abc)".
        assertEquals(9, text.getSelectionStart());
        assertFalse(choices.isShowing());
    }

    @Test
    public void padsAreBuiltOnTheMainThreadWhereAFailingKeyCanToast() throws Exception {
        // The new keypad has one pad, Broken, whose second entry is not a Key.
        SymPy.runScript("__keypad__ = [Key('Broken', pad=[Key('a'), object()])]");
        int count = builder.mpadlist.size();
        builder.CreateButtonLayout();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());
        // The broken pad is still added, one more than before, and its failure shows as a toast.
        assertEquals(count + 1, builder.mpadlist.size());
        assertEquals("Cannot load pad for Broken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unbalancedBracketsGiveTheAlert() {
        text.setText("(x]");
        // The ( and ] do not pair, so apply shows the bracket alert, keeps the editor open and
        // leaves the row's command empty.
        click(R.id.equation_builder_helper_apply);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("Msmatch in number of brackets"));
        assertTrue(builder.isShowing());
        assertEquals("", adapter.getItem(0).GetCommand());
    }

    @Test
    public void scriptWithoutPrintAsksAndYesAddsPrints() throws Exception {
        text.setText("a=1\nb=a+1");
        click(R.id.equation_builder_helper_apply);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((Button) ask.findViewById(R.id.customalert_text_yes)).performClick();
        // Yes runs the text through the print insertion that CommandParserTest checks, so each
        // assignment gains a #< marker and the solved row shows "b : 2".
        assertEquals("a=1\n#< a\nb=a+1\n#< b\n", adapter.getItem(0).GetCommand());
        solve(adapter);
        assertTrue(texts(row(adapter, 0)).contains("b : 2"));
        assertFalse(builder.isShowing());
    }

    @Test
    public void emptyTextRemovesARowThatIsNotTheLast() {
        // A row holding "a=1" goes in front and the editor points at it, so two rows exist.
        adapter.items.add(0, new Equation(adapter, "a=1"));
        builder.mcurrentadapterposition = 0;
        builder.show();
        text.setText("");
        // Applying empty text deletes row 0. The remaining row keeps its empty command, and
        // applying empty text to it leaves it in place.
        click(R.id.equation_builder_helper_apply);
        assertEquals(1, adapter.getCount());
        assertEquals("", adapter.getItem(0).GetCommand());
        builder.show();
        click(R.id.equation_builder_helper_apply);
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void backAfterAnEditAsksToApply() throws Exception {
        text.append("5");
        // Back after a change asks whether to apply, and yes stores "5" as the command.
        builder.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(texts(ask.getWindow().getDecorView()).contains("Apply changes to equation script?"));
        ((Button) ask.findViewById(R.id.customalert_text_yes)).performClick();
        assertEquals("5", adapter.getItem(0).GetCommand());
        solve(adapter);
        assertFalse(builder.isShowing());
        builder.show();
        // Reopened with no edit, back closes at once without asking.
        builder.onBackPressed();
        assertFalse(builder.isShowing());
    }

    @Test
    public void buttonLayoutDialogSavesScaleAndRescales() {
        click(R.id.equation_builder_helper_settings);
        Dialog layout = ShadowDialog.getLatestDialog();
        View root = layout.getWindow().getDecorView();
        TestSupport.find(root, EditText.class).setText("2.0");
        // The first EditText and Button found in the dialog are the scale box and the button that
        // saves it.
        TestSupport.find(root, Button.class).performClick();
        idle();
        assertEquals("2.0", adapter.GetSharedPreference().getString(PreferenceDialog.BUTTON_SCALE, ""));
        // A scale of 2.0 gives the undo button a width of 60 sp, converted to pixels with the
        // display's metrics.
        int expected = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60,
                builder.getContext().getResources().getDisplayMetrics());
        assertEquals(expected, builder.findViewById(R.id.equation_builder_helper_undo).getLayoutParams().width);
        assertFalse(layout.isShowing());
        click(R.id.equation_builder_helper_settings);
        layout = ShadowDialog.getLatestDialog();
        root = layout.getWindow().getDecorView();
        TestSupport.find(root, EditText.class).setText("");
        // An empty scale is not saved: the stored 2.0 stays and the dialog stays open.
        TestSupport.find(root, Button.class).performClick();
        assertEquals("2.0", adapter.GetSharedPreference().getString(PreferenceDialog.BUTTON_SCALE, ""));
        assertTrue(layout.isShowing());
    }
}
