/*
 * Stand-in for the MaterialPreference library's CheckBoxPreference, which no package registry
 * serves: a check box preference, usable from XML.
 */
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
    /**
     * Keeps the platform look, where the library draws material-styled rows.
     */
    public CheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
