package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app as its launcher does and waits for what it sets going. */
public class TestSupport {
    /** Starts MainActivity, waits for the keypad and closes the initial buy dialog with Skip. */
    public static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final EquationBuilder builder = activity.mEquationAdapter.meqbuilder;
        waitFor(() -> builder.findViewById(R.id.equation_builder_messagetext).getVisibility() == View.GONE);
        ((Button) activity.mEquationAdapter.mbuydialog.findViewById(R.id.customalert_text_no)).performClick();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the adapter's solver thread to end. */
    public static void solve(EquationAdapter adapter) throws InterruptedException {
        waitFor(() -> adapter.meqsolvethread == null || !adapter.meqsolvethread.isAlive());
    }

    /** Builds row i as the list does and gives its views. */
    public static ViewGroup row(EquationAdapter adapter, int i) {
        adapter.getView(i, null, null);
        return adapter.items.get(i).GetViewGroup();
    }

    /** The texts of all TextViews under v, one a line. */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The first view of the given class under v, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
