/*
 * Turns the typeface named in a widget's typeface attribute into a font file from the assets'
 * fonts folder. One instance serves the whole process and caches each loaded typeface by name. The
 * method is synchronized because the cache is a plain HashMap shared by every caller.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.welmeto.sigtrax.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the typefaces that the Roboto widgets name in their XML (app:typeface="Roboto-Regular"
 * reads assets/fonts/Roboto-Regular.ttf), each once.
 */
public final class TypefaceHelper {
    private static final TypefaceHelper instance = new TypefaceHelper();
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private TypefaceHelper() {
    }

    public static TypefaceHelper getInstance() {
        return instance;
    }

    /**
     * The typeface the attributes name, or null when they name none.
     */
    public synchronized Typeface apply(Context context, AttributeSet attrs) {
        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.RobotoWidget);
        String name = values.getString(R.styleable.RobotoWidget_typeface);
        // The array is recycled as soon as the name is read, before either return.
        values.recycle();
        if (name == null) {
            return null;
        }
        Typeface typeface = typefaces.get(name);
        // Only the first request for a name reads the asset; later requests get the cached object.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
