package com.alrono.wisoapp.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The library's tab indicator with an indicator type: 0 (normal) lets a tab tap open its page;
 * 1 (wizard) leaves the tabs as step markers, so the pages are walked through by swiping.
 */
public class TabPageIndicator extends com.viewpagerindicator.TabPageIndicator {

    private int indicatorType;

    public TabPageIndicator(Context context) {
        super(context);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set before setViewPager, which builds the tabs.
     */
    public void setIndicatorType(int type) {
        indicatorType = type;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (indicatorType == 1 && getChildCount() > 0) {
            ViewGroup tabs = (ViewGroup) getChildAt(0);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                tabs.getChildAt(i).setOnClickListener(null);
                tabs.getChildAt(i).setClickable(false);
            }
        }
    }
}
