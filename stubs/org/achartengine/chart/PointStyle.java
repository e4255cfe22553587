// Stand-in for AChartEngine's PointStyle (the library is not served here): the point marker kinds
// that a series renderer takes.
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
