package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import jp.co.sylalio.bepal.android.R;

/**
 * A platform ProgressBar that also takes its settings from the app's own ProgressBar attrs
 * ({@code app:max}, {@code app:progress}, {@code app:indeterminate} ...), with the theme's
 * {@code progressBarStyle} as default style. Attrs the platform class exposes no setter for
 * (indeterminateOnly, indeterminateDuration, indeterminateBehavior, mirrorForRtl) are left to the
 * platform attrs of the same names.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, R.attr.progressBarStyle, 0);

        // Drawables first: a new progress drawable takes the current levels.
        Drawable drawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }
        drawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
        if (drawable != null) {
            setIndeterminateDrawable(drawable);
        }
        int interpolator = a.getResourceId(R.styleable.ProgressBar_interpolator, 0);
        if (interpolator != 0) {
            setInterpolator(context, interpolator);
        }

        // The max must be set before the progress values it bounds.
        if (a.hasValue(R.styleable.ProgressBar_max)) {
            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        }
        if (a.hasValue(R.styleable.ProgressBar_progress)) {
            setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        }
        if (a.hasValue(R.styleable.ProgressBar_secondaryProgress)) {
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        }
        if (a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false)) {
            setIndeterminate(true);
        } else if (a.hasValue(R.styleable.ProgressBar_indeterminate)) {
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
        }

        // The size bounds have public setters from API 29 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (a.hasValue(R.styleable.ProgressBar_minWidth)) {
                setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, 0));
            }
            if (a.hasValue(R.styleable.ProgressBar_maxWidth)) {
                setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, 0));
            }
            if (a.hasValue(R.styleable.ProgressBar_minHeight)) {
                setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, 0));
            }
            if (a.hasValue(R.styleable.ProgressBar_maxHeight)) {
                setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, 0));
            }
        }

        a.recycle();
    }
}
