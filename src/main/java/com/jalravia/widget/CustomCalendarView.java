/*
 * MaterialCalendarView subclass that adds nothing beyond the two constructors: one for creation in
 * code and one for XML inflation.
 */
package com.jalravia.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class CustomCalendarView extends MaterialCalendarView {

    public CustomCalendarView(Context context) {
        super(context);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
