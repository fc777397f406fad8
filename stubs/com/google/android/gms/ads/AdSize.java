/*
 * Stand-in for the ads SDK's AdSize: ad services are not rebuilt here.
 */
package com.google.android.gms.ads;

public final class AdSize
{
    /** The smart banner: the screen's width, 50 dp high. */
    public static final AdSize g = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
