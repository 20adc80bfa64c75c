// Stand-in for MPAndroidChart 3.0.x (not served by the registry): the x axis, written for this app's calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
