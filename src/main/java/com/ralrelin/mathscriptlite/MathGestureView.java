/*
 * A gesture overlay that holds three hard-coded one-stroke sample gestures in a GestureStore. It
 * lists their names in a table over the view and draws each sample's path in green. When the user
 * finishes a gesture, it shows the name of the best match in a toast. The store is filled in the
 * constructor before the name table is built, so the table lists every sample.
 */
package com.ralrelin.mathscriptlite;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

public class MathGestureView extends GestureOverlayView implements
		GestureOverlayView.OnGesturePerformedListener {

	GestureStore gstore = new GestureStore();

	public void SaveToFile(File fin) {
	}

	public void LoadFromFile(File fin) {

	}

	public MathGestureView(Context context) {
		super(context);

		// Multiple strokes let one gesture span several lifts of the finger before it is reported
		// to onGesturePerformed.
		setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		setGestureStrokeSquarenessTreshold(0.0f);
		setGestureStrokeAngleThreshold(0.0f);
		addOnGesturePerformedListener(this);

		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);

		// Points are (x, y, timestamp) in view coordinates with y pointing down: Test 1 goes right
		// then down, Test 2 goes right then up to y = -100, and Test 3 goes right and back to the
		// start.
		Gesture sample = new Gesture();
		ArrayList<GesturePoint> gpts = new ArrayList<GesturePoint>();
		gpts.add(new GesturePoint(0, 0, 0));
		gpts.add(new GesturePoint(100, 0, 1));
		gpts.add(new GesturePoint(100, 100, 2));
		sample.addStroke(new GestureStroke(gpts));
		gstore.addGesture("Test 1", sample);

		Gesture sample1 = new Gesture();
		ArrayList<GesturePoint> gpts1 = new ArrayList<GesturePoint>();
		gpts1.add(new GesturePoint(0, 0, 0));
		gpts1.add(new GesturePoint(100, 0, 1));
		gpts1.add(new GesturePoint(100, -100, 2));
		sample1.addStroke(new GestureStroke(gpts1));

		gstore.addGesture("Test 2", sample1);

		Gesture sample2 = new Gesture();
		ArrayList<GesturePoint> gpts2 = new ArrayList<GesturePoint>();
		gpts2.add(new GesturePoint(0, 0, 0));
		gpts2.add(new GesturePoint(100, 0, 1));
		gpts2.add(new GesturePoint(0, 0, 2));
		sample2.addStroke(new GestureStroke(gpts2));

		gstore.addGesture("Test 3", sample2);

		// Orientation-sensitive matching scores a shape drawn at a different angle differently
		// from the stored one.
		gstore.setOrientationStyle(GestureStore.ORIENTATION_SENSITIVE);
		ll.addView(new GestureList(getContext(), gstore), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		addView(ll,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		Toast.makeText(getContext(), "GestureViewOnCreate", 1000).show();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// recognize returns predictions sorted by score, highest first, so only the top name is
		// shown, whatever its score; an empty list shows nothing.
		ArrayList<Prediction> prd = gstore.recognize(gesture);
		ListIterator<Prediction> prdi = prd.listIterator();
		if (prdi.hasNext())
			Toast.makeText(getContext(), prdi.next().name, 1000).show();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each stored gesture is drawn at its raw point coordinates, so the samples appear near
		// the top-left corner, and part of Test 2 falls above the view; super.onDraw runs
		// afterwards.
		Set<String> gn = gstore.getGestureEntries();
		Iterator<String> gnlist = gn.iterator();
		while (gnlist.hasNext())
		{
			ArrayList<Gesture> gl = gstore.getGestures(gnlist.next());
			ListIterator<Gesture> gglist = gl.listIterator(); 
			while (gglist.hasNext())
			{
				Gesture gestsamp = gglist.next();
				Paint p = new Paint();
				p.setColor(Color.GREEN);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(5);
				canvas.drawPath(gestsamp.toPath(), p);
			}
		}
		super.onDraw(canvas);
	}

	/**
	 * One table row per gesture name, in the iteration order of the store's entry set.
	 */
	class GestureList extends TableLayout {
		public GestureList(Context context, GestureStore gs) {
			super(context);
			Set<String> gcommand = gs.getGestureEntries();
			Iterator<String> gslist = gcommand.iterator();
			while (gslist.hasNext()) {
				String gesturecmd = gslist.next();
				TableRow tr = new TableRow(getContext());
				TextView cmd = new TextView(getContext());
				cmd.setText(gesturecmd);
				tr.addView(cmd,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				addView(tr,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			}
		}
	}
}
