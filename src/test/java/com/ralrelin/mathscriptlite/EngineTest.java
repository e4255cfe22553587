/*
 * Fills the adapter with scripts, solves them and checks the views each row gets. These are text
 * results as "expression : value", an error shown in red that halts the solve, a GIF file when the
 * display type asks for one, and chart, image and HTML views. One test checks that a second start
 * keeps a single solve thread, and another calls SymPy.runString directly.
 */
package com.ralrelin.mathscriptlite;

import static com.ralrelin.mathscriptlite.TestSupport.find;
import static com.ralrelin.mathscriptlite.TestSupport.row;
import static com.ralrelin.mathscriptlite.TestSupport.solve;
import static com.ralrelin.mathscriptlite.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scripts run through Equation and EquationAdapter on the engine that the start initializes. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    EquationAdapter adapter;

    @Before
    public void start() throws Exception {
        adapter = TestSupport.start().mEquationAdapter;
    }

    /**
     * Replaces every row with one Equation per command, in order, starts the solve and then calls
     * solve(adapter).
     */
    void solveAll(String... commands) throws Exception {
        adapter.items.clear();
        for (String command : commands) adapter.items.add(new Equation(adapter, command));
        adapter.StartSolving();
        solve(adapter);
    }

    @Test
    public void expressionsAndPrintScriptsShowResults() throws Exception {
        // Rows run in order on one engine, so b set in row 2 is in scope in row 3, which shows 14.
        solveAll("2+3", "a=diff(x**2, x)\n#< a", "b=7", "#< b*2");
        assertTrue(texts(row(adapter, 0)).contains("5 : 5"));
        assertTrue(texts(row(adapter, 1)).contains("a : 2*x"));
        assertTrue(texts(row(adapter, 2)).contains("b : 7"));
        assertTrue(texts(row(adapter, 3)).contains("b*2 : 14"));
    }

    @Test
    public void aSecondStartWhileSolvingStartsNoOtherThread() throws Exception {
        adapter.items.add(0, new Equation(adapter, "2+3"));
        // StartSolving returns true when it begins a thread and false while one is running,
        // leaving meqsolvethread unchanged.
        assertTrue(adapter.StartSolving());
        Thread solver = adapter.meqsolvethread;
        assertFalse(adapter.StartSolving());
        assertSame(solver, adapter.meqsolvethread);
        solve(adapter);
        assertTrue(texts(row(adapter, 0)).contains("5 : 5"));
    }

    @Test
    public void errorShowsRedAndStopsTheSolve() throws Exception {
        solveAll("undefined_name + 1", "3+4");
        assertTrue(adapter.items.get(0).IsError());
        // The NameError in row 0 stops the solve, so row 1 is never evaluated.
        assertFalse(adapter.items.get(1).IsEvaluated());
        // Child 3 of a row is the error text, drawn on the red background.
        TextView error = (TextView) row(adapter, 0).getChildAt(3);
        assertTrue(error.getText().toString().contains("NameError"));
        assertEquals(R.drawable.button_background_normal_red, shadowOf(error.getBackground()).getCreatedFromResId());
    }

    @Test
    public void runStringGivesNullOnABadProperty() throws Exception {
        // runString returns the string left in __tmpresult__; when the script raises, as the
        // missing attribute does here, it returns null.
        assertEquals("Keys", SymPy.runString("__tmpresult__ = str(__keypad__[0].name)"));
        assertNull(SymPy.runString("__tmpresult__ = str(__keypad__[0].nosuch)"));
    }

    @Test
    public void gifDisplayWritesAGif() throws Exception {
        adapter.GetSharedPreference().edit().putInt(PreferenceDialog.DISPLAY_TYPE, PreferenceDialog.DISPLAY_GIF).commit();
        solveAll("x**2");
        assertNotNull(find(row(adapter, 0), EquationView.class));
        File gif = null;
        for (File f : adapter.items.get(0).tmpfilelist) if (f.getName().endsWith(".gif")) gif = f;
        // A GIF file begins with the three ASCII letters GIF.
        assertEquals("GIF", new String(Files.readAllBytes(gif.toPath()), 0, 3, "US-ASCII"));
    }

    @Test
    public void chartImageAndHtmlBecomeViews() throws Exception {
        // chart takes the x values and then the series, nineteen of them here. rgbchart's pixel
        // list holds one row of two colours, red then blue, which become the image's pixels (0, 0)
        // and (1, 0).
        solveAll("chart([0, 1, 2], *[[0, 1, i] for i in range(19)])", "rgbchart(0, 0, 1, 1, [[(1, 0, 0), (0, 0, 1)]])",
                "htmlprint('<b>bold</b>')");
        assertNotNull(find(row(adapter, 0), GraphicalView.class));
        Bitmap image = ((BitmapDrawable) find(row(adapter, 1).getChildAt(2), ImageView.class).getDrawable()).getBitmap();
        assertEquals(Color.RED, image.getPixel(0, 0));
        assertEquals(Color.BLUE, image.getPixel(1, 0));
        assertNotNull(find(row(adapter, 2), WebView.class));
    }
}
