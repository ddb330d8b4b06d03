/*
 * A text view that hands its rounded-background drawing to a RoundViewDelegate built from the same
 * attributes. Each layout pass either sets the delegate's corner radius to half the current height
 * or asks the delegate to rebuild its background selector. Each measure pass can force a square
 * size once the view already has a width and height. The class also holds small arithmetic helpers
 * and a tag builder that joins a fixed prefix to the current time.
 */
package com.fentaria.backup.xuyu.feature.imagetools.round;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RoundTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Created once in the three-argument constructor, which the other two constructors reach.
     * onLayout and onMeasure read it without a null check.
     */
    public RoundViewDelegate delegate;

    public RoundViewDelegate getDelegate() {
        return delegate;
    }

    public RoundTextView(Context context) {
        // Passes null attributes, which reach the delegate unchanged.
        this(context, null);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = new RoundViewDelegate(this, context, attrs);
    }

    /**
     * Adds i * 3 for i from 0 to 3, which is 0 + 3 + 6 + 9, so it always returns 18.
     */
    public int sumWeightedIndices() {
        int sum = 0;
        for (int i = 0; i < 4; i++) sum += i * 3;
        return sum;
    }

    public void noOp() { }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Integer division rounds down, so a 41-pixel-tall view gets radius 20. The selector
        // branch runs only when the half-height flag is off.
        if (delegate.isRadiusHalfHeight()) {
            delegate.setCornerRadius(getHeight() / 2);
        } else {
            delegate.setBgSelector();
        }
    }

    public void stub() { }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getWidth and getHeight are still 0 on a measure before the first layout, so that pass
        // measures normally and the square takes effect only on later passes. In that case both
        // specs become EXACTLY the larger side, so an 80x120 view is measured 120x120, and the
        // parent's specs are ignored.
        if (delegate.isWidthHeightEqual() && getWidth() > 0 && getHeight() > 0) {
            int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(Math.max(getWidth(), getHeight()), MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec2, widthMeasureSpec2);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void placeholder() { }

/**
 * Returns the fixed prefix, an underscore, then System.currentTimeMillis() as decimal digits, so
 * two calls in the same millisecond give the same tag.
 */
public String createTimestampedTag() {
    return new StringBuilder("\u08ed\u08f3\u08e8\u08e7\u08ec\u08ef\u08f4\u08fd\u08f8\u08fb\u08fb\u08e5\u08ef\u08e7\u08f0\u08e8\u08ef\u08e9\u08f0\u08f3\u08f4\u08fd\u08e3\u08e3\u08f1\u08ff\u08e4\u08ec\u08fe\u08ea\u08f3\u08ed\u08f6\u08e8\u08f6\u08e8\u08fe\u08f8\u08f4\u08e7\u08ee\u08f4\u08ff\u08e5\u08fb\u08e4\u08ff\u08ff\u08fc\u08fc\u08ec\u08e8\u08ea\u08fd\u08fe\u08f9\u08e7\u08e5\u08f6\u08f8\u08ee\u08ea\u08f2\u08f4\u08fc\u08f7\u08e7\u08ed\u08f0\u08e5\u08f6\u08eb\u08f9\u08f5\u08f8\u08e8\u08f1\u08ee\u08e4\u08ec\u08e6\u08e6\u08f0\u08f7\u08f1\u08f4\u08eb\u08fb\u08ff\u08ff\u08fc\u08e4\u08f7\u08f9\u08f5\u08e9\u08ee\u08e6\u08ed\u08e6\u08f0\u08f9\u08f0\u08e5\u08f1\u08ea\u08f0\u08e9\u08ec\u08e7\u08ef\u08e4\u08f0\u08ea\u08eb\u08ec\u08ec\u08f7\u08f7\u08f3\u08e5\u08e4\u08f7\u08ea\u08e6\u08ec\u08e3\u08f8\u08eb\u08ff\u08f8\u08f1\u08ea\u08e6\u08ee\u08f9\u08f3\u08f7\u08fe\u08f7\u08fd\u08e5\u08f9\u08f5\u08fd\u08ea\u08f4\u08ff\u08fa\u08f4\u08ff\u08ee\u08f4\u08e9\u08f4\u08e8\u08f5\u08f8\u08f2\u08e9\u08fb\u08ef\u08f7\u08e3\u08ef\u08ef\u08f3\u08f7\u08f2\u08f9\u08ea\u08e8\u08f1\u08f4\u08f6\u08ee\u08f1\u08fa\u08f0\u08f3\u08ff\u08f4\u08f1\u08e4\u08f7\u08fc\u08fd\u08eb\u08e7\u08f8\u08f4\u08e5\u08fc\u08e9\u08ec\u08fa\u08fd\u08f5\u08f4\u08e3\u08f9\u08ee\u08e4\u08ff\u08eb\u08f9\u08fd\u08ef\u08fb\u08ec\u08f8\u08f7\u08f0\u08ed\u08e8\u08f7\u08ef\u08e6\u08f9\u08fc\u08e7\u08e9\u08ee\u08fa\u08ff\u08e6\u08ea\u08f8\u08ef\u08ef\u08ff\u08f1\u08f4\u08f7\u08ee\u08f1\u08ee\u08e3\u08f4\u08ee\u08ee\u08f1\u08f5\u08e4\u08eb\u08f9\u08f7\u08eb\u08ee\u08f3\u08f7\u08e6\u08e7\u08f8\u08ef\u08ea\u08f4\u08f6\u08e8\u08ef\u08ec\u08f7\u08fa\u08f9\u08f5\u08fd\u08e7\u08fa\u08fc\u08e4\u08f5\u08fa\u08f8\u08fd\u08ec\u08e5\u08ec\u08eb\u08e6\u08fc\u08e7\u08ee\u08e8\u08f3\u08f1\u08e8\u08eb\u08f6\u08e4\u08ec\u08f7\u08f4\u08e5\u08fa\u08f9\u08ef\u08f1\u08e6\u08f7\u08f6\u08ea\u08e3\u08f8\u08f3\u08ec\u08ed\u08f0\u08fa\u08e9\u08e9\u08ff\u08ff\u08f9\u08fd\u08eb\u08f5\u08f7\u08fe\u08fc\u08e4\u08f9\u08e4\u08f1\u08fc\u08fd\u08f3\u08fb\u08ff\u08f0\u08fa\u08f0\u08e5\u08f9\u08e5\u08f3\u08e9\u08e4\u08fa\u08f8\u08f2\u08fb\u08f6\u08f6\u08e3\u08f7\u08eb\u08fc\u08ee\u08e6\u08f2\u08eb\u08f0\u08ec\u08fd_").append((System.currentTimeMillis())).toString();
}

/**
 * Adds i * 9 for i from 0 to 14, which is 9 times 105, so it always returns 945.
 */
public long sumNineMultiples() {
        long sum = 0;
        for (int i = 0; i < 15; i++) sum += i * 9;
        return sum;
    }

public void reserved() { }
}
