/*
 * Stand-in for the account of the MaterialNavigationDrawer library, which no package registry
 * serves; written from this app's calls.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.content.res.Resources;

/**
 * The account that the drawer's header shows: a title, a subtitle, a photo and a background.
 */
public class MaterialAccount
{
    private final Resources resources;
    private String title;
    private String subtitle;
    private int photo;
    private final int background;

    public MaterialAccount(Resources resources, String title, String subtitle, int photo, int background)
    {
        this.resources = resources;
        this.title = title;
        this.subtitle = subtitle;
        this.photo = photo;
        this.background = background;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubTitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setPhoto(int photo)
    {
        this.photo = photo;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubTitle()
    {
        return subtitle;
    }

    public android.graphics.drawable.Drawable getPhoto()
    {
        // Loads the drawable as it is, while the library shows the account photo cropped into a
        // circle.
        return resources.getDrawable(photo);
    }

    public android.graphics.drawable.Drawable getBackground()
    {
        return resources.getDrawable(background);
    }
}
