/*
 * Loads per-device texture-format settings from a bundled raw XML resource when constructed, then
 * answers whether ATC or DXT textures apply to a given manufacturer and model. The constructor
 * passes the stream to DeviceSettingsHandler through a SAX parser and keeps the list that the
 * handler builds. Both lookups walk that list with the same three-step fallback. If loading fails,
 * the list stays empty and every lookup returns false.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import android.content.Context;

import com.solsatra.android.GAND.GloftMMHP.R;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class DeviceConfig
{
  private ArrayList<DeviceModel> deviceList = new ArrayList();
  
  public DeviceConfig(Context context)
  {
    // Try-with-resources closes the raw stream whether parsing succeeds or throws. Any exception
    // is only printed, which leaves deviceList as the empty list it started with.
    try (InputStream stream = context.getResources().openRawResource(R.raw.gi_settings))
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser parser = factory.newSAXParser();
      DeviceSettingsHandler handler = new DeviceSettingsHandler();
      InputSource inputSource = new InputSource(stream);
      parser.parse(inputSource, handler);
      this.deviceList = handler.getDeviceList();
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public boolean isATC(String manufacturer, String model)
  {
    // Null inputs become empty strings. An empty model can never satisfy the first loop, so such
    // calls fall through to the manufacturer-wide entry, whose model is empty.
    String mfr = manufacturer == null ? "" : manufacturer.toLowerCase();
    String mdl = model == null ? "" : model.toLowerCase();
    // Exact model match first, then the manufacturer-wide entry, then the "default" entry
    for (DeviceModel device : this.deviceList)
    {
      if ((device.getManufacturer().equalsIgnoreCase(mfr)) && (device.getModel().equalsIgnoreCase(mdl)) && (!device.getModel().isEmpty())) {
        return device.isAtcTextures();
      }
    }
    for (DeviceModel device : this.deviceList)
    {
      if ((device.getManufacturer().equalsIgnoreCase(mfr)) && (device.getModel().isEmpty())) {
        return device.isAtcTextures();
      }
    }
    // There is no break here, so if several default entries exist, the last one in file order
    // wins. Example: for manufacturer samsung, with neither a matching model entry nor a
    // samsung-wide entry, the result is the default entry's flag, or false if there is none.
    boolean defaultValue = false;
    for (DeviceModel device : this.deviceList)
    {
      if (device.getManufacturer().equalsIgnoreCase("default")) {
        defaultValue = device.isAtcTextures();
      }
    }
    return defaultValue;
  }
  
  public boolean isDXT(String manufacturer, String model)
  {
    // Uses the same lookup order and default rule as isATC, but reads the DXT flag.
    String mfr = manufacturer == null ? "" : manufacturer.toLowerCase();
    String mdl = model == null ? "" : model.toLowerCase();
    // Exact model match first, then the manufacturer-wide entry, then the "default" entry
    for (DeviceModel device : this.deviceList)
    {
      if ((device.getManufacturer().equalsIgnoreCase(mfr)) && (device.getModel().equalsIgnoreCase(mdl)) && (!device.getModel().isEmpty())) {
        return device.isDxtTextures();
      }
    }
    for (DeviceModel device : this.deviceList)
    {
      if ((device.getManufacturer().equalsIgnoreCase(mfr)) && (device.getModel().isEmpty())) {
        return device.isDxtTextures();
      }
    }
    boolean defaultValue = false;
    for (DeviceModel device : this.deviceList)
    {
      if (device.getManufacturer().equalsIgnoreCase("default")) {
        defaultValue = device.isDxtTextures();
      }
    }
    return defaultValue;
  }
}
