/*
 * Captures finger strokes, draws the stroke in progress and feeds each finished stroke to an
 * in-memory gesture library. Strokes made before the first three-second pause after a lift are
 * stored as samples named by their stroke number. After that pause the handler raises gscount, and
 * later strokes are only recognized, with each prediction's name and score written to the debug
 * log. onTouchEvent, the handler and onDraw share mgp, gscount and strokecount.
 */
package com.ralrelin.mathscriptlite;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.ListIterator;

public class WritingView extends View 
{
	Gesture mcurrentgesture=null;
	/**
	 * Points of the stroke being drawn; cleared when the finger lifts.
	 */
	ArrayList<GesturePoint> mgp=new  ArrayList<GesturePoint>();
	int gscount=0;
	int strokecount=0;
	boolean istouched=false;
	static final int MESSAGE_PROCESS_GESTURE=0;
	Handler mHandler= new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MESSAGE_PROCESS_GESTURE:
				// gscount grows once per pause, but onTouchEvent only checks whether it is still
				// zero.
				invalidate();gscount++;
				break;
			}
		}
	};
	/**
	 * save and load both return false, so samples live only in memory for this view.
	 */
	GestureLibrary mgesturelib=new GestureLibrary(){
		
		@Override
		public boolean save() {			
			return false;
		}
		
		@Override
		public boolean load() {
			return false;
		}
	};
	public WritingView(Context context) {
		super(context);
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean result=true;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				istouched=true;
				// Cancels a pending pause, so writing again within three seconds keeps the same
				// phase; for example, lift, then touch after two seconds, and gscount stays
				// unchanged.
				mHandler.removeMessages(MESSAGE_PROCESS_GESTURE);				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Scheduled on every lift, even a tap, so any three idle seconds switch to
				// recognition.
				mHandler.sendEmptyMessageDelayed(MESSAGE_PROCESS_GESTURE, 3000);	
				// A tap without a move has no points, so no stroke.
				if (mgp.isEmpty()) break;
				Gesture gesture=new Gesture();
				gesture.addStroke(new GestureStroke(mgp));				
				// The first strokes are stored as samples; later strokes are recognized against them.
				if (gscount<1) 
				{					
					// strokecount keeps sample names distinct, such as "0", "1", "2".
					mgesturelib.addGesture(String.valueOf(strokecount), gesture);
				}
				else
				{						
					ArrayList<Prediction> prd=  mgesturelib.recognize(gesture);
					ListIterator<Prediction> prdi= prd.listIterator();
					int ii=0;
					while (prdi.hasNext())
					{										
						Prediction predic= prdi.next();
						// The log tag carries each prediction's rank in the returned list.
						Log.d("<<<<<"+String.valueOf(ii)+">>>>>",predic.name+"  "+String.valueOf(predic.score));
						ii++;
					}
				}
				strokecount++;
				mgp.clear();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:				
				// Points are added only after a down event, and the down position itself is not
				// recorded.
				if (istouched) mgp.add(new GesturePoint(event.getX(), event.getY(), event.getEventTime()));
				invalidate();
				break;
			default:
				result=super.onTouchEvent(event);
		}
		return result;			
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint p= new Paint();
		p.setColor(Color.RED);
		canvas.drawColor(Color.TRANSPARENT);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(5);
		Path pth= new Path();
		boolean isfirst=true;
		// Only the stroke in progress is drawn; finished strokes disappear once mgp is cleared.
		ListIterator<GesturePoint> pti= mgp.listIterator();
		while (pti.hasNext())
		{
			GesturePoint gp=pti.next();
			if (isfirst)
			{
				isfirst=false;
				pth.moveTo(gp.x, gp.y);
			}	
			else
			{
				pth.lineTo(gp.x, gp.y);
			}
		}			
		canvas.drawPath(pth, p);
		super.onDraw(canvas);
	}

}
