package com.ralrelin.mathscriptlite;

import android.widget.EditText;

import com.ralrelin.mathscriptcommons.KeyPadButton;

import java.util.List;

/** Reaches the editor's package-private parts for tests in other packages. */
public class TestAccess {
    public static EquationAdapter start() throws InterruptedException {
        return TestSupport.start().mEquationAdapter;
    }

    public static List<KeyPadButton> pads(EquationAdapter adapter) {
        return adapter.meqbuilder.mpadlist;
    }

    /** Opens the editor on row i as a tap on the row does. */
    public static void edit(EquationAdapter adapter, int i) {
        TestSupport.row(adapter, i).getChildAt(1).performClick();
    }

    public static EditText text(EquationAdapter adapter) {
        return adapter.meqbuilder.mequation;
    }

    public static boolean builderShowing(EquationAdapter adapter) {
        return adapter.meqbuilder.isShowing();
    }
}
