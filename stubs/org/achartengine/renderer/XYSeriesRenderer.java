// Stand-in for AChartEngine's XYSeriesRenderer (the library is not served here): how one series is
// drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    public int mColor = Color.BLUE;
    public float mLineWidth = 1;
    public PointStyle mPointStyle = PointStyle.POINT;

    public void setColor(int color) {
        mColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setPointStyle(PointStyle style) {
        mPointStyle = style;
    }
}
