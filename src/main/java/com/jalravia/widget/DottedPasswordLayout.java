/*
 * Numeric password field drawn as four circles instead of text. The constructor sets a
 * number-password input type, hides the background and cursor, sets a minimum size in dp, and asks
 * for focus. Each text change is passed in full to an optional listener. onDraw reads length() on
 * every redraw to decide how many circles are filled.
 */
package com.jalravia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 4-digit PIN entry: a focused number field drawn as 4 dots, filled for each typed digit.
 */
public class DottedPasswordLayout extends EditText {

    public interface OnTextChangedListener {
        void onTextChanged(String text);
    }

    /**
     * One paint serves all four circles; onDraw switches its style for each circle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTextChangedListener onTextChangedListener;

    public DottedPasswordLayout(Context context) {
        this(context, null);
    }

    public DottedPasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Minimum sizes and stroke width are given in dp and multiplied by density, so at density
        // 2.0 the field is at least 320 x 80 px.
        float density = getResources().getDisplayMetrics().density;
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Removing the background also removes the EditText underline.
        setBackground(null);
        setCursorVisible(false);
        setMinWidth((int) (160 * density));
        setMinHeight((int) (40 * density));
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is optional and gets the whole current text after each edit, not
                // just the change.
                if (onTextChangedListener != null) {
                    onTextChangedListener.onTextChanged(s.toString());
                }
            }
        });
        // Taking focus at construction lets the number keyboard type into this field without a
        // tap.
        requestFocus();
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        onTextChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dots replace the text.
        float step = getWidth() / 4f;
        // Each circle gets a quarter of the width; at 320 x 80 px, step is 80 and radius is
        // min(80, 80) / 4 = 20.
        float radius = Math.min(step, getHeight()) / 4f;
        for (int i = 0; i < 4; i++) {
            // Circles below the text length are filled and the rest are outlined; text longer than
            // four characters simply fills all four.
            paint.setStyle(i < length() ? Paint.Style.FILL : Paint.Style.STROKE);
            // Centres fall at the middle of each quarter: 40, 120, 200 and 280 px for a width of
            // 320.
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
