/*
 * A plain holder, filled through setters, for one texture-settings entry. It records a
 * manufacturer, an optional model, and one flag for each of the PVRT, ATC and DXT texture formats.
 */
package com.solsatra.android.GAND.GloftMMHP.installer.utils;

/**
 * One entry of gi_settings: a manufacturer (model "" for the manufacturer-wide entry) and the
 * texture formats it supports.
 */
public class DeviceModel
{
  private String manufacturer;
  private String model;
  private boolean pvrtTextures;
  /**
   * ATC and DXT support are the flags that DeviceConfig's isATC and isDXT lookups report. The
   * installer test shows a model entry winning over its manufacturer-wide entry.
   */
  private boolean atcTextures;
  private boolean dxtTextures;
  
  public String getManufacturer() { return this.manufacturer; }
  public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
  
  public String getModel() { return this.model; }
  public void setModel(String model) { this.model = model; }
  
  public void setPvrtTextures(boolean pvrtTextures) { this.pvrtTextures = pvrtTextures; }
  
  public boolean isAtcTextures() { return this.atcTextures; }
  public void setAtcTextures(boolean atcTextures) { this.atcTextures = atcTextures; }
  
  public boolean isDxtTextures() { return this.dxtTextures; }
  public void setDxtTextures(boolean dxtTextures) { this.dxtTextures = dxtTextures; }
}
