package com.solsatra.android.GAND.GloftMMHP.installer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CRC
{
  /**
   * True when the file's CRC32 is crc32; false when it differs or the file can't be read.
   */
  public static boolean isValidChecksum(String path, long crc32)
  {
    CRC32 crc = new CRC32();
    try (InputStream in = new FileInputStream(path))
    {
      byte[] buffer = new byte[65536];
      int count;
      while ((count = in.read(buffer)) != -1) {
        crc.update(buffer, 0, count);
      }
    }
    catch (IOException exception)
    {
      return false;
    }
    return crc.getValue() == crc32;
  }
}
