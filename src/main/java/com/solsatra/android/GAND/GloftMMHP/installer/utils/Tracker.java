/*
 * Sends installer usage pings in the background. Each public tracker method maps an event to an
 * action code. getRequestType turns the code, the Wi-Fi mode and the connection flags into an
 * action query parameter. sendInstallerTrackingOptions appends that parameter to a query built
 * from locale, build and device values, then requests the URL on a new thread.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import android.os.Build;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Tracker
{
  public static boolean isInstallerMode = false;
  
  public static void downloadFinishTracker(int wifiMode, boolean is3GChecked)
  {
    sendInstallerTrackingOptions(wifiMode, 2, is3GChecked, false);
  }
  
  public static void downloadStartTracker(int wifiMode, boolean is3GChecked)
  {
    sendInstallerTrackingOptions(wifiMode, 1, is3GChecked, false);
  }
  
  public static void UnsupportedDeviceTracker()
  {
    sendInstallerTrackingOptions(0, 3, false, false);
  }
  
  private static String getRequestType(int wifiMode, int action, boolean is3GChecked, boolean isWifiConnected)
  {
    // Action codes are 0 launch, 1 download start, 2 download finish and 3 unsupported device; any
    // other code sends an empty action. wifiMode 1 adds A and any other value adds B. Example:
    // action 1 with wifiMode 2 and 3G checked gives &action=DownloadstartB3G, and action 0 with
    // wifiMode 1 and no Wi-Fi gives &action=LaunchinstallerANOWifi.
    String requestType = "&action=";
    switch (action)
    {
    case 0: 
      requestType = requestType + "Launchinstaller" + (wifiMode == 1 ? "A" : "B");
      return requestType + (isWifiConnected ? "" : "NOWifi");
    case 1: 
      requestType = requestType + "Downloadstart";
      if (wifiMode == 1) {
        return requestType + "A";
      }
      return requestType + "B" + (is3GChecked ? "3G" : "Wifi");
    case 2: 
      requestType = requestType + "Downloadfinish";
      if (wifiMode == 1) {
        return requestType + "A";
      }
      return requestType + "B" + (is3GChecked ? "3G" : "Wifi");
    case 3: 
      return "&action=UnsupportedDevice";
    default: 
      return "&action=";
    }
  }
  
  public static void launchInstallerTracker(int wifiMode, boolean isWifiConnected)
  {
    sendInstallerTrackingOptions(wifiMode, 0, false, isWifiConnected);
  }
  
  public static void sendInstallerTrackingOptions(final int wifiMode, final int action, final boolean is3GChecked, final boolean isWifiConnected)
  {
    // A separate thread keeps the network call off the caller's thread. Exceptions are swallowed,
    // so a failed ping never reaches the caller.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String baseUrl = "http://ingameads.example/redir/hdloading.php";
          String url = baseUrl + "?game=" + Device.getDemoCode() + "&country=" + Locale.getDefault().getCountry() + "&lg=" + Locale.getDefault().getLanguage() + "&device=" + Build.MANUFACTURER + "_" + Build.MODEL + "&f=" + Build.VERSION.RELEASE + "&udid=" + Device.getDeviceId() + "&g_ver=103" + Tracker.getRequestType(wifiMode, action, is3GChecked, isWifiConnected);
          URLConnection connection = new URL(url).openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          connection.connect();
          // Getting the input stream completes the request, and the body is closed without being
          // read.
          connection.getInputStream().close();
        }
        catch (Exception exception) {}
      }
    }).start();
  }
}
