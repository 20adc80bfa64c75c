// Stand-in for MPAndroidChart 3.0.x (not served by the registry): a list of bars with colours,
// written for this app's calls.
package com.github.mikephil.charting.data;

import android.content.Context;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
    protected List<Integer> mColors = new ArrayList<>();
    private final List<BarEntry> mValues;
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mValues = yVals;
        mColors.add(0xFF8CEAFF);
    }

    /** Colours from colour resource ids, resolved through the context. */
    public void setColors(int[] colors, Context c) {
        mColors.clear();
        for (int id : colors) mColors.add(c.getResources().getColor(id, c.getTheme()));
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    @Override
    public BarEntry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }
}
