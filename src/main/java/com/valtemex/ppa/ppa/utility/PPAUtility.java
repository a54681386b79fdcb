/*
 * Applies a font file from the app's assets fonts folder to a TextView or EditText; fontName is
 * the file name inside that folder, so x.ttf loads fonts/x.ttf.
 */
package com.valtemex.ppa.ppa.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class PPAUtility {
    public static void setFontName(Context c, TextView t, String fontName){
        Typeface tp = Typeface.createFromAsset(c.getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", fontName));
        t.setTypeface(tp);
    }
    public static void setFontName(Context c, EditText t, String fontName){
        Typeface tp = Typeface.createFromAsset(c.getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", fontName));
        t.setTypeface(tp);
    }
}
