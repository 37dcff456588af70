/*
 * An AlertDialog that can only be built with an explicit theme.
 */
package com.sytarix.util;

import android.app.AlertDialog;
import android.content.Context;

public class StyleAlertDialog extends AlertDialog 
{	
    public StyleAlertDialog(Context context, int theme) 
    {
        super(context, theme);
    }
}
