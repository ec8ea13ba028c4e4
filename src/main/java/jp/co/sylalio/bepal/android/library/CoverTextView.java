/*
 * A TextView whose font and three text colors come from the CoverTextView styleable attributes.
 * Callers switch between the default, highlight and dark colors through the three setters, and the
 * default color is applied on creation.
 */
package jp.co.sylalio.bepal.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.sylalio.bepal.android.R;

public class CoverTextView extends TextView {

    private int _defaultColor;

    private int _highlightColor;

    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    /**
     * Reads the styleable by index: 0 is the font file name, and 1 to 3 are the default, highlight
     * and dark color resources, each falling back to a built-in color when unset.
     */
    private void processAttributes(Context context, AttributeSet attrs) {

        Resources resources = context.getResources();
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
        String fontName = attributes.getString(0);
        // Without a font attribute, the Roboto-Regular asset is used.
        if (fontName == null) {
            fontName = "Roboto-Regular";
        }
        // The font is loaded from the app's assets as fonts/<name>.ttf.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
        if (typeface != null) {
            setTypeface(typeface);
        }
        _defaultColor = resources.getColor(attributes.getResourceId(1, R.color.bepal_grey));
        _highlightColor = resources.getColor(attributes.getResourceId(2, android.R.color.holo_blue_bright));
        _darkColor = resources.getColor(attributes.getResourceId(3, R.color.bepal_dark_grey));
        setDefaultColor();
        // Recycled only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        attributes.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
