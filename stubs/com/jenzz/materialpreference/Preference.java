/*
 * Stand-in for the MaterialPreference library's Preference, which no package registry serves:
 * a plain preference, usable from XML.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference
{
    /**
     * Keeps the platform look, where the library draws material-styled rows.
     */
    public Preference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
