/*
 * A text view that swaps its typeface for a font family loaded from the app's assets, choosing one
 * of four font files by style. Each constructor applies the normal style once the superclass has
 * set up the view. Calling setFontStyle later can switch the style.
 */
package com.alrono.wisoapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FontTextView extends AppCompatTextView
{
    public FontTextView(Context context) {
        super(context);
        setFontStyle(Typeface.NORMAL);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFontStyle(Typeface.NORMAL);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFontStyle(Typeface.NORMAL);
    }

    /**
     * Maps a Typeface style constant to an asset path. For example, Typeface.BOLD selects
     * "fonts/markot-bold.otf". Any other int skips asset loading and returns Typeface.DEFAULT.
     */
    private Typeface loadTypeface(int style)
    {
        String fontPath = "";
        switch(style)
        {
            case Typeface.NORMAL:
                fontPath = "fonts/markot.otf";
                break;
            case Typeface.BOLD:
                fontPath = "fonts/markot-bold.otf";
                break;
            case Typeface.ITALIC:
                fontPath = "fonts/markot-italic.otf";
                break;
            case Typeface.BOLD_ITALIC:
                fontPath = "fonts/markot-bolditalic.otf";
                break;
            default:
                return Typeface.DEFAULT;
        }

        // Builds a new Typeface from the asset each call, so every view and every style change
        // loads the file again.
        return Typeface.createFromAsset(getContext().getAssets(), fontPath);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Takes a Typeface style constant such as Typeface.ITALIC and applies the matching asset font
     * to this view.
     */
    public void setFontStyle(int style)
    {
        setTypeface(loadTypeface(style));
    }
}
