// Stand-in for MPAndroidChart 3.0.x (not served by the registry): turns an axis value into its
// label, written for this app's calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
