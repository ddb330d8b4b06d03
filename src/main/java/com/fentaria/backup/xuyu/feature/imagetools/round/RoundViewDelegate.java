/*
 * Holds rounded-background settings read once from the RoundTextView styleable and owns a single
 * GradientDrawable painted with them. The host view builds it with its attributes and then calls
 * setBgSelector to apply the colour and radius. setCornerRadius changes the radius and reapplies
 * it at once. isRadiusHalfHeight and isWidthHeightEqual just return their flags, so acting on them
 * is up to the host view.
 */
package com.fentaria.backup.xuyu.feature.imagetools.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.fentaria.backup.xuyu.R;

/**
 * Rounded, filled background of a round view. Reads app:rv_backgroundColor, app:rv_cornerRadius,
 * app:rv_isRadiusHalfHeight and app:rv_isWidthHeightEqual from the view's XML attributes.
 */
public class RoundViewDelegate {
    private final View view;
    private final GradientDrawable background = new GradientDrawable();
    private int backgroundColor;
    private int cornerRadius;
    private boolean radiusHalfHeight;
    private boolean widthHeightEqual;

    public RoundViewDelegate(View view, Context context, AttributeSet attrs) {
        this.view = view;
        // The TypedArray is recycled after reading. The defaults give a transparent background
        // with square corners.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundTextView);
        backgroundColor = ta.getColor(R.styleable.RoundTextView_rv_backgroundColor, Color.TRANSPARENT);
        // The XML dimension is converted to whole pixels here.
        cornerRadius = ta.getDimensionPixelSize(R.styleable.RoundTextView_rv_cornerRadius, 0);
        radiusHalfHeight = ta.getBoolean(R.styleable.RoundTextView_rv_isRadiusHalfHeight, false);
        widthHeightEqual = ta.getBoolean(R.styleable.RoundTextView_rv_isWidthHeightEqual, false);
        ta.recycle();
    }

    public boolean isRadiusHalfHeight() {
        return radiusHalfHeight;
    }

    public boolean isWidthHeightEqual() {
        return widthHeightEqual;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        setBgSelector();
    }

    /** Applies the colour and corner radius; the one drawable is updated in place on later calls. */
    public void setBgSelector() {
        background.setColor(backgroundColor);
        background.setCornerRadius(cornerRadius);
        if (view.getBackground() != background) {
            view.setBackground(background);
        }
    }
}
