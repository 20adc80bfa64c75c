// Stand-in for MPAndroidChart 3.0.x (not served by the registry): a plain view that draws each
// entry as a bar in its data set's colour, scaled to the largest y, with the x axis label under
// it. A renderer stand-in, not a charting library; written for this app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * A plain View here; in MPAndroidChart the chart is a ViewGroup with its own axis and renderer
 * objects.
 */
public class BarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private float mYMax;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setData(BarData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return mData;
    }

    /** Takes up the data's current values (the largest y) and redraws. */
    public void notifyDataSetChanged() {
        mYMax = 0;
        if (mData != null) {
            for (IBarDataSet set : mData.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) mYMax = Math.max(mYMax, set.getEntryForIndex(i).getY());
            }
        }
        // Redraws here, unlike MPAndroidChart, where notifyDataSetChanged only recalculates and
        // the caller must call invalidate().
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        float text = mPaint.getTextSize() * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - text;
        float top = getPaddingTop() + text;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        for (IBarDataSet set : mData.getDataSets()) {
            int n = set.getEntryCount();
            for (int i = 0; i < n; i++) {
                BarEntry e = set.getEntryForIndex(i);
                float slot = width / n, left = getPaddingLeft() + i * slot, mid = left + slot / 2;
                float barTop = bottom - (mYMax > 0 ? (bottom - top) * e.getY() / mYMax : 0);
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(left + slot * 0.1f, barTop, left + slot * 0.9f, bottom, mPaint);
                mPaint.setColor(Color.DKGRAY);
                String label = mXAxis.getValueFormatter() != null
                        ? mXAxis.getValueFormatter().getFormattedValue(e.getX(), mXAxis) : String.valueOf((int) e.getX());
                canvas.drawText(label, mid, bottom + text * 0.8f, mPaint);
                if (set.isDrawValuesEnabled()) canvas.drawText(String.valueOf((int) e.getY()), mid, barTop - text * 0.2f, mPaint);
            }
        }
    }
}
