/*
 * Stand-in for the Google Mobile Ads banner view. The ad service is not rebuilt: the view stays
 * empty, as a banner does when no ad fills it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
