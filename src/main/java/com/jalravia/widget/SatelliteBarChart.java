/*
 * BarChart subclass that adds nothing beyond the constructors used from code and from XML.
 */
package com.jalravia.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;

public class SatelliteBarChart extends BarChart {

    public SatelliteBarChart(Context context) {
        super(context);
    }

    public SatelliteBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
