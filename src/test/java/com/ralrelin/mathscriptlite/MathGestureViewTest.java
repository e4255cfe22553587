/*
 * Covers three small views: MathGestureView naming a drawn gesture in a toast, WritingView
 * ignoring a touch that never moves, and TutorialDialog's list showing its adapter's items.
 */
package com.ralrelin.mathscriptlite;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MathGestureViewTest {
    @Test
    public void drawnStrokeIsNamedByTheSampleItMatches() {
        MathGestureView view = new MathGestureView(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        // The stroke runs 50 right, then 52 up, since screen y shrinks upward; the view's samples
        // are expected to match it to "Test 2".
        points.add(new GesturePoint(10, 10, 0));
        points.add(new GesturePoint(60, 12, 1));
        points.add(new GesturePoint(60, -40, 2));
        Gesture drawn = new Gesture();
        drawn.addStroke(new GestureStroke(points));
        view.onGesturePerformed(view, drawn);
        assertEquals("Test 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithoutMoveOnTheWritingViewIsNoStroke() {
        WritingView view = new WritingView(Robolectric.buildActivity(Activity.class).setup().get());
        // A DOWN and an UP at the same point, with no MOVE between them.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 5, 5, 0));
        // A touch without movement adds no entry to the gesture library.
        assertEquals(0, view.mgesturelib.getGestureEntries().size());
    }

    @Test
    public void tutorialListShowsItsAdapter() {
        TutorialDialog dialog = new TutorialDialog(Robolectric.buildActivity(Activity.class).setup().get());
        // The item is added before show, and the list later reports exactly that one item.
        dialog.madapter.add("Step 1");
        dialog.show();
        assertEquals(1, TestSupport.find(dialog.getWindow().getDecorView(), ListView.class).getCount());
    }
}
