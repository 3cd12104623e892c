/*
 * TextView that takes its typeface from TypefaceHelper applied to the XML attributes in the two
 * inflation constructors; the context-only constructor keeps the default typeface and leaves
 * typefaceHelper null.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {
    private TypefaceHelper typefaceHelper;

    public RobotoTextView(Context context) {
        super(context);
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));
    }

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));
    }
}
