/*
 * Sends a launch-tracking ping built from a URL template whose #NAME# placeholders are filled with
 * cached device values. init must run first to cache the device ID, locale, device name, firmware
 * and phone line number. buildURL then substitutes these values, encrypting the ID and the phone
 * number with Encrypter. onLaunchGame requests the result on a background thread.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import android.os.Build;
import android.telephony.TelephonyManager;

import com.solsatra.android.GAND.GloftMMHP.GLUtils.Device;
import com.solsatra.android.GAND.GloftMMHP.GLUtils.Encrypter;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Tracking
{
  private static final int DELAY_MS = 1500;
  private static final String GAME_CODE = "MMHP";
  private static final String GAME_VERSION = "103";
  private static final String IGP_VERSION = "2.1";
  private static final String TRACKING_URL = "http://ingameads.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#";
  private static String country;
  private static String deviceId;
  private static String deviceName;
  private static String firmware;
  private static String language;
  private static String phoneNumber;
  
  public static String buildURL(String template)
  {
    try
    {
      // If init has not run, the null fields make this call fail, and the catch then returns the
      // template with its placeholders unreplaced.
      String encryptedId = Encrypter.crypt(deviceId);
      String encryptedPhone = Encrypter.crypt(phoneNumber);
      // The final replace strips every space from the whole URL, so a device name such as
      // samsung_Nexus S is sent as samsung_NexusS.
      return template.replace("#GAME#", GAME_CODE).replace("#COUNTRY#", country).replace("#LANG#", language).replace("#VERSION#", GAME_VERSION).replace("#DEVICE#", deviceName).replace("#FIRMWARE#", firmware).replace("#ID#", encryptedId).replace("#IGP_VERSION#", IGP_VERSION).replace("#LINE_NUMBER#", encryptedPhone).replace(" ", "");
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      return template;
    }
  }
  
  public static void init(TelephonyManager telephonyManager)
  {
    deviceId = Device.getDeviceId();
    Locale locale = Locale.getDefault();
    language = locale.getLanguage();
    country = locale.getCountry();
    deviceName = Build.MANUFACTURER + "_" + Build.MODEL;
    firmware = Build.VERSION.RELEASE;
    try
    {
      // A null or empty line number stores 00. A SecurityException, thrown when reading the number
      // is not permitted, also stores 00.
      String line1Number = telephonyManager.getLine1Number();
      if ((line1Number == null) || (line1Number.isEmpty())) {
        line1Number = "00";
      }
      phoneNumber = line1Number;
    }
    catch (SecurityException securityException)
    {
      phoneNumber = "00";
    }
  }
  
  public static void onLaunchGame()
  {
    onLaunchGame(2, "");
  }
  
  public static void onLaunchGame(int launchType)
  {
    onLaunchGame(launchType, "");
  }
  
  public static void onLaunchGame(final int launchType, final String extraParams)
  {
    // Follows the same pattern as Tracker: a new thread, 5-second timeouts, and swallowed
    // exceptions.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String url = Tracking.buildURL(TRACKING_URL);
          // Extra parameters are appended raw after an ampersand, so callers pass an already
          // formed key=value string. A null or empty value adds nothing.
          if ((extraParams != null) && (extraParams.length() > 0)) {
            url = url + "&" + extraParams;
          }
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
