/*
 * Stand-in for the ads SDK's banner view: ad services are not rebuilt here. It is a plain grey
 * banner of the requested size that says "Ad" once an ad was asked for.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
    private String adUnitId;

    public AdView(Context context)
    {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize)
    {
        setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(),
                getResources().getDisplayMetrics()));
    }

    public void loadAd(AdRequest request)
    {
        // Fetches nothing and ignores the request and ad unit id, unlike the ads SDK, which loads
        // an ad over the network.
        setText("Ad");
    }

    /** Resumes the banner; a plain view has nothing to resume. */
    public void resume()
    {
    }

    /** Pauses the banner; a plain view has nothing to pause. */
    public void pause()
    {
    }

    /** Destroys the banner. */
    public void destroy()
    {
        setText(null);
    }
}
