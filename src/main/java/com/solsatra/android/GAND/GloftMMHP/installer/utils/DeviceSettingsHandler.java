/*
 * Builds the device list from SAX events. Each manufacturer or model start tag opens a new
 * DeviceModel, texture tags that follow switch on its flags, and the matching end tag stores it. A
 * model entry inherits the name of the enclosing manufacturer. A manufacturer entry carries an
 * empty model, which DeviceConfig treats as the manufacturer-wide fallback.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceSettingsHandler
  extends DefaultHandler
{
  private DeviceModel currentDevice;
  /**
   * Kept so that later model elements can take over the manufacturer name.
   */
  private String currentManufacturer;
  private String currentModel;
  private ArrayList<DeviceModel> deviceList = new ArrayList();
  
  public ArrayList<DeviceModel> getDeviceList()
  {
    return this.deviceList;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    if (qName.equalsIgnoreCase("manufacturer"))
    {
      this.currentManufacturer = attributes.getValue("name");
      this.currentModel = "";
      this.currentDevice = new DeviceModel();
      this.currentDevice.setManufacturer(this.currentManufacturer);
      this.currentDevice.setModel("");
    }
    else if (qName.equalsIgnoreCase("model"))
    {
      // This replaces currentDevice, so a manufacturer entry is stored at its end tag only if no
      // model element started inside it.
      this.currentModel = attributes.getValue("name");
      this.currentDevice = new DeviceModel();
      this.currentDevice.setManufacturer(this.currentManufacturer);
      this.currentDevice.setModel(this.currentModel);
    }
    else if (qName.equalsIgnoreCase("pvrt_textures"))
    {
      // Texture tags seen while no entry is open, such as after a model has closed, are ignored.
      if (this.currentDevice != null) {
        this.currentDevice.setPvrtTextures(true);
      }
    }
    else if (qName.equalsIgnoreCase("atc_textures"))
    {
      if (this.currentDevice != null) {
        this.currentDevice.setAtcTextures(true);
      }
    }
    else if (qName.equalsIgnoreCase("dxt_textures"))
    {
      if (this.currentDevice != null) {
        this.currentDevice.setDxtTextures(true);
      }
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if ((qName.equalsIgnoreCase("manufacturer")) || (qName.equalsIgnoreCase("model"))) {
      if (this.currentDevice != null)
      {
        this.deviceList.add(this.currentDevice);
        this.currentDevice = null;
      }
    }
  }
}
