/*
 * Stand-in for the section of the MaterialNavigationDrawer library, which no package registry
 * serves; written from this app's calls.
 */
package it.neokree.materialnavigationdrawer.elements;

import android.app.Fragment;
import android.content.Intent;

/**
 * A drawer section: a title with an optional icon that shows a fragment in the content area or
 * starts an activity.
 */
public class MaterialSection
{
    final String title;
    final int icon;
    final Fragment fragment;
    final Intent intent;
    int color;

    public MaterialSection(String title, int icon, Fragment fragment, Intent intent)
    {
        this.title = title;
        this.icon = icon;
        this.fragment = fragment;
        this.intent = intent;
    }

    /** Sets the colour that the action bar takes while this section is shown. */
    public MaterialSection setSectionColor(int color)
    {
        this.color = color;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public int getIcon()
    {
        return icon;
    }

    public Fragment getFragment()
    {
        return fragment;
    }

    public Intent getIntent()
    {
        return intent;
    }

    public int getColor()
    {
        return color;
    }
}
