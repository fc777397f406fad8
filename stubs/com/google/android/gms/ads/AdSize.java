/*
 * Stand-in for the ads SDK's AdSize: ad services are not rebuilt here.
 */
package com.google.android.gms.ads;

public final class AdSize
{
    /** The smart banner: the screen's width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height)
    {
        this.height = height;
    }

    public int getHeight()
    {
        // Always 50 here, while the ads SDK sizes a smart banner by screen height.
        return height;
    }
}
