/*
 * Static helpers that report device identity, network and SIM details, a browser-style user agent,
 * and URL-encoded strings to the rest of the game. Identity comes from the Android ID, reached
 * through the game's activity context. Telephony data comes from a TelephonyManager held in a
 * static field, so setTelephonyManager has to run before those getters return real values; until
 * then they return fallbacks such as "", "0" or "00". A single Carrier instance is shared by every
 * caller of getCarrier.
 */
package com.solsatra.android.GAND.GloftMMHP.GLUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsatra.android.GAND.GloftMMHP.Game;

import java.net.URLEncoder;

public class Device
{

    public Device()
    {
    }

    public static void init()
    {
     

    
            nativeInit();
            
    }

    public static void setTelephonyManager(TelephonyManager telephonymanager)
    {
        // Stored statically and read by every telephony getter below; a null value makes them all
        // return their fallbacks.
        telephonyManager = telephonymanager;
    }

    public static byte[] getDeviceIdBytes()
    {
        // Use Android ID (ANDROID_ID)
        Context ctx = Game.getActivityContext();
        if (ctx != null) {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                // getBytes() uses the platform default charset; the fallback strings below are
                // also returned as bytes.
                return androidId.getBytes();
            }
            return "unknown_device".getBytes();
        }
        return "no_context".getBytes();
    }

    /**
     * Same lookup as getDeviceIdBytes, returned as a String, with the same fallbacks: "no_context"
     * without a context and "unknown_device" when ANDROID_ID is null.
     */
    public static String getDeviceId()
    {
        // Use Android ID (ANDROID_ID)
        Context ctx = Game.getActivityContext();
        if (ctx != null) {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                return androidId;
            }
            return "unknown_device";
        }
        return "no_context";
    }

    public static String getDemoCode()
    {
        return "MMHP";
    }

    public static String getNetworkCountryIso()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getNetworkCountryIso();
        // The manager can itself return null, so that case also becomes "".
        return s == null ? "" : s;
    }

    public static String getNetworkOperator()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getNetworkOperator();
        return s != null ? s : "";
    }

    public static String getNetworkOperatorName()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getNetworkOperatorName();
        return s != null ? s : "";
    }

    public static String getSimCountryIso()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getSimCountryIso();
        return s == null ? "" : s;
    }

    public static String getSimOperator()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getSimOperator();
        return s == null ? "" : s;
    }

    public static String getSimOperatorName()
    {
        String s = "";
        if(telephonyManager != null)
            s = telephonyManager.getSimOperatorName();
        return s == null ? "" : s;
    }

    public static String getIsRoaming()
    {
        String s = "0";
        // Encoded as the string "1" or "0", and "0" when no manager is set.
        if(telephonyManager != null)
            s = telephonyManager.isNetworkRoaming() ? "1" : "0";
        return s;
    }

    public static String getDevice()
    {
        return Build.DEVICE;
    }

    public static String getPhoneModel()
    {
        return Build.MODEL;
    }

    public static String getLineNumber()
    {
        String s = "00";
        if(telephonyManager != null)
            s = telephonyManager.getLine1Number();
        // "00" is returned both when no manager is set and when the manager returns null.
        return s != null ? s : "00";
    }

    public static String getUserAgent()
    {
        // For release "9", model "ABC" and build id "XYZ1" this gives "Mozilla/5.0 (Linux; Android
        // 9; ABC Build/XYZ1)".
        return (new StringBuilder()).append("Mozilla/5.0 (Linux; Android ").append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(" Build/").append(Build.ID).append(")").toString();
    }

    public static Carrier getCarrier()
    {
        return carrier;
    }

    public static String ValidateStringforURL(String input)
    {
        // Null input becomes "", so callers can append the result without checking.
        if(input == null)
            return "";
        try
        {
            // Form-encodes as UTF-8, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(input, "UTF-8");
        }
        catch(Exception exception)
        {
            // If encoding fails, the raw input is returned unencoded.
            return input;
        }
    }

    private static native void nativeInit();

    private static TelephonyManager telephonyManager = null;
    /**
     * Created when the class loads, so getCarrier never returns null.
     */
    private static Carrier carrier = new Carrier();

}
