/*
 * Button that takes its typeface from TypefaceHelper applied to the XML attributes in the two
 * inflation constructors; the context-only constructor keeps the default typeface and leaves
 * typefaceHelper null.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RobotoButton extends Button {
    private TypefaceHelper typefaceHelper;

    public RobotoButton(Context context) {
        super(context);
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        typefaceHelper = TypefaceHelper.getInstance();
        setTypeface(typefaceHelper.apply(context, attrs));
    }
}
