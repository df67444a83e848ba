/*
 * Hands the given activity to a native routine that sets up in-app billing.
 */
package com.solsatra.android.GAND.GloftMMHP.iab;

import android.app.Activity;
import android.content.Context;

public class InAppBilling {
	
	// initialize in-app billing
	public static void init(Activity activity)
	{
		nativeInit(activity);
	}
	
    private static native void nativeInit(Context context);
}
