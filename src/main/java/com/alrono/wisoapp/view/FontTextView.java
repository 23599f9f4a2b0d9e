package com.alrono.wisoapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView
{
    /**
     * Each constructor forces the regular font after super() applies attributes, overriding any
     * typeface or textStyle set in XML.
     */
    public FontTextView(Context context) {
        super(context);
        setFontStyle(0); // reg
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontStyle(0); // reg
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFontStyle(0); // reg
    }

    private Typeface loadTypeface(int style)
    {
        String fontPath = "";
        switch(style)
        {
            case 0: // reg
                fontPath = "fonts/markot.otf";
                break;
            case 1: // bold
                fontPath = "fonts/markot-bold.otf";
                break;
            case 2: // italic
                fontPath = "fonts/markot-italic.otf";
                break;
            case 3: // boldItalic
                fontPath = "fonts/markot-bolditalic.otf";
                break;
            // Styles outside 0 to 3 get the platform default without reading assets.
            default:
                return Typeface.DEFAULT;
        }

        // Every call reads the font asset again with no caching, so each new view and each style
        // change reloads the file.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        return tf;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setFontStyle(int style)
    {
        Typeface tf = loadTypeface(style);
        setTypeface(tf);
    }
}
