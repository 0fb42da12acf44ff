package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's ad view (the ad service is not part of this project): a plain
 * view that can stand in a layout and never shows an ad.
 */
public class GoogleAdView extends View
{
    public GoogleAdView(Context context) { super(context); }

    public GoogleAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdSenseSpec(AdSenseSpec spec) { }
}
