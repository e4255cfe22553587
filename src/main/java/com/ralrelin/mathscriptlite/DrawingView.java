/*
 * A view that paints a white background and one red diagonal line, using coordinates where the
 * unit square maps onto the canvas clip bounds. Stroke holds a style, width, color and path, and
 * the constructor creates an empty list of them.
 */
package com.ralrelin.mathscriptlite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    
	class Stroke{
		Paint.Style pstyle;
		float strokewidth;
		int color;
		Path path;
	}
	
	List<Stroke> mStrokeList;
	
	public DrawingView( Context context) {
        super(context);
        mStrokeList = new ArrayList<Stroke>();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	mStrokeList.listIterator();
    	  
    	Matrix m = new Matrix();
    	m.reset();
    	
        Rect bound = canvas.getClipBounds();
        m.setTranslate(bound.left, bound.top);
        m.setScale(bound.width() * 1.0f, bound.height() * 1.0f);
    	
        m.reset();
        
        // Map the unit square onto the clip bounds
        m = canvas.getMatrix();
        // Pre-concatenation applies the scale first and the translate second, so with bounds
        // 0,0,200,100 the point (0.5, 0.5) lands at (100, 50).
        m.preTranslate(bound.left, bound.top);
        m.preScale(bound.width(), bound.height());
        canvas.setMatrix(m);
        Paint paint = new Paint();
        paint.setColor(0xffff0000);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in unit coordinates and is scaled by the same matrix as the line.
        paint.setStrokeWidth(0.025f);
        canvas.drawColor(0xffffffff);
        canvas.drawLine(0,0, 0.5f, 0.5f, paint);
        
    	super.onDraw(canvas);
    }
}
