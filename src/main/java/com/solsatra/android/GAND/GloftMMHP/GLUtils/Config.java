/*
 * Shared constants; three of the string constants are null, not empty.
 */
package com.solsatra.android.GAND.GloftMMHP.GLUtils;

public interface Config
{

    public static final int WIFI_RESTRICTION = 1;
    public static final String CALLING_LINE_ID = null;
    public static final String UPLINK = null;
    public static final String NOKIA_MSISDN = null;
    
    
}
