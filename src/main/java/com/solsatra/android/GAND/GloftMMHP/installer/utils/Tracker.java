package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import android.os.Build;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Tracker
{
  public static boolean isInstallerMode = false;
  
  public static void downloadFinishTracker(int hasConnectionType, boolean is3GChecked)
  {
    sendInstallerTrackingOptions(hasConnectionType, 2, is3GChecked, false);
  }
  
  public static void downloadStartTracker(int hasConnectionType, boolean is3GChecked)
  {
    sendInstallerTrackingOptions(hasConnectionType, 1, is3GChecked, false);
  }
  
  public static void UnsupportedDeviceTracker()
  {
    sendInstallerTrackingOptions(0, 3, false, false);
  }
  
  private static String getRequestType(int hasConnectionType, int action, boolean is3GChecked, boolean isWifiOff)
  {
    String str1 = "&action=";
    switch (action)
    {
    case 0: 
      str1 = str1 + "Launchinstaller" + (hasConnectionType == 1 ? "A" : "B");
      return str1 + (isWifiOff ? "" : "NOWifi");
    case 1: 
      str1 = str1 + "Downloadstart";
      if (hasConnectionType == 1) {
        return str1 + "A";
      }
      return str1 + "B" + (is3GChecked ? "3G" : "Wifi");
    case 2: 
      str1 = str1 + "Downloadfinish";
      if (hasConnectionType == 1) {
        return str1 + "A";
      }
      return str1 + "B" + (is3GChecked ? "3G" : "Wifi");
    case 3: 
      return "&action=UnsupportedDevice";
    default: 
      return "&action=";
    }
  }
  
  public static void launchInstallerTracker(int hasConnectionType, boolean isWifiOff)
  {
    sendInstallerTrackingOptions(hasConnectionType, 0, false, isWifiOff);
  }
  
  public static void sendInstallerTrackingOptions(final int hasConnectionType, final int action, final boolean is3GChecked, final boolean isWifiOff)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String baseUrl = "http://ingameads.example/redir/hdloading.php";
          String url = baseUrl + "?game=" + Device.getDemoCode() + "&country=" + Locale.getDefault().getCountry() + "&lg=" + Locale.getDefault().getLanguage() + "&device=" + Build.MANUFACTURER + "_" + Build.MODEL + "&f=" + Build.VERSION.RELEASE + "&udid=" + Device.getDeviceId() + "&g_ver=103" + Tracker.getRequestType(hasConnectionType, action, is3GChecked, isWifiOff);
          URLConnection connection = new URL(url).openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          connection.connect();
          connection.getInputStream().close();
        }
        catch (Exception exception) {}
      }
    }).start();
  }
}
