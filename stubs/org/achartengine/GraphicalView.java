// Stand-in for AChartEngine's GraphicalView (the library is not served here): a view that draws a
// line chart of its dataset with its renderer's settings.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series as a polyline scaled to the combined data range and labels only the largest
 * and smallest y values; AChartEngine's line chart also draws tick labels along both axes and a
 * legend, which this stub leaves out.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = mRenderer.mMargins;
        float left = margins[1], top = margins[0];
        float right = getWidth() - margins[3], bottom = getHeight() - margins[2];
        canvas.drawColor(mRenderer.mMarginsColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.mBackgroundColor);
        canvas.drawRect(left, top, right, bottom, mPaint);

        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                minx = Math.min(minx, series.getX(i));
                maxx = Math.max(maxx, series.getX(i));
                miny = Math.min(miny, series.getY(i));
                maxy = Math.max(maxy, series.getY(i));
            }
        }
        if (mRenderer.mShowAxes) {
            mPaint.setColor(mRenderer.mAxesColor);
            mPaint.setStrokeWidth(1);
            canvas.drawLine(left, top, left, bottom, mPaint);
            canvas.drawLine(left, bottom, right, bottom, mPaint);
        }
        if (minx > maxx) return;
        mPaint.setColor(mRenderer.mLabelsColor);
        mPaint.setTextAlign(mRenderer.mYLabelsAlign);
        canvas.drawText(String.valueOf((float) maxy), left, top, mPaint);
        canvas.drawText(String.valueOf((float) miny), left, bottom, mPaint);
        // A flat range is drawn in the middle of the plot area.
        double xscale = maxx > minx ? (right - left) / (maxx - minx) : 0;
        double yscale = maxy > miny ? (bottom - top) / (maxy - miny) : 0;
        float xoffset = maxx > minx ? left : (left + right) / 2;
        float yoffset = maxy > miny ? bottom : (top + bottom) / 2;
        mPaint.setStyle(Paint.Style.STROKE);
        for (int s = 0; s < mDataset.getSeriesCount() && s < mRenderer.mRenderers.size(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer renderer = mRenderer.mRenderers.get(s);
            mPaint.setColor(renderer.mColor);
            mPaint.setStrokeWidth(renderer.mLineWidth);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (xoffset + (series.getX(i) - minx) * xscale);
                float y = (float) (yoffset - (series.getY(i) - miny) * yscale);
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, mPaint);
        }
    }
}
