// Stand-in for AChartEngine's XYMultipleSeriesRenderer (the library is not served here): the look
// of a whole chart and one renderer per series.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps whole-chart settings in public fields that the stub's view reads directly, where
 * AChartEngine keeps them behind getters; each setter here only stores its argument.
 */
public class XYMultipleSeriesRenderer {
    public final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
    public boolean mShowAxes = true;
    public int mBackgroundColor = Color.BLACK;
    public int mMarginsColor = Color.BLACK;
    public int mAxesColor = Color.LTGRAY;
    public int mLabelsColor = Color.LTGRAY;
    public Paint.Align mYLabelsAlign = Paint.Align.CENTER;
    /** Top, left, bottom, right. */
    public int[] mMargins = {20, 30, 10, 20};

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void setShowAxes(boolean show) {
        mShowAxes = show;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public void setAxesColor(int color) {
        mAxesColor = color;
    }

    public void setLabelsColor(int color) {
        mLabelsColor = color;
    }

    public void setYLabelsAlign(Paint.Align align) {
        mYLabelsAlign = align;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
